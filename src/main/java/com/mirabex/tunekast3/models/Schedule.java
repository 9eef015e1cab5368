/*
 * Holds one ScheduleOneDay per weekday in a seven-slot array that is created on first use and
 * filled with empty days.
 */
package com.mirabex.tunekast3.models;

import java.io.Serializable;

public class Schedule implements Serializable{
	
	private static final long serialVersionUID = -2532709263396677422L;
	private ScheduleOneDay[] scheduleByDaysList;
	
	public ScheduleOneDay[] getScheduleByDaysList() {
		if (scheduleByDaysList == null) {
			scheduleByDaysList = new ScheduleOneDay[7]; 
			for (int i = 0; i < 7; i++) {
				scheduleByDaysList[i] = new ScheduleOneDay();
			}
		}
		return scheduleByDaysList;
	}
	
	public void setScheduleByDaysList(ScheduleOneDay[] scheduleByDaysList) {
		if (this.scheduleByDaysList == null) {
			this.scheduleByDaysList = new ScheduleOneDay[7];
			for (int i = 0; i < 7; i++) {
				this.scheduleByDaysList[i] = new ScheduleOneDay();
			}			
		}
		// The given array replaces the field as is, whatever its length; passing null makes the
		// next getter call build seven empty days again.
		this.scheduleByDaysList = scheduleByDaysList;
	}
	
	public void setScheduleForDay(ScheduleOneDay day, int dayNum) {
		if (scheduleByDaysList == null) {
			scheduleByDaysList = new ScheduleOneDay[7];
			for (int i = 0; i < 7; i++) {
				scheduleByDaysList[i] = new ScheduleOneDay();
			}			
		}
		
		// dayNum indexes the array directly, so values outside 0..6 throw
		// ArrayIndexOutOfBoundsException.
		scheduleByDaysList[dayNum] = day;
	}

}
