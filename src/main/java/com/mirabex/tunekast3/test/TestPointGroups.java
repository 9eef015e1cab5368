/*
 * Singleton registry of test-point groups keyed by group id. in finds the group and asks it
 * whether a point belongs, and returns false when no group has that id.
 */
package com.mirabex.tunekast3.test;

import android.util.SparseArray;

import com.mirabex.tunekast3.test.utils.TestingUtility;
import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
public class TestPointGroups {
  public static class GroupIds {
	public static final int NO_GROUP_ID = 0;
    public static final int INTERSTITIALS = 1;
  }

  public static class InterstitialGroup extends TestPointGroup {

    @Override
    public int getId() {
      return GroupIds.INTERSTITIALS;
    }

    @Override
    public void createGroup() {
    	// Clearing first keeps repeated createGroup calls from adding the same ids twice.
    	unsorted.clear();
    	TestingUtility.getValuesForClassWithAnnotation(unsorted, pointNames, TestPoint.Interstitial.class);
    	
    }

  }


  private SparseArray<TestPointGroup> groups = new SparseArray<TestPointGroup>();

  @Inject
  public TestPointGroups() {
	  
  }

  public void add(TestPointGroup group) {
    // SparseArray.append falls back to put when the key is not larger than the last key, so adding
    // a group with an existing id replaces it.
    groups.append(group.getId(), group);
  }
  
  public void remove(int id){
	  groups.remove(id);
  }

  public TestPointGroup get(int id) {
    return groups.get(id);
  }

  public boolean in(int groupId, int targetId) {
    TestPointGroup group = get(groupId);
    if (group != null) {
      return group.in(targetId);
    } else {
      return false;
    }
  }
}
