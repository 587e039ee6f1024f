/*
 * Records that a user liked an event, and when.
 */
package com.dalderel.letsapp.data;

import com.dalderel.letsapp.data.gson.User;

import java.util.Calendar;

public class EventLike {
    public User User;
    public Event Event;
    public Calendar Time;
}
