/*
 * Checks that DateUtilities.parseISO8601 reads the server's ISO 8601 forms (with an offset, with
 * Z, or with no zone, taken as UTC) to one instant, and that it throws ParseException for other
 * text. Also checks that getCalendarInMyTimeZone keeps that instant while showing its fields in
 * the JVM default zone.
 */
package com.dalderel.letsapp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.text.ParseException;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;

public class DateUtilitiesTest {

    /**
     * 16436 days to 2015-01-01, plus 59 days to March 1, makes 16495 days. Multiplied by 86400 and
     * adding 59400 seconds for 16:30, this gives 1425227400 seconds, held here in milliseconds.
     */
    private static final long MARCH_1_2015_1630_UTC = 1425227400000L;

    @Test
    public void parsesTheServersDatesToTheSameMoment() throws ParseException {
        assertEquals(MARCH_1_2015_1630_UTC, DateUtilities.parseISO8601("2015-03-01T18:30:00.000+02:00").getTimeInMillis());
        assertEquals(MARCH_1_2015_1630_UTC, DateUtilities.parseISO8601("2015-03-01T16:30:00Z").getTimeInMillis());
        // without an offset a time is the server's, in UTC
        assertEquals(MARCH_1_2015_1630_UTC, DateUtilities.parseISO8601("2015-03-01T16:30:00").getTimeInMillis());
    }

    @Test
    public void refusesWhatIsNoDate() {
        // Covers empty input, plain words and a slash-separated day/month form.
        for (String notADate : new String[]{"", "yesterday", "01/03/2015 16:30"}) {
            try {
                DateUtilities.parseISO8601(notADate);
                fail(notADate + " must be refused");
            } catch (ParseException expected) {
            }
        }
    }

    @Test
    public void showsTheSameMomentInTheDevicesZone() throws ParseException {
        TimeZone deviceZone = TimeZone.getDefault();
        // Cairo was UTC+2 on that date, so 16:30Z must read as hour 18. The finally block restores
        // the JVM default so later tests see the real zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Africa/Cairo"));
        try {
            Calendar local = DateUtilities.getCalendarInMyTimeZone(DateUtilities.parseISO8601("2015-03-01T16:30:00Z"));
            assertEquals(MARCH_1_2015_1630_UTC, local.getTimeInMillis());
            assertEquals(18, local.get(Calendar.HOUR_OF_DAY));
        } finally {
            TimeZone.setDefault(deviceZone);
        }
    }
}
