/*
 * Turns an @context JSON object into an ObjectContext describing the viewer's relation to some
 * item: boolean flags, RSVP, relation text, friend and event counts and guest status.
 */
package com.dalderel.letsapp.parser;

import com.dalderel.letsapp.data.GuestStatus;
import com.dalderel.letsapp.data.ObjectContext;

import org.json.JSONObject;

public class ContextParser {
    public ObjectContext parseObject(JSONObject jsonContext) {
        ObjectContext contextObject = new ObjectContext();

        // isNull is true both for a missing key and for JSON null, so each flag defaults to false
        // in either case.
        contextObject.is_guest = (jsonContext.isNull("is_guest") ? false : jsonContext.optBoolean("is_guest"));
        contextObject.is_self = (jsonContext.isNull("is_self") ? false : jsonContext.optBoolean("is_self"));
        contextObject.is_host = (jsonContext.isNull("is_host") ? false : jsonContext.optBoolean("is_host"));
        contextObject.is_network = (jsonContext.isNull("is_network") ? false : jsonContext.optBoolean("is_network"));
        contextObject.IsMutual = (jsonContext.isNull("is_mutual") ? false : jsonContext.optBoolean("is_mutual"));

        // Unlike the other flags, rsvp stays null when absent, so 'no answer' is kept apart from
        // false.
        contextObject.rsvp = (jsonContext.isNull("rsvp") ? null : jsonContext.optBoolean("rsvp"));
        contextObject.has_liked = (jsonContext.isNull("has_liked") ? false : jsonContext.optBoolean("has_liked"));

        contextObject.has_voted = (jsonContext.isNull("has_voted") ? false : jsonContext.optBoolean("has_voted"));
        contextObject.HasReported = (jsonContext.isNull("has_reported") ? false : jsonContext.optBoolean("has_reported"));
        contextObject.has_started = (jsonContext.isNull("has_started") ? false : jsonContext.optBoolean("has_started"));

        contextObject.Relation = (jsonContext.isNull("relation") ? null : jsonContext.optString("relation"));

        // Both counts come from the same nested friends_count object, e.g. {"all": 12, "mutual":
        // 3} gives 12 and 3; a key missing inside it reads as 0.
        contextObject.FriendCount = (jsonContext.isNull("friends_count") ? null : jsonContext.optJSONObject("friends_count").optInt("all"));
        contextObject.MutualFriendCount = (jsonContext.isNull("friends_count") ? null : jsonContext.optJSONObject("friends_count").optInt("mutual"));

        contextObject.EventCount = (jsonContext.isNull("events_count") ? null : jsonContext.optInt("events_count"));

        // Status is built from the nested status object's id and name, with empty strings for
        // members it lacks.
        contextObject.Status = (jsonContext.isNull("status") ? null : new GuestStatus(jsonContext.optJSONObject("status").optString("id"), jsonContext.optJSONObject("status").optString("name")));
        return contextObject;
    }
}
