/*
 * A friend request from Source to Target, with its time and response.
 */
package com.dalderel.letsapp.data;

import com.dalderel.letsapp.data.gson.User;

import java.util.Calendar;

public class FriendRequest {
    public final static int RESPONSE_NONE = 1;
    public final static int RESPONSE_ACCEPT = 2;
    public final static int RESPONSE_REJECT = 3;

    public String Id;
    public User Source;
    public User Target;
    public Calendar Time;
    /**
     * One of RESPONSE_NONE, RESPONSE_ACCEPT or RESPONSE_REJECT; a new instance holds 0, which is
     * none of these.
     */
    public int Response;
}
