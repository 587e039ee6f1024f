/*
 * Stores an on/off calendar setting in preferences. Inserts an attended event into the first
 * calendar the device reports, with optional alert and e-mail reminders, and remembers the new
 * calendar row's id under a preference keyed by the event's id. getEventId reads that id back, and
 * deleteEventFromCalendar removes both the calendar row and the stored id.
 */
package com.dalderel.letsapp.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import com.dalderel.letsapp.data.Event;

import java.util.TimeZone;

/**
 * The "add events I attend to my calendar" setting, and the events the app put in the device's calendar
 */
public class AddToCalendarSettingsHelper {

    private static final String PREF_ADD_TO_CALENDAR = "add_to_calendar";
    /**
     * Prefix of the per-event key; event id 42 gives "calendar_event_id_42".
     */
    private static final String PREF_CALENDAR_EVENT_ID = "calendar_event_id_";
    /**
     * 60 * 60 * 1000 = 3,600,000 ms, one hour.
     */
    private static final long EVENT_DURATION_MILLIS = 60 * 60 * 1000;

    public static boolean isOn(Context context) {
        return PreferencesHelper.getBooleanPreference(context, PREF_ADD_TO_CALENDAR, false);
    }

    public static void setOn(Context context) {
        PreferencesHelper.setBooleanPreference(context, PREF_ADD_TO_CALENDAR, true);
    }

    public static void setOff(Context context) {
        PreferencesHelper.setBooleanPreference(context, PREF_ADD_TO_CALENDAR, false);
    }

    /**
     * @return the id of the event's row in the device's calendar, or "" if the app didn't add it
     */
    public static String getEventId(Context context, Event event) {
        return PreferencesHelper.getStringPreference(context, PREF_CALENDAR_EVENT_ID + event.id, "");
    }

    /**
     * Adds the event to the first calendar of the device, for an hour from startDate
     *
     * @param status          one of CalendarContract.Events.STATUS_*
     * @param needReminder    adds an alert reminder, the event's reminder minutes before it
     * @param needMailService adds a reminder by e-mail too
     */
    public static void pushAppointmentsToCalender(Context context, Event event, String title, String addInfo, String place,
                                                  int status, long startDate, boolean needReminder, boolean needMailService) {
        ContentResolver resolver = context.getContentResolver();
        Cursor calendars = resolver.query(CalendarContract.Calendars.CONTENT_URI,
                new String[]{CalendarContract.Calendars._ID}, null, null, null);
        // A null cursor means the calendar provider returned nothing, so no event is added.
        if (calendars == null) {
            return;
        }
        // Only the first row returned is used; with no rows the id is -1 and nothing is added.
        long calendarId = calendars.moveToFirst() ? calendars.getLong(0) : -1;
        calendars.close();
        if (calendarId == -1) {
            return;
        }

        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        values.put(CalendarContract.Events.TITLE, title);
        values.put(CalendarContract.Events.DESCRIPTION, addInfo);
        values.put(CalendarContract.Events.EVENT_LOCATION, place);
        values.put(CalendarContract.Events.STATUS, status);
        values.put(CalendarContract.Events.DTSTART, startDate);
        // Example: a start of 1,000,000 gives an end of 4,600,000.
        values.put(CalendarContract.Events.DTEND, startDate + EVENT_DURATION_MILLIS);
        values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
        // Set to 1 when any reminder will be added below.
        values.put(CalendarContract.Events.HAS_ALARM, needReminder || needMailService ? 1 : 0);
        Uri eventUri = resolver.insert(CalendarContract.Events.CONTENT_URI, values);
        if (eventUri == null) {
            return;
        }
        // parseId reads the trailing number of the returned URI, which is the new row's id.
        long calendarEventId = ContentUris.parseId(eventUri);

        if (needReminder) {
            // Both reminder kinds use the same lead time, the event's ReminderMinutes.
            addReminder(resolver, calendarEventId, event.ReminderMinutes, CalendarContract.Reminders.METHOD_ALERT);
        }
        if (needMailService) {
            addReminder(resolver, calendarEventId, event.ReminderMinutes, CalendarContract.Reminders.METHOD_EMAIL);
        }
        // Stored only after a successful insert, so getEventId still returns "" when an earlier
        // step returned early.
        PreferencesHelper.setStringPreference(context, PREF_CALENDAR_EVENT_ID + event.id, String.valueOf(calendarEventId));
    }

    private static void addReminder(ContentResolver resolver, long calendarEventId, int minutes, int method) {
        ContentValues reminder = new ContentValues();
        reminder.put(CalendarContract.Reminders.EVENT_ID, calendarEventId);
        reminder.put(CalendarContract.Reminders.MINUTES, minutes);
        reminder.put(CalendarContract.Reminders.METHOD, method);
        resolver.insert(CalendarContract.Reminders.CONTENT_URI, reminder);
    }

    public static void deleteEventFromCalendar(Context context, String calendarEventId, Event event) {
        context.getContentResolver().delete(
                ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, Long.parseLong(calendarEventId)), null, null);
        // Removing the key makes getEventId return "" again.
        PreferencesHelper.removePreference(context, PREF_CALENDAR_EVENT_ID + event.id);
    }
}
