/*
 * Builds a Schedule from a JSON object whose items field is an array of per-day arrays of show
 * objects. Each show becomes a ScheduleItem marked with the view type "item". The shows of one
 * inner array form a ScheduleOneDay, stored in the Schedule at the slot read from that day after
 * its weekday is set. Malformed input, or an items value not shaped this way, ends the parse with
 * the days stored so far.
 */
package com.mirabex.tunekast3.parsers;

import com.mirabex.tunekast3.models.Schedule;
import com.mirabex.tunekast3.models.ScheduleItem;
import com.mirabex.tunekast3.models.ScheduleOneDay;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleParser implements Parser<Schedule> {

    @Override
    public Schedule parse(String input) {
        Schedule schedule = new Schedule();
        try {
            JSONArray inputByDays = new JSONObject(input).getJSONArray("items");
            // Counts every inner array, empty ones included; empty days are dropped after their
            // loop.
            int countOfNonEmptyDays = inputByDays.length();

            for (int indexOfDays = 0; indexOfDays < countOfNonEmptyDays; indexOfDays++) {
                ScheduleOneDay scheduleOneDay = new ScheduleOneDay();
                JSONArray inputForCurrentDay = inputByDays.getJSONArray(indexOfDays);

                int countOfItems = inputForCurrentDay.length();
                for (int indexOfItems = 0; indexOfItems < countOfItems; indexOfItems++) {
                    JSONObject currentItemJSON = inputForCurrentDay.getJSONObject(indexOfItems);
                    ScheduleItem currentItem = new ScheduleItem();
                    // optString without a fallback returns an empty string for a missing key, so
                    // absent fields never fail the parse.
                    currentItem.setScheduleId(currentItemJSON.optString("station_schedule_id"));
                    currentItem.setStationId(currentItemJSON.optString("station_id"));
                    currentItem.setShowName(currentItemJSON.optString("show_name"));
                    currentItem.setImageFile(currentItemJSON.optString("image_file"));
                    currentItem.setShowURL(currentItemJSON.optString("show_url"));
                    currentItem.setStartTime(currentItemJSON.optString("start_time"));
                    currentItem.setEndTime(currentItemJSON.optString("end_time"));
                    currentItem.setLastEditedUserId(currentItemJSON.optString("last_edited_user_id"));
                    currentItem.setDayOfWeek(currentItemJSON.optString("day_of_week"));
                    currentItem.setActive(currentItemJSON.optString("active"));
                    currentItem.setTypeOfView("item");
                    scheduleOneDay.addItem(currentItem);
                }
                // A day with no shows is not stored, since its weekday cannot be read from any
                // item; its slot keeps the empty day Schedule starts with.
                if (scheduleOneDay.getScheduleItems().size() > 0) {
                    // The weekday comes from the first show only, and later shows in the same
                    // inner array are not checked against it. The slot index is read from this
                    // object after setDay.
                    scheduleOneDay.setDay(scheduleOneDay.getScheduleItems().get(0).getDayOfWeek());
                    schedule.setScheduleForDay(scheduleOneDay, scheduleOneDay.getNumOfDay());
                }


            }

        } catch (JSONException jsonEx) {
            // The error is only printed; days stored before it stay in the returned Schedule.
            jsonEx.printStackTrace();
        }

        System.gc();

        return schedule;
    }
}
