/*
 * Converts Gregorian dates with Roozh and compares the Persian year, month and day, joined as
 * "y/m/d", against known pairs.
 */
package com.valdaro.dubsmashd.AppUtils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RoozhTest {

    private static String persian(int y, int m, int d) {
        Roozh r = new Roozh();
        r.GregorianToPersian(y, m, d);
        return r.getYear() + "/" + r.getMonth() + "/" + r.getDay();
    }

    @Test
    public void knownDates() {
        // These dates cover both sides of a new year: 2017-03-20 is 1395/12/30 and 2017-03-21 is
        // 1396/1/1, while in 2024 the year starts on March 20.
        assertEquals("1396/1/1", persian(2017, 3, 21));
        assertEquals("1403/1/1", persian(2024, 3, 20));
        assertEquals("1357/11/22", persian(1979, 2, 11));
        assertEquals("1395/12/30", persian(2017, 3, 20));
        assertEquals("1402/7/1", persian(2023, 9, 23));
        assertEquals("1399/10/11", persian(2020, 12, 31));
    }
}
