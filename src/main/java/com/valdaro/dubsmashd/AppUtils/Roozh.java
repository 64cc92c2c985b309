/*
 * Counts the days from a fixed epoch, then splits them into 33-year cycles of 12053 days and
 * 4-year blocks of 1461 days, then into single years. The getters return 0 until
 * GregorianToPersian has run.
 */
package com.valdaro.dubsmashd.AppUtils;

/**
 * Converts a Gregorian date to the Persian (Solar Hijri) calendar.
 */
public class Roozh {

    private static final int[] DAYS_BEFORE_MONTH = {0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334};

    private int year, month, day;

    public void GregorianToPersian(int gYear, int gMonth, int gDay) {
        // Once February is past, using the following year lets the leap-day terms count the
        // current year's 29 February.
        int gy2 = gMonth > 2 ? gYear + 1 : gYear;
        long days = 355666 + 365L * gYear + (gy2 + 3) / 4 - (gy2 + 99) / 100 + (gy2 + 399) / 400
                + gDay + DAYS_BEFORE_MONTH[gMonth - 1];
        year = -1595 + 33 * (int) (days / 12053);
        days %= 12053;
        year += 4 * (int) (days / 1461);
        days %= 1461;
        // The first year of each 4-year block has 366 days, so one day is dropped before dividing
        // the rest by 365.
        if (days > 365) {
            year += (int) ((days - 1) / 365);
            days = (days - 1) % 365;
        }
        // The first six months have 31 days and the rest have 30. For example, days = 185 gives
        // month 6, day 31, and days = 186 gives month 7, day 1.
        if (days < 186) {
            month = 1 + (int) (days / 31);
            day = 1 + (int) (days % 31);
        } else {
            month = 7 + (int) ((days - 186) / 30);
            day = 1 + (int) ((days - 186) % 30);
        }
    }

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    public int getDay() {
        return day;
    }
}
