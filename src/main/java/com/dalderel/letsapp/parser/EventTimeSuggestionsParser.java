/*
 * Parses one event time suggestion object into a TimeSuggestion, and through CollectionParser a
 * JSON array of them into a list.
 */
package com.dalderel.letsapp.parser;

import com.crashlytics.android.Crashlytics;
import com.dalderel.letsapp.data.TimeSuggestion;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class EventTimeSuggestionsParser extends CollectionParser<TimeSuggestion> {
    @Override
    public TimeSuggestion parseObject(JSONObject json) {
        TimeSuggestion result = new TimeSuggestion();
        try {
            result.Id = json.isNull("id") ? null : (json.getString("id"));
            // A missing or null votes_count counts as 0.
            result.VoteCount = json.isNull("votes_count") ? 0 : (json.getInt("votes_count"));

            // The pattern has no zone, so starts_at is read in the device's default time zone, and
            // parse ignores any trailing text after the seconds.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
            Date date;
            try {
                // Date is preset to a Calendar and then set to null when starts_at is missing or
                // cannot be parsed.
                result.Date = Calendar.getInstance();
                date = json.isNull("starts_at") ? null : (formatter.parse(json.getString("starts_at")));
                if (date != null) {
                    result.Date.setTime(date);
                } else {
                    result.Date = null;
                }
            } catch (ParseException e) {
                result.Date = null;
            }

            result.Context = json.isNull("@context") ? null : new ContextParser().parseObject(json.getJSONObject("@context"));

            return result;
        } catch (JSONException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
        // Returned after a JSONException, so a list from parseCollection can hold null entries.
        return null;
    }
}
