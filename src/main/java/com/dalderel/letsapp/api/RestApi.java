/*
 * Declares the app's HTTP endpoints as a Retrofit interface, so Retrofit builds the implementation
 * and maps each annotation to a request. Methods that return an RxJava Observable run
 * asynchronously and emit the decoded body. Methods that return Response, Event or a List block
 * the calling thread and hand back the result directly. Paths come from Routes constants or from
 * inline strings with single-brace placeholders that @Path fills. Most lists have a twin taking a
 * "before" cursor for paging back through older items.
 */
package com.dalderel.letsapp.api;

import com.dalderel.letsapp.data.AppSettings;
import com.dalderel.letsapp.data.Event;
import com.dalderel.letsapp.data.EventComment;
import com.dalderel.letsapp.data.PeopleGroup;
import com.dalderel.letsapp.data.Place;
import com.dalderel.letsapp.data.TimeSuggestion;
import com.dalderel.letsapp.data.gson.AddPeopleToGroupRequest;
import com.dalderel.letsapp.data.gson.Location;
import com.dalderel.letsapp.data.gson.NewCommentRequestBody;
import com.dalderel.letsapp.data.gson.NewGroupRequestBody;
import com.dalderel.letsapp.data.gson.Notification;
import com.dalderel.letsapp.data.gson.NotificationIdCollection;
import com.dalderel.letsapp.data.gson.RsvpRequestBody;
import com.dalderel.letsapp.data.gson.SyncContactsRequestBody;
import com.dalderel.letsapp.data.gson.User;
import com.dalderel.letsapp.data.gson.VerifyPhoneNumberRequestBody;
import com.dalderel.letsapp.data.gson.WhereYouAtRequestBody;
import com.dalderel.letsapp.util.TypedInputStream;

import java.util.List;

import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.Multipart;
import retrofit.http.PATCH;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.mime.TypedString;

import rx.Observable;

/**
 * The REST API interface, using Retrofit to auto-generate the calls
 */
public interface RestApi {

    //
    // AUTH
    // -----------------------------------------------------------------------------------------------------------------

    @POST(Routes.ROUTE_CONFIRMATION)
    public Response resendConfirmation();

    /**
     * Blocking call that returns the raw Response, so the caller must read status and body itself;
     * in Retrofit 1 a failed synchronous call throws RetrofitError rather than returning.
     */
    @POST(Routes.ROUTE_PASSWORD)
    public Response forgotPassword();

    /**
     * Blocks the calling thread until the token endpoint answers.
     */
    @POST(Routes.ROUTE_TOKEN)
    public Response requestToken();

    @POST(Routes.ROUTE_TOKEN)
    public Response refreshToken();

    /**
     * Multipart PATCH of the profile carrying one part; the bracketed part name nests the value
     * under "user" in the submitted form.
     */
    @Multipart
    @PATCH(Routes.ROUTE_MY_PROFILE)
    public Observable<Response> editMobileNumber(@Part("user[phone_number]") TypedString phoneNumber);

    /**
     * The body object is serialized by the RestAdapter's converter, not sent as form parts like
     * the profile edits.
     */
    @PATCH(Routes.ROUTE_NOTIFICATIONS_SEEN)
    public Observable<Response> setSeenNotifications(@Body NotificationIdCollection notificationIdCollection);

    //
    // LOCATIONS
    //
    // -----------------------------------------------------------------------------------------------------------------
    @PATCH("/api/friends/{friend_id}/location")
    public Observable<Response> sendLocationResponse(@Path("friend_id") String userId,
                                                        @Body Location.LocationWrapper locationWrapper);


    //
    // EVENTS
    // -----------------------------------------------------------------------------------------------------------------

    @GET(Routes.ROUTE_EVENT_LIST)
    public Observable<List<Event>> getInvitedEvents();

    @GET(Routes.ROUTE_EVENT_LIST)
    public Observable<List<Event>> getInvitedEventsBefore(@Query("before") String before);

    /**
     * Emits one AppSettings object decoded from the settings response.
     */
    @GET(Routes.ROUTE_APP_SETTINGS)
    public Observable<AppSettings> getSettings();

    // Query names carry already-encoded brackets, e.g. on[year]
    @GET("/api/events/")
    public Observable<List<Event>> getEventByYearMonth(@Query("on%5Byear%5D") String year, @Query("on%5Bmonth%5D") String month);

    /**
     * Adds the paging cursor to the month filter; the request becomes
     * /api/events/?before=B&on%5Byear%5D=Y&on%5Bmonth%5D=M, with parameters in declaration order.
     */
    @GET("/api/events/")
    public Observable<List<Event>> getEventByYearMonthBefore(@Query("before") String before, @Query("on%5Byear%5D") String year, @Query("on%5Bmonth%5D") String month);

    @GET("/api/events/")
    public Observable<List<Event>> getEventByYearMonthDay(@Query("on%5Byear%5D") String year, @Query("on%5Bmonth%5D") String month, @Query("on%5Bday%5D") String day);

    /**
     * Narrows the month query to one day and pages with "before", using the same pre-encoded names
     * as the other date filters.
     */
    @GET("/api/events/")
    public Observable<List<Event>> getEventByYearMonthDayBefore(@Query("before") String before, @Query("on%5Byear%5D") String year, @Query("on%5Bmonth%5D") String month,@Query("on%5Bday%5D") String day);

    @GET("/api/events/my")
    public Observable<List<Event>> getMyEvents();

    /**
     * The userId string replaces {user_id} in the path.
     */
    @GET("/api/users/{user_id}/friends")
    public Observable<List<User>> getUserFriends(@Path("user_id") String userId);


    /**
     * Older page of past events, keyed by the "before" cursor.
     */
    @GET("/api/events/past")
    public Observable<List<Event>> getPastEventsBefore(@Query("before") String before);


    @GET("/api/events/past")
    public Observable<List<Event>> getPastEvents();

    /**
     * Lists events of the user whose id is placed in the path.
     */
    @GET("/api/users/{user_id}/events")
    public Observable<List<Event>> getUserEvents(@Path("user_id") String user_id);

    @GET("/api/events/upcoming")
    public Observable<List<Event>> getUpcomingEvents();

    @GET("/api/events/upcoming")
    public Observable<List<Event>> getUpcomingEventsBefore(@Query("before") String before);

    /**
     * The long id is turned into text for the path; the report object travels as the request body.
     */
    @POST("/api/events/{event_id}/report")
    Observable<Response> reportEvent(@Path("event_id") long eventId, @Body RequestBodies.ReportEventRequestBody report);

    /**
     * DELETE with no body; the id alone names the event to leave.
     */
    @DELETE("/api/events/{event_id}/leave")
    Observable<Response> leaveEvent(@Path("event_id") String eventId);

    @GET("/api/friends/contacts")
    public Observable<List<User>> getMyContactFriends();

    @GET(Routes.ROUTE_MY_PROFILE)
    public Observable<User> getMyProfile();

    /**
     * Takes a numeric id, while most other path ids in this interface are Strings.
     */
    @GET("/api/users/{user_id}")
    public Observable<User> getUserProfile(@Path("user_id") long userId);

    /**
     * Synchronous: blocks and returns the decoded Event itself instead of an Observable.
     */
    @GET("/api/events/{event_id}")
    public Event getEvent(@Path("event_id") String eventId);

    /**
     * Blocking twin of getEventGuests; both hit the same guests path.
     */
    @GET("/api/events/{event_id}/guests")
    public List<User> getEventGuestsSync(@Path("event_id") String eventId);

    @GET(Routes.ROUTE_MY_FRIENDS)
    public Observable<List<User>> getMyFriends();

    @GET(Routes.ROUTE_NOTIFICATIONS)
    public Observable<List<Notification>> getNotifications();

    /**
     * Same endpoint as getNotifications with the "before" paging cursor.
     */
    @GET(Routes.ROUTE_NOTIFICATIONS)
    public Observable<List<Notification>> getNotificationsBefore(@Query("before") String before);


    /**
     * Request-type notifications, with a paged twin below.
     */
    @GET("/api/notifications/requests")
    public Observable<List<Notification>> getNotificationsRequested();

    @GET("/api/notifications/requests")
    public Observable<List<Notification>> getNotificationsRequestsBefore(@Query("before") String before);

    /**
     * Update-type notifications; getNotificationsUpdatesBefore pages them.
     */
    @GET("/api/notifications/updates")
    public Observable<List<Notification>> getNotificationsUpdates();

    @GET("/api/notifications/updates")
    public Observable<List<Notification>> getNotificationsUpdatesBefore(@Query("before") String before);

    // Profile changes are sent as multipart parts of the profile resource
    @Multipart
    @PATCH(Routes.ROUTE_MY_PROFILE)
    public Observable<Response> editProfile(@Part("user[first_name]") TypedString firstName, @Part("user[last_name]") TypedString lastName, @Part("user[avatar]") TypedInputStream typedImage);

    /**
     * Sends current, new and confirmation passwords as three multipart parts of the profile PATCH.
     */
    @Multipart
    @PATCH(Routes.ROUTE_MY_PROFILE)
    public Observable<Response> changePassword(@Part("user[current_password]") String password, @Part("user[password]") String password_new, @Part("user[password_confirmation]") String password_confirmation);

    /**
     * Void as the type means no response body is decoded; subscribers only learn success or
     * failure.
     */
    @POST(Routes.ROUTE_FRIENDS_LOCATIONS)
    public Observable<Void> sendLocationRequest(@Body WhereYouAtRequestBody body);

    /**
     * RSVP answer goes in the body; the event id fills the path.
     */
    @PATCH("/api/events/{event_id}/rsvp")
    public Observable<Void> rsvpEvent(@Path("event_id") long eventId, @Body RsvpRequestBody body);

    /**
     * Deletes one notification by id and emits the raw Response.
     */
    @DELETE("/api/notifications/{notification_id}")
    public Observable<Response> deleteNotification(@Path("notification_id") String notificationId);

    @GET("/api/events/{event_id}/comments")
    Observable<List<EventComment>> listEventComments(@Path("event_id") String eventId);

    /**
     * Overload that bounds the comment list with "before" and "after" cursors; either may be null
     * to leave that query parameter out.
     */
    @GET("/api/events/{event_id}/comments")
    Observable<List<EventComment>> listEventComments(@Path("event_id") String eventId, @Query("before") String before, @Query("after") String after);

    /**
     * Emits the created comment as decoded from the POST response.
     */
    @POST("/api/events/{event_id}/comments")
    Observable<EventComment> addEventComments(@Path("event_id") String eventId, @Body NewCommentRequestBody comment);

    /**
     * Blocking delete that needs both the event id and the comment id in the path.
     */
    @DELETE("/api/events/{event_id}/comments/{comment_id}")
    Response deleteEventComment(@Path("event_id") long eventId, @Path("comment_id") long commentId);


    /**
     * Accepting a request is a PATCH on the friend resource, while removeFriend uses DELETE on the
     * same path.
     */
    @PATCH("/api/friends/{friend_id}")
    public Observable<Response> acceptFriendRequest(@Path("friend_id") String userId);

    @POST(Routes.ROUTE_MY_FRIENDS)
    Observable<Response> sendFriendRequest();

    @DELETE("/api/friends/{friend_id}")
    Observable<Response> removeFriend(@Path("friend_id") String userId);

    @GET("/api/events/{event_id}/timings")
    Observable<List<TimeSuggestion>> listEventTimings(@Path("event_id") String eventId);

    /**
     * The body wraps the flag as event_guest.setting_silent, built by SilentRequestBody.
     */
    @PATCH("/api/events/{event_id}/silent")
    Observable<Response> silentEvent(@Path("event_id") String eventId, @Body SilentRequestBody body);

    @GET("/api/events/{event_id}/locations")
    Observable<List<Place>> listEventLocations(@Path("event_id") String eventId);


    /**
     * Observable version of getEventGuestsSync.
     */
    @GET("/api/events/{event_id}/guests")
    Observable<List<User>> getEventGuests(@Path("event_id") String id);

    @PATCH("/api/profile/contacts/sync")
    Observable<Response> syncContacts(@Body SyncContactsRequestBody body);

    /**
     * Blocking multipart PATCH where each of the four booleans becomes its own nested user part.
     */
    @Multipart
    @PATCH(Routes.ROUTE_MY_PROFILE)
    Response editSettings(@Part("user[setting_hide_friends]") boolean setting_hide_friends, @Part("user[setting_sound]") boolean setting_sound, @Part("user[setting_hide_search]") boolean setting_hide_search, @Part("user[setting_hide_events]") boolean setting_hide_events);

    /**
     * The search text is sent as the "q" query parameter.
     */
    @GET("/api/users/search")
    Observable<List<User>> searchUsers(@Query("q") String query);

    /**
     * Returns the raw Response, leaving decoding of the pending list to the caller.
     */
    @GET("/api/friends/pending")
    Response getPendingFriends();

    @GET(Routes.ROUTE_MY_FRIEND_GROUPS)
    Observable<List<PeopleGroup>> getFriendGroups();

    /**
     * Posts a new group and emits the created PeopleGroup.
     */
    @POST(Routes.ROUTE_MY_FRIEND_GROUPS)
    Observable<PeopleGroup> addFriendGroup(@Body NewGroupRequestBody requestBody);

    @GET("/api/friends/groups/{group_id}")
    Observable<PeopleGroup> getFriendGroup(@Path("group_id") String id);

    @DELETE("/api/friends/groups/{group_id}")
    Response deleteFriendGroup(@Path("group_id") String id);

    /**
     * Changes a group by PATCHing it with the people in the body; no response body is decoded.
     */
    @PATCH("/api/friends/groups/{group_id}")
    Observable<Void> editFriendGroup(@Path("group_id") String id, @Body AddPeopleToGroupRequest body);

    /**
     * Like and unlike share one path and differ only in POST versus DELETE.
     */
    @POST("/api/events/{event_id}/like")
    Observable<Response> likeEvent(@Path("event_id") String id);

    @DELETE("/api/events/{event_id}/like")
    Observable<Response> unlikeEvent(@Path("event_id") String id);

    /**
     * Sends the verification payload as a JSON body to /api/verification.
     */
    @PATCH("/api/verification")
    Observable<Response> verifyMobileNumber(@Body VerifyPhoneNumberRequestBody body);

}
