/*
 * Checks ShowNotificationTask.isTimeInRange with a start, an end and a time to test. Each value is
 * built by parseTime on one shared calendar day, so only hours and minutes differ.
 */
package ru.pelraro.util.gcm;

import java.util.Date;

import junit.framework.TestCase;

public class NotificationTimeRangeTest extends TestCase {

    public void testInsideWindow() {

        assertTrue(ShowNotificationTask.isTimeInRange(parseTime("09:00"), parseTime("21:00"), parseTime("14:00")));
    }

    static long parseTime(String time){
        // The deprecated constructor counts years from 1900 and months from zero, so this date is
        // 1 February 3900. Only its sameness across calls matters.
        Date date = new Date(2000,1,1);
        date.setHours(Integer.parseInt(time.split(":")[0]));
        date.setMinutes(Integer.parseInt(time.split(":")[1]));
        date.setSeconds(0);
        return date.getTime();
    }

    public void testOutsideWindow() {

        assertFalse(ShowNotificationTask.isTimeInRange(parseTime("09:00"), parseTime("21:00"), parseTime("22:00")));
    }

    public void testStartBoundary() {

        // 05:01 is one minute past the start, so the start instant itself is not tested.
        assertTrue(ShowNotificationTask.isTimeInRange(parseTime("05:00"), parseTime("21:00"), parseTime("05:01")));
    }

    public void testSingleDigitHour() {

        // parseInt reads "9" the same as "09", so this time equals 09:45.
        assertTrue(ShowNotificationTask.isTimeInRange(parseTime("09:30"), parseTime("09:50"), parseTime("9:45")));
    }

    public void testOutsideLateNight() {

        assertFalse(ShowNotificationTask.isTimeInRange(parseTime("23:25"), parseTime("23:50"), parseTime("23:00")));
    }

    public void testNarrowWindow() {

        assertTrue(ShowNotificationTask.isTimeInRange(parseTime("02:35"), parseTime("02:45"), parseTime("02:36")));
    }
}
