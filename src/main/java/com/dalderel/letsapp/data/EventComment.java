/*
 * A comment on an event with its author, time and an "@context" block carrying is_self; IsLoaded
 * starts true for each new instance.
 */
package com.dalderel.letsapp.data;

import com.google.gson.annotations.SerializedName;
import com.dalderel.letsapp.data.gson.User;

import java.util.Calendar;

public class EventComment {
    public static class Context {
        public boolean is_self;
    }

    public String id;
    public String text;
    public User user;
    public Calendar created_at;

    @SerializedName("@context")
    public Context context;

    public Boolean IsLoaded;

    public EventComment() {
        this.IsLoaded = true;
    }
}
