/*
 * Reads a server error body into a MateegyError holding three views of the failure: per-field
 * message lists, a flat message list and one sentence. parseError is static and never throws;
 * parse failures go to Crashlytics and Logr instead.
 */
package com.dalderel.letsapp.parser;

import com.crashlytics.android.Crashlytics;
import com.dalderel.letsapp.util.Logr;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Error parser class
 * ------------------
 * Parses: errors - error messages - error sentence
 * -----------------------------------------------------------------------------------------------------
 */

public class ErrorParser {

    public static MateegyError parseError(String errorString) {
        MateegyError errorObject = new MateegyError();

        try {
            JSONObject jsonError = new JSONObject(errorString);

            // The three results are built in locals and stored only at the end, so any
            // JSONException leaves the returned object at its defaults: an empty map and null
            // messages and sentence.
            Map<String, String[]> errors = new HashMap<>();

            /* parse errors */
            JSONObject errorsObject = (jsonError.isNull("errors") ? null : jsonError.getJSONObject("errors"));

            if (errorsObject != null) {
                Iterator<String> keys = errorsObject.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // Each value under errors must be an array of strings, e.g. {"email": ["is
                    // taken"]} maps email to a one-element array; a non-array value throws and
                    // aborts the whole parse.
                    JSONArray errorsArray = errorsObject.getJSONArray(key);
                    String[] errorsArrayStrings = new String[errorsArray.length()];
                    for (int i = 0; i < errorsArray.length(); i++) {
                        errorsArrayStrings[i] = errorsArray.getString(i);
                    }
                    errors.put(key, errorsArrayStrings);
                }
            }

            /* parse errors messages */
            JSONArray errorMessagesArray = (jsonError.isNull("error_messages") ? new JSONArray() : jsonError.getJSONArray("error_messages"));
            String[] errorMessagesArrayStrings = new String[errorMessagesArray.length()];
            for (int i = 0; i < errorMessagesArray.length(); i++) {
                errorMessagesArrayStrings[i] = errorMessagesArray.getString(i);
            }

            //error sentence
            String errorSentence = (jsonError.isNull("error_messages_sentence") ? null : jsonError.getString("error_messages_sentence"));

            errorObject.errors = errors;
            errorObject.errorMessages = errorMessagesArrayStrings;
            errorObject.errorSentence = errorSentence;
        } catch (JSONException e) {
            Crashlytics.logException(e);
            Logr.e("com.dalderel.letsapp", e.getMessage(), e);
        }
        return errorObject;
    }

    /**
     * Holder filled by parseError; errors starts as an empty map so callers can read it even after
     * a failed parse.
     */
    public static class MateegyError {
        public Map<String, String[]> errors = new HashMap<>();
        public String[] errorMessages;
        public String errorSentence;
    }
}
