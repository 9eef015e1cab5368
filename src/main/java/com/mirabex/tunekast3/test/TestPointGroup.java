/*
 * A set of test-point ids with optional display names. add and remove edit an unsorted list,
 * update copies that list into a sorted array, and in binary-searches the array. Subclasses supply
 * the group id and fill unsorted and pointNames in createGroup. Any edit made after the last
 * update stays invisible to in until update runs again. in calls update by itself only once, on
 * first use, while items is still null.
 */
package com.mirabex.tunekast3.test;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Arrays;

public abstract class TestPointGroup {
  protected int[] items;

  protected ArrayList<Integer> unsorted = new ArrayList<Integer>();
  protected SparseArray<String> pointNames = new SparseArray<String>();

  /**
   * Don't forget call {@link #update()} after last add
   */
  public TestPointGroup add(int pointId) {
    unsorted.add(pointId);
    return this;
  }

  public void putPointName(int pointId, String name) {
    pointNames.put(pointId, name);
  }

  public String getPointName(int pointId, String defaultValue) {
    String ret = pointNames.get(pointId);
    if (ret == null) {
      ret = defaultValue;
    }
    return ret;
  }

  public String getPointName(int pointId) {
    String ret = pointNames.get(pointId);
    if (ret == null) {
      ret = "<unknown point>";
    }
    return ret;
  }

  /**
   * Don't forget call {@link #update()} after last remove
   */
  public TestPointGroup remove(int pointId) {
    // Integer.valueOf makes this the remove(Object) overload, which deletes the value rather than
    // the element at that index. Only the first occurrence is removed.
    unsorted.remove(Integer.valueOf(pointId));
    return this;
  }

  public void update() {
    if (unsorted == null) {
      items = new int[0];
    } else {
      items = new int[unsorted.size()];
      for (int i = 0; i < unsorted.size(); i++) {
        items[i] = unsorted.get(i);
      }
      // binarySearch in in() needs a sorted array. Duplicate ids are kept.
      Arrays.sort(items);
    }
  }

  /**
   * Returns the live list, so edits made through it also need update before in sees them.
   */
  public ArrayList<Integer> getItems(){
	  return unsorted;
  }
  
  abstract public int getId();

  abstract public void createGroup();

  public String getName(){
	  return "";
  }
  
  public boolean in(int pointId) {
    if (items == null) {
      update();
      if(items == null){
    	  return false;
      } else {
          return Arrays.binarySearch(items, pointId) >= 0;
      }
    } else {
      return Arrays.binarySearch(items, pointId) >= 0;
    }
  }

 
}
