package com.dalderel.letsapp.util;

import java.text.ParseException;
import java.util.Calendar;
import java.util.TimeZone;

import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Dates as the server sends them (ISO 8601, UTC unless an offset is given) and as the device shows them
 */
public class DateUtilities {

    private static final DateTimeFormatter ISO_8601_PARSER = ISODateTimeFormat.dateTimeParser().withZoneUTC();

    public static Calendar parseISO8601(String date) throws ParseException {
        try {
            return ISO_8601_PARSER.parseDateTime(date).toGregorianCalendar();
        } catch (IllegalArgumentException e) {
            throw new ParseException(e.getMessage(), 0);
        }
    }

    /**
     * @return the same moment in the device's time zone
     */
    public static Calendar translateTimeByTimezone(Calendar calendar) {
        Calendar local = Calendar.getInstance(TimeZone.getDefault());
        local.setTimeInMillis(calendar.getTimeInMillis());
        return local;
    }

    public static Calendar getCalendarInMyTimeZone(Calendar calendar) {
        return translateTimeByTimezone(calendar);
    }
}
