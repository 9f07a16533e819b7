/*
 * Represents a clock time as an hour and a minute, and compares, equates and hashes it by minutes
 * since midnight (60 × hour + minute). The hour-only and hour-and-minute constructors replace
 * out-of-range input with 0. isBetween sorts its two bounds first, so it tests an inclusive range
 * within a single day and never wraps past midnight.
 */
package com.talnorio.parkingzone;

import java.util.Calendar;

class TimeOfDay implements Comparable {
    private int hour;
    private int minute;

    public TimeOfDay() {
        final Calendar calendar = Calendar.getInstance();
        this.hour = calendar.get(Calendar.HOUR_OF_DAY);
        this.minute = calendar.get(Calendar.MINUTE);
    }

    public TimeOfDay(int hour) {
        this.minute = 0;
        this.hour = hour;
        // An hour outside 0 to 23 becomes 0; the minute is always 0.
        if (this.hour < 0 || this.hour >= 24) {
            this.hour = 0;
        }
    }

    public TimeOfDay(int hour, int minute) {
        this.hour = hour;
        this.minute = minute;
        if (isInvalid()) {
            // Any invalid part resets the whole time to 00:00.
            this.hour = this.minute = 0;
        }
    }

    public TimeOfDay(Calendar calendar) {
        this.hour = calendar.get(Calendar.HOUR_OF_DAY);
        this.minute = calendar.get(Calendar.MINUTE);
    }

    public int compareMinutes(TimeOfDay time) {
        // Example: 09:30 (570) minus 08:45 (525) gives 45.
        return hashCode() - time.hashCode();
    }

    boolean isInvalid() {
        return (hour < 0 || hour >= 24) || (minute < 0 || minute >= 60);
    }

    public boolean isBetween(TimeOfDay timeStart, TimeOfDay timeEnd) {
        // Example: the bounds 23:00 and 01:00 become the range 01:00 to 23:00, so 12:00 is inside
        // and 23:30 is outside.
        TimeOfDay start = timeStart.compareMinutes(timeEnd) <= 0
                ? timeStart : timeEnd;
        TimeOfDay end = timeEnd.compareMinutes(timeStart) >= 0
                ? timeEnd : timeStart;
        return this.compareMinutes(start) >= 0 && this.compareMinutes(end) <= 0;
    }

    @Override
    public int compareTo(Object other) {
        return compareMinutes((TimeOfDay) other);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TimeOfDay && this.hashCode() == o.hashCode();
    }

    @Override
    public int hashCode() {
        return 60 * hour + minute;
    }

    @Override
    public String toString() {
        return String.format("%02d:%02d", hour, minute);
    }
}
