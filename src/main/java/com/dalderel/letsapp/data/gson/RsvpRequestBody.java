/*
 * Builds {"event_guest":{"rsvp":true|false}}; the primitive boolean is always written, never
 * omitted.
 */
package com.dalderel.letsapp.data.gson;

public class RsvpRequestBody {

    public Rsvp event_guest = new Rsvp();

    public RsvpRequestBody(boolean value) {
        this.event_guest.rsvp = value;
    }

    public class Rsvp {
        public boolean rsvp;
    }
}
