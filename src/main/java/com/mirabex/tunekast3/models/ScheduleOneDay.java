/*
 * Holds the schedule items for one day together with the day's name and a number derived from that
 * name.
 */
package com.mirabex.tunekast3.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ScheduleOneDay implements Serializable{

	private static final long serialVersionUID = -8563256634752860897L;
	private String day;
	private int numOfDay; // day number 
	private List<ScheduleItem> scheduleItems = new ArrayList<ScheduleItem>();
	
	public List<ScheduleItem> getScheduleItems() {
		return scheduleItems;
	}
	
	public void setScheduleItems(List<ScheduleItem> scheduleItems) {
		this.scheduleItems = scheduleItems;
	}

	public void addItem(ScheduleItem item) {
		if (scheduleItems != null) {
			scheduleItems.add(item);
		}
	}
	
	public String getDay() {
		return day;
	}

	public void setDay(String day) {
		this.day = day;
		// Keeps numOfDay in step with the name; a later setNumOfDay call can still override it.
		numOfDay = dayToInt(day);
	}

	public int getNumOfDay() {
		return numOfDay;
	}

	public void setNumOfDay(int numOfDay) {
		this.numOfDay = numOfDay;
	}

	private int dayToInt(String day) {
		// Matches lowercase English names only, mapping monday to 0 through sunday to 6; any other
		// text, such as "Monday", gives -1, and a null name throws NullPointerException.
		int res = -1;
		if (day.equals("monday")) {
			res = 0;
		} else if (day.equals("tuesday")) {
			res = 1;
		} else if (day.equals("wednesday")) {
			res = 2;
		} else if (day.equals("thursday")) {
			res = 3;
		} else if (day.equals("friday")) {
			res = 4;
		} else if (day.equals("saturday")) {
			res = 5;
		} else if (day.equals("sunday")) {
			res = 6;
		}
		return res;
		
	}
	
}
