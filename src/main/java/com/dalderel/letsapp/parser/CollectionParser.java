/*
 * Base for JSON parsers: subclasses supply parseObject(JSONObject), and this class builds on it to
 * parse a JSON array string into a list or a single JSON object string into one value.
 */
package com.dalderel.letsapp.parser;

import com.crashlytics.android.Crashlytics;
import com.dalderel.letsapp.util.Logr;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class CollectionParser<T> implements ParserInterface<T> {
    CollectionParser<T> sInstance = null;

    @Override
    public List<T> parseCollection(String jsonString) {
        // A JSONException stops the loop and is reported, but the elements parsed before it are
        // still returned; text that is not a JSON array gives an empty list.
        LinkedList<T> list = new LinkedList<>();
        try {
            JSONArray jsonList = new JSONArray(jsonString);


            for (int i = 0; i < jsonList.length(); i++) {
                JSONObject jsonObject = jsonList.getJSONObject(i);
                T object = parseObject(jsonObject);
                list.add(object);
            }
        } catch (JSONException e) {
            Crashlytics.logException(e);
            Logr.e("com.dalderel.letsapp", e.getMessage(), e);
        }

        return list;
    }

    @Override
    public T parseObject(String jsonStringObject) {
        // Stays null when the text is not a valid JSON object.
        T object = null;
        try {
            JSONObject jsonObject = new JSONObject(jsonStringObject);
            object = parseObject(jsonObject);
        } catch (JSONException e) {
            Crashlytics.logException(e);
            Logr.e("com.dalderel.letsapp", e.getMessage(), e);
        }
        return object;
    }

}
