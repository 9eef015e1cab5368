/*
 * Checks that MenuItem's simple summary changes when only the next screen url changes.
 */
package com.mirabex.tunekast3.models;

import org.junit.Test;

import static org.junit.Assert.assertNotEquals;

public class MenuItemTest {

    /** NavigationControl compares menus by these summaries: a changed next screen url must show. */
    @Test
    public void theSummaryTellsNextScreenUrlsApart() {
        MenuItem first = new MenuItem();
        first.setName("schedule");
        first.setNextScreenTitle("Schedule");
        first.setNextScreenUrl("http://host/schedule?day=1");
        MenuItem second = new MenuItem();
        second.setName("schedule");
        second.setNextScreenTitle("Schedule");
        second.setNextScreenUrl("http://host/schedule?day=2");

        // The two items differ only in the url's query, day=1 against day=2, so equal summaries
        // would hide that change.
        assertNotEquals(first.toSimpleString(), second.toSimpleString());
    }
}
