package com.dalderel.letsapp.parser;

import java.util.List;

import org.json.JSONObject;

/**
 * Generic interface to parse single objects or lists of objects from JSON
 */
public interface ParserInterface<T> {

    /**
     * @return collection of either custom or standard java object
     */
    public List<T> parseCollection(String json);


    /**
     * @return parsed object
     */
    public T parseObject(String jsonString);

    /**
     * @return parsed object
     */
    public T parseObject(JSONObject json);
}
