/*
 * Four message types for app state changes; only the unseen-notification one carries data, a
 * nullable Integer count.
 */
package com.dalderel.letsapp.event;

public class Events {

    public static class OnUnseenNotificationsChangedEvent {
        public Integer unseen_notifications_count;
    }

    public static class OnConnectionLostEvent {
    }

    public static class InvalidTokenEvent {

    }

    public static class OnConnectionBackEvent {
    }
}
