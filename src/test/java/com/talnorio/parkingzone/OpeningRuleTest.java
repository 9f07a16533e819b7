/*
 * Checks how opening rules are parsed, matched, formatted and sorted, and how times of day handle
 * their ranges. It uses fixed calendar dates and needs no Android runtime. Dates are built in the
 * default time zone with seconds set to zero, around Wednesday 16 December 2026.
 */
package com.talnorio.parkingzone;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class OpeningRuleTest {
    /**
     * 16 December 2026 is a Wednesday.
     */
    private static Calendar at(int year, int month, int day, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        // The month is the zero-based Calendar constant; milliseconds are left as getInstance gave
        // them.
        calendar.set(year, month, day, hour, minute, 0);
        return calendar;
    }

    private static Calendar wednesday(int hour, int minute) {
        return at(2026, Calendar.DECEMBER, 16, hour, minute);
    }

    @Test
    public void datesMatchTheirDayAndAMonthDayTheYearOfParsing() {
        // A full date matches only that day of that year, within its time range: 11:00 is inside,
        // 12:01 is outside.
        OpeningRule full = new OpeningRule("2026-12-25 10:00-12:00");
        assertTrue(full.isOpenAt(at(2026, Calendar.DECEMBER, 25, 11, 0)));
        assertFalse(full.isOpenAt(at(2026, Calendar.DECEMBER, 25, 12, 1)));
        assertFalse(full.isOpenAt(at(2027, Calendar.DECEMBER, 25, 11, 0)));
        assertEquals("2026-12-25 10:00-12:00", full.toString());

        // A month-day rule takes the year current when it is parsed, so these checks use the
        // current year.
        int year = Calendar.getInstance().get(Calendar.YEAR);
        OpeningRule monthDay = new OpeningRule("12-25");
        assertTrue(monthDay.isOpenAt(at(year, Calendar.DECEMBER, 25, 3, 0)));
        assertFalse(monthDay.isOpenAt(at(year, Calendar.DECEMBER, 24, 3, 0)));
        assertEquals("12-25", monthDay.toString());
    }

    @Test
    public void weekdayRulesAndTheirTimeRange() {
        OpeningRule workdays = new OpeningRule("Mo-Fr 8:00-18:00");
        assertTrue(workdays.isOpenAt(wednesday(8, 0)));
        // Both ends count: 18:00 is inside and 18:01 is outside. 19 December is a Saturday,
        // outside Mo-Fr. toString pads the hour to two digits.
        assertTrue(workdays.isOpenAt(wednesday(18, 0)));
        assertFalse(workdays.isOpenAt(wednesday(18, 1)));
        assertFalse(workdays.isOpenAt(at(2026, Calendar.DECEMBER, 19, 12, 0)));
        assertEquals("Mo-Fr 08:00-18:00", workdays.toString());

        assertTrue(new OpeningRule("Mo-Sa 8:00-18:00").isOpenAt(at(2026, Calendar.DECEMBER, 19, 12, 0)));
        OpeningRule everyDay = new OpeningRule("Mo-Su");
        // A rule without a time range covers the whole day, here Sunday at 03:00.
        assertTrue(everyDay.isOpenAt(at(2026, Calendar.DECEMBER, 20, 3, 0)));
        assertEquals("Mo-Su", everyDay.toString());

        // A comma list names single days: 17 December is a Thursday, while Wednesday is not
        // covered.
        OpeningRule list = new OpeningRule("Tu,Th 10:00-12:00");
        assertTrue(list.isOpenAt(at(2026, Calendar.DECEMBER, 17, 11, 0)));
        assertFalse(list.isOpenAt(wednesday(11, 0)));
        assertEquals("Tu,Th 10:00-12:00", list.toString());
    }

    @Test
    public void durationAtIsMinutesBeforeTheStart() {
        OpeningRule workdays = new OpeningRule("Mo-Fr 08:00-18:00");
        // durationAt gives the minutes left until the day's start: 07:30 gives 30, 08:00 gives 0.
        // A day the rule does not cover gives null, and a rule with no times gives 0.
        assertEquals(Integer.valueOf(30), workdays.durationAt(wednesday(7, 30)));
        assertEquals(Integer.valueOf(0), workdays.durationAt(wednesday(8, 0)));
        assertNull(workdays.durationAt(at(2026, Calendar.DECEMBER, 19, 7, 30)));
        assertEquals(Integer.valueOf(0), new OpeningRule("Mo-Su").durationAt(wednesday(7, 30)));
    }

    @Test
    public void dateRulesSortAboveWeekdayRulesAndByDate() {
        List<OpeningRule> rules = new ArrayList<>(Arrays.asList(new OpeningRule("2026-12-24"),
                new OpeningRule("Mo-Su 8:00-18:00"), new OpeningRule("2026-03-03"), new OpeningRule("2026-05-06")));
        // Weekday rules sort before date rules, and date rules sort by ascending date.
        Collections.sort(rules);
        assertEquals("[Mo-Su 08:00-18:00, 2026-03-03, 2026-05-06, 2026-12-24]", rules.toString());
    }

    @Test
    public void timesOutOfRangeResetAndRangesIgnoreOrder() {
        // An hour or minute out of range, including 24 on its own, resets the time to 00:00.
        assertEquals("00:00", new TimeOfDay(25, 10).toString());
        assertEquals("00:00", new TimeOfDay(10, 60).toString());
        assertEquals("00:00", new TimeOfDay(24).toString());
        // isBetween takes its bounds in either order: 12:00 lies between 08:00 and 18:00, while
        // 19:00 does not.
        assertTrue(new TimeOfDay(12, 0).isBetween(new TimeOfDay(18, 0), new TimeOfDay(8, 0)));
        assertFalse(new TimeOfDay(19, 0).isBetween(new TimeOfDay(18, 0), new TimeOfDay(8, 0)));
    }
}
