/*
 * Supplies a Gson instance that parses numbers leniently and handles ISO 8601 dates. getGson
 * registers four adapters by boxed type. The Double and Integer ones turn unparsable strings into
 * null instead of failing. The DateTime and Calendar ones read and write the full ISO date-time
 * form and map an empty string to null and back. Each call builds a new instance, so a caller that
 * wants to reuse one must keep it.
 */
package com.dalderel.letsapp.data.gson;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Calendar;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

@SuppressWarnings("unused")
public final class GsonHelper {

    public static Gson getGson() {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(Double.class, new BadDoubleDeserializer());
        gsonBuilder.registerTypeAdapter(Integer.class, new BadIntegerDeserializer());
        gsonBuilder.registerTypeAdapter(DateTime.class, new DateTimeDeserializer());
        gsonBuilder.registerTypeAdapter(Calendar.class, new CalendarDeserializer());
        return gsonBuilder.create();
    }

    /**
     * Reads JSON numbers and numeric strings through their string form: 12.5 and "12.5" both give
     * 12.5, while "abc" or "" give null rather than an exception.
     */
    public static class BadDoubleDeserializer implements JsonDeserializer<Double> {

        @Override
        public Double deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            Double d = null;
            try {
                d = Double.parseDouble(json.getAsString());
            } catch (NumberFormatException ignored) {}
            return d;
        }
    }

    /**
     * Works like the double adapter, but parseInt rejects fractions: "3" and 3 give 3, while "3.0"
     * or "x" give null.
     */
    public static class BadIntegerDeserializer implements JsonDeserializer<Integer> {

        @Override
        public Integer deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            Integer d = null;
            try {
                d = Integer.parseInt(json.getAsString());
            } catch (NumberFormatException ignored) {}
            return d;
        }
    }

    public static final class DateTimeDeserializer implements JsonDeserializer<DateTime>,
            JsonSerializer<DateTime> {
        /**
         * Joda formatters are immutable, so one static instance is shared across calls. It expects
         * the form yyyy-MM-dd'T'HH:mm:ss.SSSZZ, with milliseconds and an offset.
         */
        static final DateTimeFormatter DATE_TIME_FORMATTER = ISODateTimeFormat.dateTime();

        @Override public DateTime deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            try {
                // An empty string means no value and yields null. Any other string that fails to
                // parse becomes a JsonParseException with the cause attached.
                return json.getAsString().length() == 0
                        ? null
                        : DATE_TIME_FORMATTER.parseDateTime(json.getAsString());
            } catch (IllegalArgumentException ex) {
                throw new JsonParseException("Error parsing ISO8601 Time String.", ex);
            }
        }

        @Override public JsonElement serialize(DateTime src, Type typeOfSrc, JsonSerializationContext context) {
            // Null is written as an empty string, which deserialize maps back to null.
            return new JsonPrimitive(src == null
                    ? ""
                    : DATE_TIME_FORMATTER.print(src));
        }
    }

    public static final class CalendarDeserializer implements JsonDeserializer<Calendar>,
            JsonSerializer<Calendar> {
        static final DateTimeFormatter DATE_TIME_FORMATTER = ISODateTimeFormat.dateTime();

        @Override public Calendar deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            try {
                // Parses exactly as the DateTime adapter does, then converts the parsed instant to
                // a Calendar using the default locale.
                DateTime dateTime =  json.getAsString().length() == 0
                        ? null
                        : DATE_TIME_FORMATTER.parseDateTime(json.getAsString());
                return dateTime != null
                        ? dateTime.toCalendar(Locale.getDefault())
                        : null;
            } catch (IllegalArgumentException ex) {
                throw new JsonParseException("Error parsing ISO8601 Time String.", ex);
            }
        }

        @Override public JsonElement serialize(Calendar src, Type typeOfSrc, JsonSerializationContext context) {
            return new JsonPrimitive(src == null
                    ? ""
                    : DATE_TIME_FORMATTER.print(new DateTime(src)));
        }
    }
}
