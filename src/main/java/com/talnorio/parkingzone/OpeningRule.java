/*
 * Parses one opening-hours rule string into either a calendar date or a seven-bit weekday mask,
 * plus an optional start and end TimeOfDay, and answers whether a given Calendar moment falls
 * inside it. The constructor sets all state once. isActiveOn tests the day part, and isOpenAt and
 * durationAt combine it with the time range. Equal start and end times, the default when no range
 * is found, mean the whole day. hashCode packs the day part, end and start into one int, and
 * compareTo orders rules by that value.
 */
package com.talnorio.parkingzone;

import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Date rule presenting info about opening hours
 */
class OpeningRule implements Comparable {

    /**
     * Both stay at TimeOfDay(0) unless the time pattern matches; equal values are read as open all
     * day.
     */
    private TimeOfDay startTime, endTime;
    /**
     * Bit 0 is Monday through bit 6 Sunday; it stays 0 for date rules.
     */
    private short weekdayMask;
    /**
     * Non-null only for date rules; only its year, month and day are ever compared.
     */
    private Calendar date;
    /**
     * Set only for MM-DD rules, so toString prints them without a year.
     */
    private boolean yearless = false;

    public OpeningRule(String rule) {
        // Both date patterns are anchored at the start of the trimmed rule; the full-date one is
        // tried first and accepts years 2000 to 2099.
        Pattern pattern = Pattern.compile("^(20[0-9][0-9])-([0-1][0-9])-([0-3][0-9])");
        Pattern yearlessDatePattern = Pattern.compile("^([0-1][0-9])-([0-3][0-9])");
        Matcher matcher = pattern.matcher(rule.trim());
        Matcher yearlessDateMatcher = yearlessDatePattern.matcher(rule.trim());

        weekdayMask = 0;
        date = null;
        startTime = new TimeOfDay(0);
        endTime = new TimeOfDay(0);

        if (matcher.find()) {
            // transform input month number into java.util.Calendar month
            date = Calendar.getInstance();
            // A month outside 1 to 12 matches no case and leaves m at 0, which is
            // Calendar.JANUARY.
            Integer m = 0;
            switch (Integer.valueOf(matcher.group(2))) {
                case 1:
                    m = Calendar.JANUARY;
                    break;
                case 2:
                    m = Calendar.FEBRUARY;
                    break;
                case 3:
                    m = Calendar.MARCH;
                    break;
                case 4:
                    m = Calendar.APRIL;
                    break;
                case 5:
                    m = Calendar.MAY;
                    break;
                case 6:
                    m = Calendar.JUNE;
                    break;
                case 7:
                    m = Calendar.JULY;
                    break;
                case 8:
                    m = Calendar.AUGUST;
                    break;
                case 9:
                    m = Calendar.SEPTEMBER;
                    break;
                case 10:
                    m = Calendar.OCTOBER;
                    break;
                case 11:
                    m = Calendar.NOVEMBER;
                    break;
                case 12:
                    m = Calendar.DECEMBER;
                    break;
            }
            // Calendar is lenient by default, so a day past the month's end, such as 02-31, rolls
            // into the next month.
            date.set(Integer.valueOf(matcher.group(1)), m, Integer.valueOf(matcher.group(3)));
        } else if (yearlessDateMatcher.find()) {
            Integer m = 0;
            // The missing year is taken from the current clock when the rule is built.
            Calendar yearCal = Calendar.getInstance();
            date = Calendar.getInstance();
            switch (Integer.valueOf(yearlessDateMatcher.group(1))) {
                case 1:
                    m = Calendar.JANUARY;
                    break;
                case 2:
                    m = Calendar.FEBRUARY;
                    break;
                case 3:
                    m = Calendar.MARCH;
                    break;
                case 4:
                    m = Calendar.APRIL;
                    break;
                case 5:
                    m = Calendar.MAY;
                    break;
                case 6:
                    m = Calendar.JUNE;
                    break;
                case 7:
                    m = Calendar.JULY;
                    break;
                case 8:
                    m = Calendar.AUGUST;
                    break;
                case 9:
                    m = Calendar.SEPTEMBER;
                    break;
                case 10:
                    m = Calendar.OCTOBER;
                    break;
                case 11:
                    m = Calendar.NOVEMBER;
                    break;
                case 12:
                    m = Calendar.DECEMBER;
                    break;
            }
            date.set(yearCal.get(Calendar.YEAR), m, Integer.valueOf(yearlessDateMatcher.group(2)));
            yearless = true;
        } else {
            // generate mask from input string
            if (rule.contains("Mo-Su")) {
                // Range shortcuts are checked first: Mo-Su gives 127, Mo-Sa 63 and Mo-Fr 31, the
                // low seven, six or five bits.
                weekdayMask = (1 << 7) - 1;
            } else if (rule.contains("Mo-Sa")) {
                weekdayMask = (1 << 6) - 1;
            } else if (rule.contains("Mo-Fr")) {
                weekdayMask = (1 << 5) - 1;
            } else {
                // Otherwise each two-letter token found anywhere in the rule sets its own bit, so
                // "Sa,Su" gives 32 + 64 = 96; a rule with no token leaves the mask 0 and is never
                // active.
                if (rule.contains("Mo"))
                    weekdayMask |= (1 << 0);
                if (rule.contains("Tu"))
                    weekdayMask |= (1 << 1);
                if (rule.contains("We"))
                    weekdayMask |= (1 << 2);
                if (rule.contains("Th"))
                    weekdayMask |= (1 << 3);
                if (rule.contains("Fr"))
                    weekdayMask |= (1 << 4);
                if (rule.contains("Sa"))
                    weekdayMask |= (1 << 5);
                if (rule.contains("Su"))
                    weekdayMask |= (1 << 6);
            }
        }

        // The first H:MM-H:MM style group anywhere in the untrimmed rule sets the range, so "Mo-Fr
        // 08:00-18:00" gives 8:00 to 18:00; without one, start and end stay equal.
        Pattern timePattern = Pattern.compile("(\\d\\d?):(\\d\\d?)-(\\d\\d?):(\\d\\d?)");
        Matcher m = timePattern.matcher(rule);
        if (m.find()) {
            startTime = new TimeOfDay(Integer.valueOf(m.group(1)), Integer.valueOf(m.group(2)));
            endTime = new TimeOfDay(Integer.valueOf(m.group(3)), Integer.valueOf(m.group(4)));
        }
    }

    public int compareByHash(OpeningRule rule) {
        // Compares by sign rather than by subtracting the two hashes.
        return (hashCode() > rule.hashCode()) ? 1 : (hashCode() < rule.hashCode()) ? -1 : 0;
    }

    protected boolean isActiveOn(Calendar day) {
        // Date rules must match year, month and day exactly; weekday rules map Calendar's
        // DAY_OF_WEEK, where Sunday is 1, onto the mask's Monday-first bits.
        if (date != null) {
            // if rule contains date
            return ((day.get(Calendar.YEAR) == date.get(Calendar.YEAR))
                    && (day.get(Calendar.MONTH) == date.get(Calendar.MONTH))
                    && (day.get(Calendar.DAY_OF_MONTH) == date.get(Calendar.DAY_OF_MONTH)));
        } else {
            // if it contains weekday mask
            switch (day.get(Calendar.DAY_OF_WEEK)) {
                case Calendar.MONDAY:
                    return ((weekdayMask & (1 << 0)) > 0);
                case Calendar.TUESDAY:
                    return ((weekdayMask & (1 << 1)) > 0);
                case Calendar.WEDNESDAY:
                    return ((weekdayMask & (1 << 2)) > 0);
                case Calendar.THURSDAY:
                    return ((weekdayMask & (1 << 3)) > 0);
                case Calendar.FRIDAY:
                    return ((weekdayMask & (1 << 4)) > 0);
                case Calendar.SATURDAY:
                    return ((weekdayMask & (1 << 5)) > 0);
                case Calendar.SUNDAY:
                    return ((weekdayMask & (1 << 6)) > 0);
            }
        }
        // Reached only if DAY_OF_WEEK yields none of the seven constants.
        return false;
    }

    public boolean isOpenAt(Calendar time) {
        TimeOfDay timeOfDay = new TimeOfDay(time);
        // Equal start and end skip the time check, so an all-day rule is open at any moment of an
        // active day.
        return isActiveOn(time) && ((startTime.equals(endTime)) || timeOfDay.isBetween(startTime, endTime));
    }

    /**
     * @returns 0 if open but duration is undefined
     */
    public Integer durationAt(Calendar time) {
        TimeOfDay timeOfDay = new TimeOfDay(time);
        // Returns null on an inactive day, and 0 for an all-day rule or when the moment equals the
        // start. Otherwise it returns the start hash minus the moment's hash, without checking
        // that the moment lies in the range.
        if (!isActiveOn(time)) return null;
        else if (startTime.equals(endTime) || startTime.equals(timeOfDay)) return 0;
        else return startTime.hashCode() - timeOfDay.hashCode();
    }

    @Override
    public int compareTo(Object o) {
        // The raw Comparable contract means an argument that is not an OpeningRule throws
        // ClassCastException.
        return compareByHash((OpeningRule) o);
    }

    @Override
    public int hashCode() {
        // Packs the day part above end and start: mask 31 gives 31 * 2,073,600 = 64,281,600. Date
        // rules start from the all-days base of 127 and add their day of the year.
        int rulehash = (date != null) ?
                ((1 << 7) - 1 + date.get(Calendar.DAY_OF_YEAR)) * 24 * 60 * 24 * 60 :
                weekdayMask * 24 * 60 * 24 * 60;
        // Each day unit is worth 24*60*24*60 = 2,073,600, with end scaled by 1440 and start added
        // below it. For example, a date rule for 1 February gives (127 + 32) * 2,073,600 =
        // 329,702,400 as its day part.
        return rulehash + endTime.hashCode() * 24 * 60 + startTime.hashCode();
    }

    @Override
    public String toString() {
        String res = "";
        // Yearless dates print as MM-DD and full dates as YYYY-MM-DD.
        if (date != null) {
            // return Y-M-D string
            if (yearless)
                res = String.format("%1$tm-%1$td", date);
            else
                res = String.format("%1$tY-%1$tm-%1$td", date);
        } else {
            // return parsed weekday string without duplicates or spaces
            if (weekdayMask == (1 << 7) - 1)
                res = "Mo-Su";
            else if (weekdayMask == (1 << 6) - 1)
                res = "Mo-Sa";
            else if (weekdayMask == (1 << 5) - 1)
                res = "Mo-Fr";
            else {
                // Other masks list their set days in Monday-to-Sunday order, comma-joined,
                // whatever order the input used, so mask 96 prints "Sa,Su".
                if ((weekdayMask & (1 << 0)) > 0)
                    res += "Mo,";
                if ((weekdayMask & (1 << 1)) > 0)
                    res += "Tu,";
                if ((weekdayMask & (1 << 2)) > 0)
                    res += "We,";
                if ((weekdayMask & (1 << 3)) > 0)
                    res += "Th,";
                if ((weekdayMask & (1 << 4)) > 0)
                    res += "Fr,";
                if ((weekdayMask & (1 << 5)) > 0)
                    res += "Sa,";
                if ((weekdayMask & (1 << 6)) > 0)
                    res += "Su,";

                // Drops the trailing comma; a zero mask leaves the string empty.
                if (!res.equals(""))
                    res = res.substring(0, res.length() - 1);
            }
        }

        // The time range is appended only when start and end differ, matching how the constructor
        // treats an absent range.
        if (!startTime.equals(endTime))
            return res.concat(" ").concat(startTime.toString()).concat("-").concat(endTime.toString());
        else return res;
    }
}
