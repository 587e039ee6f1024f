/*
 * A single user's vote on a suggestion, with its time.
 */
package com.dalderel.letsapp.data;

import com.dalderel.letsapp.data.gson.User;

import java.util.Calendar;

public class SuggestionVote {
    public User User;
    public Calendar Time;
}
