/*
 * A feed entry linking an acting user to an event, with a title and subtitle, searchable through
 * matches.
 */
package com.dalderel.letsapp.data;

import com.dalderel.letsapp.data.gson.User;

import java.util.Locale;

public class FeedItem {
    public String id;
    public String title;
    public String subtitle;
    public User actor;
    public Event event;

    /**
     * Lower-cases the query with Locale.US and trims it, then returns true if any non-null text
     * among the entry's title and subtitle, the actor's name, and the event's title, tag line,
     * host name, place name or category name contains it. Each null check guards only its own
     * field, and a null event skips every event check.
     */
    public boolean matches(String query) {
        String q = query.toLowerCase(Locale.US).trim();
        return this.title != null && this.title.toLowerCase(Locale.US).contains(q) ||
                this.subtitle != null && this.subtitle.toLowerCase(Locale.US).contains(q) ||
                this.event != null && this.event.title != null && this.event.title.toLowerCase(Locale.US).contains(q) ||
                this.event != null && this.event.tag_line != null && this.event.tag_line.toLowerCase(Locale.US).contains(q) ||
                this.event != null && this.event.user != null && this.event.user.name != null && this.event.user.name.toLowerCase(Locale.US).contains(q) ||
                this.actor != null && this.actor.name != null && this.actor.name.toLowerCase(Locale.US).contains(q) ||
                this.event != null && this.event.location != null && this.event.location.name != null && this.event.location.name.toLowerCase(Locale.US).contains(q) ||
                this.event != null && this.event.category != null && this.event.category.name != null && this.event.category.name.toLowerCase(Locale.US).contains(q);
    }
}
