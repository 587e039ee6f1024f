/*
 * Builds a JSON body of the form {"event_guest": {"setting_silent": ...}} for RestApi.silentEvent,
 * nesting the flag in EventGuest.
 */
package com.dalderel.letsapp.api;

/**
 * Request body for silencing an event
 */
public class SilentRequestBody {
    EventGuest event_guest;

    public SilentRequestBody(boolean setting_silent) {
        this.event_guest = new EventGuest(setting_silent);
    }

    public static class EventGuest {
        public boolean setting_silent;

        public EventGuest(boolean setting_silent) {
            this.setting_silent = setting_silent;
        }
    }

}
