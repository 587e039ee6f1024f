/*
 * Collects the server's path strings and auth field names as constants, so request code does not
 * repeat literals. Some of them, such as ROUTE_MY_PROFILE, ROUTE_TOKEN and ROUTE_MY_FRIEND_GROUPS,
 * feed RestApi annotations directly. Those with {{name}} placeholders appear in no RestApi
 * annotation; Retrofit's @Path fills only single-brace segments, so the placeholder text must be
 * replaced before such a path is requested. The class is abstract and holds only static fields.
 */
package com.dalderel.letsapp.api;

public abstract class Routes {

    // General
    public final static String ROUTE_NOTIFICATIONS_SEEN = "/api/notifications/seen";
    public final static String ROUTE_APP_SETTINGS = "/api/app/settings";
    public final static String ROUTE_CONFIRMATION = "/api/confirmation";
    /**
     * Shared by several RestApi methods: GET, and multipart PATCH for profile, password, phone and
     * settings edits.
     */
    public final static String ROUTE_MY_PROFILE = "/api/profile";
    /**
     * The {{provider}} segment is literal text until replaced with a provider name.
     */
    public final static String ROUTE_MY_NETWORK = "/api/profile/networks/{{provider}}";
    public final static String ROUTE_USER = "/api/users/{{user_id}}";
    public final static String ROUTE_USERS = "/api/users";
    public final static String ROUTE_MY_NETWORKS = "/api/profile/networks";
    public final static String ROUTE_USER_DEVICE = "/api/profile/device";
    /**
     * Both getNotifications and its "before" paged variant use this path.
     */
    public final static String ROUTE_NOTIFICATIONS = "/api/notifications";
    public final static String ROUTE_NOTIFICATION = "/api/notifications/{{notification_id}}";
    public final static String ROUTE_PASSWORD = "/api/password";
    public final static String ROUTE_SEND_LOCATION_TO_FRIEND = "/api/friends/{{friend_id}}/location";


    public final static String ROUTE_FEED = "/api/feed";

    // Auth
    public final static String ROUTE_TOKEN = "/api/oauth/token";
    /**
     * Form field naming the OAuth 2.0 grant; the two grant values are defined below.
     */
    public final static String AUTH_GRANT_TYPE = "grant_type";

    public final static String AUTH_EMAIL = "email";
    public final static String AUTH_PASSWORD = "password";
    public final static String AUTH_REFRESH_TOKEN = "refresh_token";

    /**
     * Grant used for email and password login, paired with AUTH_EMAIL and AUTH_PASSWORD.
     */
    public final static String AUTH_GRANT_TYPE_PASSWORD = "password";
    /**
     * Grant used to trade AUTH_REFRESH_TOKEN for a new access token; it shares its text with the
     * field name.
     */
    public final static String AUTH_GRANT_TYPE_REFRESH = "refresh_token";

    // Friends
    public final static String ROUTE_FRIENDS = "/api/users/{{user_id}}/friends";
    public final static String ROUTE_FRIEND = "/api/friends/{{friend_id}}";
    /**
     * Used both to GET the friend list and to POST a friend request.
     */
    public final static String ROUTE_MY_FRIENDS = "/api/friends";

    // Friend groups
    public final static String ROUTE_MY_FRIEND_GROUPS = "/api/friends/groups";
    public final static String ROUTE_MY_FRIEND_GROUP = "/api/friends/groups/{{group_id}}";

    /**
     * No trailing slash, unlike the inline "/api/events/" paths in RestApi, so the two yield
     * different request URLs.
     */
    public final static String ROUTE_EVENT_LIST = "/api/events";
    public final static String ROUTE_LOCATIONS = "/api/locations";
    public final static String ROUTE_LOCATION = "/api/locations/{{location_id}}";
    public final static String ROUTE_EVENT_LOCATION = "/api/events/{{event_id}}/locations/{{location_id}}";
    public static final String ROUTE_EVENT_LOCATION_VOTERS = "/api/events/{{event_id}}/locations/{{location_id}}/voters";
    public static final String ROUTE_EVENT_TIMING_VOTERS = "/api/events/{{event_id}}/timings/{{timing_id}}/voters";
    public static final String ROUTE_EVENT_LIKERS = "/api/events/{{event_id}}/likers";

    public static final String ROUTE_EVENT_GUESTS = "/api/events/{{event_id}}/guests";
    public static final String ROUTE_EVENT_GUESTS_INVITE = "/api/events/{{event_id}}/guests/invite";
    // Events
    public final static String ROUTE_EVENT = "/api/events/{{event_id}}";
    public final static String ROUTE_EVENT_COMMENTS = "/api/events/{{event_id}}/comments";
    public static final String ROUTE_EVENT_RSVP = "/api/events/{{event_id}}/rsvp";
    public static final String ROUTE_EVENT_COMMENT = "/api/events/{{event_id}}/comments/{{comment_id}}";
    /**
     * Target of RestApi.sendLocationRequest.
     */
    public final static String ROUTE_FRIENDS_LOCATIONS = "/api/friends/locations";

    public static final String ROUTE_EVENT_TIMINGS = "/api/events/{{event_id}}/timings";

    public final static String ROUTE_EVENT_TIMING = "/api/events/{{event_id}}/timings/{{timing_id}}";

    public static final String ROUTE_EVENT_LOCATION_VOTE = "/api/events/{{event_id}}/locations/{{location_id}}/vote";
    public static final String ROUTE_EVENT_LIKE = "/api/events/{{event_id}}/like";

    public static final String ROUTE_EVENT_LOCATIONS = "/api/events/{{event_id}}/locations";
    public static final String ROUTE_EVENT_TIMING_VOTE = "/api/events/{{event_id}}/timings/{{timing_id}}/vote";

}
