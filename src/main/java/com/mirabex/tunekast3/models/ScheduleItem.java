/*
 * Carries one schedule row as plain strings filled through setters, with no parsing or checks of
 * its own. Whether a row is a show or a heading is known only from typeOfView. The class is
 * Serializable with a fixed version id, so its serialized form does not depend on an id computed
 * from the class shape.
 */
package com.mirabex.tunekast3.models;

import java.io.Serializable;

/**
 * One row of the station schedule: a show with its start and end time, or (typeOfView "header"
 * and "secondary header") a heading row that ScheduleActivity adds. Day names in the feed are lower
 * case ("monday"); DAYS_OF_WEEK gives the header names in the order of the schedule's day index.
 */
public class ScheduleItem implements Serializable {

    private static final long serialVersionUID = 2953340914783521075L;

    /**
     * Index 0 is Monday, as in Schedule's day slots.
     */
    public static final String[] DAYS_OF_WEEK = {"Monday", "Tuesday", "Wednesday", "Thursday", "Friday",
            "Saturday", "Sunday"};

    private String scheduleId;
    private String stationId;
    private String showName;
    private String imageFile;
    private String showURL;
    /**
     * Start and end stay as the feed's text; nothing here parses or checks their format.
     */
    private String startTime;
    private String endTime;
    private String lastEditedUserId;
    /**
     * Lower case in the feed, while DAYS_OF_WEEK is capitalized, so "monday" and "Monday" differ
     * under a plain equals. Matching a row to a header name needs a case-insensitive compare or a
     * lookup by index.
     */
    private String dayOfWeek;
    /**
     * A flag held as text; no value of it is interpreted here.
     */
    private String active;
    /**
     * "item", "header" or "secondary header".
     */
    private String typeOfView;

    public void setScheduleId(String scheduleId) {
        this.scheduleId = scheduleId;
    }

    public void setStationId(String stationId) {
        this.stationId = stationId;
    }

    public String getShowName() {
        return showName;
    }

    public void setShowName(String showName) {
        this.showName = showName;
    }

    public void setImageFile(String imageFile) {
        this.imageFile = imageFile;
    }

    public void setShowURL(String showURL) {
        this.showURL = showURL;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public void setLastEditedUserId(String lastEditedUserId) {
        this.lastEditedUserId = lastEditedUserId;
    }

    public String getDayOfWeek() {
        return dayOfWeek;
    }

    public void setDayOfWeek(String dayOfWeek) {
        this.dayOfWeek = dayOfWeek;
    }

    public void setActive(String active) {
        this.active = active;
    }

    public String getTypeOfView() {
        return typeOfView;
    }

    public void setTypeOfView(String typeOfView) {
        this.typeOfView = typeOfView;
    }

}
