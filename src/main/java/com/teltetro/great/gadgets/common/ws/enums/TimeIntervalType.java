/*
 * Gives each interval choice its own bit, from 1 up to 512, so choices can be combined into one
 * int mask.
 */
package com.teltetro.great.gadgets.common.ws.enums;

public enum TimeIntervalType {
    UseCustomDates(1 << 0),
    UseDatesOfASprint(1 << 1),
    UseANumberOfDaysBack(1 << 2),
    UseDatesOfProjectRelease(1 << 3),
    UseDatesOfAnAzureSprint(1 << 4),
    UseStartDateOnly(1 << 5),
    UseEndDateOnly(1 << 6),
    UseCurrentMonth(1 << 7),
    UseMostRecentTimeIntervals(1 << 8),
    UsePastIntervalsSinceADate(1 << 9),
    /**
     * 1023 is the sum of the ten bits from 1 to 512, so All has every flag set.
     */
    All(1023);

    private final int value;

    private TimeIntervalType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
