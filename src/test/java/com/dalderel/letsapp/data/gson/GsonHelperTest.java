/*
 * Checks the Gson instance from GsonHelper.getGson. ISO 8601 strings become Calendar and Joda
 * DateTime fields at the same instant. Empty date strings become null, while other non-ISO text
 * throws JsonParseException. Numbers sent as strings either parse or become null when they can't
 * be read.
 */
package com.dalderel.letsapp.data.gson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.util.Calendar;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.junit.Test;

public class GsonHelperTest {

    static class Dated {
        Calendar starts_at;
        DateTime created_at;
        Double latitude;
        Integer count;
    }

    private final Gson gson = GsonHelper.getGson();

    @Test
    public void parsesIsoDatesWithTheirOffset() {
        Dated d = gson.fromJson("{\"starts_at\":\"2015-03-01T18:30:00.000+02:00\","
                + "\"created_at\":\"2015-03-01T16:30:00.000Z\"}", Dated.class);
        // 18:30 at +02:00 and 16:30Z are the same instant, so both fields must hold equal
        // milliseconds.
        assertEquals(d.created_at.getMillis(), d.starts_at.getTimeInMillis());
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.setTimeInMillis(d.starts_at.getTimeInMillis());
        // Reading the hour in UTC proves the offset was applied: 18:30 minus two hours gives hour
        // 16.
        assertEquals(16, utc.get(Calendar.HOUR_OF_DAY));
    }

    @Test
    public void emptyDatesAreNullAndMalformedDatesAreRefused() {
        Dated d = gson.fromJson("{\"starts_at\":\"\",\"created_at\":\"\"}", Dated.class);
        assertNull(d.starts_at);
        assertNull(d.created_at);
        try {
            gson.fromJson("{\"starts_at\":\"yesterday\"}", Dated.class);
            fail("a date that is not ISO 8601 must be refused");
        } catch (JsonParseException expected) {
        }
    }

    @Test
    public void badNumbersBecomeNullInsteadOfFailing() {
        // An empty string and "n/a" are not numbers, so both fields must come back null instead of
        // failing the whole parse.
        Dated d = gson.fromJson("{\"latitude\":\"\",\"count\":\"n/a\"}", Dated.class);
        assertNull(d.latitude);
        assertNull(d.count);
        d = gson.fromJson("{\"latitude\":\"31.5\",\"count\":\"7\"}", Dated.class);
        // A delta of 0 works because 31.5 is exact in binary floating point.
        assertEquals(31.5, d.latitude, 0);
        assertEquals(Integer.valueOf(7), d.count);
    }
}
