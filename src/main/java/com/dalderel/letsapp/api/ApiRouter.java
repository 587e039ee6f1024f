/*
 * Builds and dispatches requests to the backend REST API, one static method per endpoint, with no
 * instance state. Each method joins the shared HOST prefix with a path and fills any {{...}}
 * placeholder by literal String.replace. It may then build a JSON or multipart body, and it wraps
 * everything in an OkHttpAsyncTask tagged with the caller's requestId and listener. Registration,
 * login, token, confirmation and password calls go through HttpUtils.executePreLoginTask, and
 * deleteNotification returns its task unstarted after adding bearer headers; every other call goes
 * through HttpUtils.executePostLoginTask. JSON build errors are caught and logged, and the task is
 * still handed on.
 */
package com.dalderel.letsapp.api;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.maps.model.LatLng;
import com.dalderel.letsapp.AppConfig;
import com.dalderel.letsapp.data.Place;
import com.dalderel.letsapp.data.gson.User;
import com.dalderel.letsapp.net.HttpUtils;
import com.dalderel.letsapp.net.OkHttpAsyncTask;
import com.dalderel.letsapp.net.OkHttpRequest;
import com.dalderel.letsapp.net.ResponseListener;
import com.dalderel.letsapp.util.Logr;

import java.util.Calendar;
import java.util.List;

import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.joda.time.DateTimeZone;
import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so the class works as a route table: callers pass a requestId and a
 * ResponseListener, and each method passes both unchanged to the OkHttpAsyncTask it builds.
 */
public class ApiRouter {

    /**
     * Computed once when the class is first initialized, from AppConfig.getBackendUrl() plus
     * "/api"; every route here starts from this prefix, so a backend URL that changes after class
     * load is not picked up.
     */
    private static final String HOST = AppConfig.getBackendUrl() + "/api";

    /**
     * A bare GET with no query or body, run through the post-login helper like most routes here.
     */
    public static void getAppSettings(int requestId, ResponseListener listener, Context context) {
        OkHttpAsyncTask mAppSettings = new OkHttpAsyncTask(requestId, "GET",
                HOST + "/app/settings", listener);
        HttpUtils.executePostLoginTask(mAppSettings, context);
    }

    /**
     * Each of year, month and day is an optional filter; a null argument leaves its key out of the
     * query rather than sending an empty value. For example, year null, month 3 and day null yield
     * a Bundle holding only on[month]="3", which OkHttpRequest.getUrlEncodedParams turns into the
     * query string.
     */
    public static void getEventsList(int requestId, Integer year, Integer month, Integer day, ResponseListener listener, Context context) {
        String url = HOST + "/events";
        Bundle queryParams = new Bundle();
        if (year!=null) queryParams.putString("on[year]", String.valueOf(year));
        if (month!=null) queryParams.putString("on[month]", String.valueOf(month));
        if (day!=null) queryParams.putString("on[day]", String.valueOf(day));
        // The "?" is appended unconditionally, so with all three filters null the URL still ends
        // in "?" followed by whatever getUrlEncodedParams returns for an empty Bundle.
        url += "?" + OkHttpRequest.getUrlEncodedParams(queryParams);
        OkHttpAsyncTask mEventsListTask = new OkHttpAsyncTask(requestId, "GET", url, listener);
        HttpUtils.executePostLoginTask(mEventsListTask, context);
    }

    /**
     * The multipart body is built entirely by the caller and attached as-is, so which event fields
     * change depends only on the parts the caller added to the builder.
     */
    public static void patchUpdateEvent(int requestId, String eventId, MultipartEntityBuilder entity, ResponseListener listener, Context context){
        String url = HOST + "/events/{{event_id}}";
        // String.replace substitutes every literal occurrence of the placeholder; the id is
        // inserted without encoding, so it must already be a valid path segment, and a null
        // eventId throws NullPointerException before any task exists.
        url = url.replace("{{event_id}}", eventId);
        OkHttpAsyncTask updateEventTask = new OkHttpAsyncTask(requestId, "PATCH", url, listener);
        updateEventTask.setParams(entity);
        HttpUtils.executePostLoginTask(updateEventTask, context);
    }

    /**
     * Builds one nested body shaped as {"event":{"guests_attributes":{"0":{...},"1":{...}}}}, an
     * object keyed by stringified position rather than a JSON array, and sends it as a PATCH to
     * the event's guest-invite route.
     */
    public static void patchInviteGuests(int requestId, String eventId, List<User> people,
                                         ResponseListener listener, Context context) {
        String url = HOST + "/events/{{event_id}}/guests/invite";
        url = url.replace("{{event_id}}", eventId);
        JSONObject jsonParams = new JSONObject();
        JSONObject jsonEvent = new JSONObject();
        JSONObject jsonGuests = new JSONObject();
        try {
            int i=0;
            // The entry shape depends on the person's source: MATEEGY sends only its id, FAKEGROUP
            // sends the same id under group_id, FACEBOOK sends a name plus a one-entry
            // networks_attributes map, and CONTACT sends name and phone_number.
            for(User person: people) {
                JSONObject uPerson = new JSONObject();
                if(person.source == User.UserSource.MATEEGY) {
                    uPerson.put("id", person.id);
                } else if(person.source == User.UserSource.FAKEGROUP) {
                    uPerson.put("group_id", person.id);
                } else if(person.source == User.UserSource.FACEBOOK) {
                    uPerson.put("name", person.name);
                    JSONObject networkAttributes = new JSONObject();
                    networkAttributes.put("provider", "facebook");
                    networkAttributes.put("identifier", person.id);
                    JSONObject network = new JSONObject();
                    // networks_attributes is itself index-keyed, holding a single entry "0" with
                    // provider "facebook" and the person's id as identifier.
                    network.put("0", networkAttributes);
                    uPerson.put("networks_attributes", network);
                } else if(person.source == User.UserSource.CONTACT) {
                    uPerson.put("name", person.name);
                    uPerson.put("phone_number", person.phone_number);
                }
                // The index advances for every person, including one whose source matches none of
                // the four branches, so such a person is still sent as an empty object; two
                // invitees give keys "0" and "1".
                jsonGuests.put(String.valueOf(i), uPerson);
                i++;
            }
            jsonEvent.put("guests_attributes", jsonGuests);
            jsonParams.put("event", jsonEvent);
            // Logs the complete payload, names and phone numbers included, at verbose level.
            Logr.v("OBJECT FOR INVITING GUESTS", jsonParams.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Runs even when a put threw: the catch only prints the stack trace, so the task carries
        // whatever parts of jsonParams were filled before the failure.
        OkHttpAsyncTask inviteGuestsTask = new OkHttpAsyncTask(requestId, "PATCH", url, listener);
        inviteGuestsTask.setParams(jsonParams);
        HttpUtils.executePostLoginTask(inviteGuestsTask, context);
    }

    /*
        DELETE /api/events/:id
     */
    public static void deleteCancelEvent(int requestId, String eventId, ResponseListener listener,
                                         Context context) {
        // Same path as patchUpdateEvent but with DELETE and no body; the event id is substituted
        // the same literal way.
        String url = HOST + "/events/{{event_id}}";
        url = url.replace("{{event_id}}", eventId);
        OkHttpAsyncTask cancelEventTask = new OkHttpAsyncTask(requestId, "DELETE", url, listener);
        HttpUtils.executePostLoginTask(cancelEventTask, context);
    }

    /*
        GET /api/friends/groups/:id
     */
    public static void getFriendGroupMembers(int requestId, String groupId, ResponseListener listener,
                                             Context context) {
        // The groupId is spliced into the path unencoded, as with the other {{...}} routes.
        String url = HOST + "/friends/groups/{{group_id}}";
        url = url.replace("{{group_id}}", groupId);
        OkHttpAsyncTask getTask = new OkHttpAsyncTask(requestId, "GET", url, listener);
        HttpUtils.executePostLoginTask(getTask, context);
    }

    /*
        DELETE /api/friends/groups/:id
     */
    public static void deleteFriendGroup(int requestId, String groupId, ResponseListener listener,
                                         Context context) {
        // Shares its URL with getFriendGroupMembers and the two member-editing PATCH calls; only
        // the DELETE verb distinguishes it.
        String url = HOST + "/friends/groups/{{group_id}}";
        url = url.replace("{{group_id}}", groupId);
        OkHttpAsyncTask deleteTask = new OkHttpAsyncTask(requestId, "DELETE", url, listener);
        HttpUtils.executePostLoginTask(deleteTask, context);
    }

    /**
     * Sends the registration id as a device token nested under "device", with the platform fixed
     * to "android"; deleteUnregisterDevice uses the same path with DELETE and no body.
     */
    public static void patchRegisterDevice(int requestId,String registrationId,
                                           ResponseListener listener, Context context) {
        String fullUrl = HOST + "/profile/device";
        OkHttpAsyncTask patchTask = new OkHttpAsyncTask(requestId, "PATCH", fullUrl, listener);
        JSONObject user = new JSONObject();
        JSONObject device = new JSONObject();
        try {
            device.put("platform", "android");
            // A null registrationId makes JSONObject.put drop the key, so the body then carries
            // only the platform.
            device.put("token", registrationId);
            user.put("device", device);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        patchTask.setParams(user);
        HttpUtils.executePostLoginTask(patchTask, context);
    }

    /*
      DELETE /api/profile/device
     */
    public static void deleteUnregisterDevice(int requestId,
                                           ResponseListener listener, Context context) {
        String fullUrl = HOST + "/profile/device";
        OkHttpAsyncTask deleteTask = new OkHttpAsyncTask(requestId, "DELETE", fullUrl, listener);
        HttpUtils.executePostLoginTask(deleteTask, context);
    }

    /**
     * Adds members with the same index-keyed layout as patchInviteGuests, but nested as
     * {"group":{"members_attributes":{...}}}. Only MATEEGY and FACEBOOK sources get fields; any
     * other source, CONTACT and FAKEGROUP included, is sent as an empty object under its index.
     */
    public static void patchEditFriendGroupMembers(int requestId, String groupId,
                                                   List<User> people,
                                                   ResponseListener listener, Context context) {
        String url = HOST + "/friends/groups/{{group_id}}";
        url = url.replace("{{group_id}}", groupId);
        JSONObject jsonParams = new JSONObject();
        JSONObject jsonGroup = new JSONObject();
        JSONObject jsonMembers = new JSONObject();
        try {
            int i=0;
            for(User person: people) {
                JSONObject uPerson = new JSONObject();
                if(person.source == User.UserSource.MATEEGY) {
                    uPerson.put("id", person.id);
                } else if(person.source == User.UserSource.FACEBOOK) {
                    uPerson.put("name", person.name);
                    JSONObject networkAttributes = new JSONObject();
                    networkAttributes.put("provider", "facebook");
                    networkAttributes.put("identifier", person.id);
                    JSONObject network = new JSONObject();
                    network.put("0", networkAttributes);
                    uPerson.put("networks_attributes", network);
                }
                jsonMembers.put(String.valueOf(i), uPerson);
                i++;
            }
            jsonGroup.put("members_attributes", jsonMembers);
            jsonParams.put("group", jsonGroup);
        } catch (JSONException e) {
            Logr.e("com.dalderel.letsapp", e.getMessage(), e);
        }
        OkHttpAsyncTask editGroupTask = new OkHttpAsyncTask(requestId, "PATCH", url, listener);
        editGroupTask.setParams(jsonParams);
        HttpUtils.executePostLoginTask(editGroupTask, context);
    }

    /**
     * Removes members by sending each person's id with "_destroy": true under the same
     * group/members_attributes layout used for adding. The person's source is not checked, so
     * every entry is id-only: two people give {"0":{"id":..,"_destroy":true},"1":{...}}.
     */
    public static void patchRemoveFriendGroupMembers(int requestId, String groupId,
                                                   List<User> people,
                                                   ResponseListener listener, Context context) {
        String url = HOST + "/friends/groups/{{group_id}}";
        url = url.replace("{{group_id}}", groupId);
        JSONObject jsonParams = new JSONObject();
        JSONObject jsonGroup = new JSONObject();
        JSONObject jsonMembers = new JSONObject();
        try {
            int i=0;
            for(User person: people) {
                JSONObject uPerson = new JSONObject();
                uPerson.put("id", person.id);
                uPerson.put("_destroy", true);
                jsonMembers.put(String.valueOf(i), uPerson);
                i++;
            }
            jsonGroup.put("members_attributes", jsonMembers);
            jsonParams.put("group", jsonGroup);
        } catch (JSONException e) {
            Logr.e("com.dalderel.letsapp", e.getMessage(), e);
        }
        OkHttpAsyncTask editGroupTask = new OkHttpAsyncTask(requestId, "PATCH", url, listener);
        editGroupTask.setParams(jsonParams);
        HttpUtils.executePostLoginTask(editGroupTask, context);
    }

    /*
      POST /api/friends
     */
    public static void postSendFriendRequest(int requestId, String userId, ResponseListener listener, Context context) {
        // The body is the flat object {"friend_id":userId}; a null userId leaves it empty because
        // put drops null values.
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("friend_id", userId);
        } catch (JSONException e) {
            Logr.e("com.dalderel.letsapp", e.getMessage(), e);
        }
        OkHttpAsyncTask addFriendTask = new OkHttpAsyncTask(requestId, "POST", HOST + "/friends", listener);
        addFriendTask.setParams(jsonParams);
        HttpUtils.executePostLoginTask(addFriendTask, context);
    }

    /*
      DELETE api/friends/{{friend_id}}
     */
    public static void deleteFriend(int requestId, String friendId,
                                    ResponseListener listener, Context context) {
        // deleteFriend and patchAcceptFriend build the identical URL and differ only in the HTTP
        // verb.
        String url = HOST + "/friends/{{friend_id}}";
        url = url.replace("{{friend_id}}", friendId);
        OkHttpAsyncTask deleteFriendTask = new OkHttpAsyncTask(requestId, "DELETE", url, listener);
        HttpUtils.executePostLoginTask(deleteFriendTask, context);
    }

    /*
      PATCH api/friends/{{friend_id}}
     */
    public static void patchAcceptFriend(int requestId, String friendId,
                                         ResponseListener listener, Context context) {
        String url = HOST + "/friends/{{friend_id}}";
        url = url.replace("{{friend_id}}", friendId);
        // No setParams call is made, so this PATCH has no params of its own.
        OkHttpAsyncTask acceptFriendTask = new OkHttpAsyncTask(requestId, "PATCH", url, listener);
        HttpUtils.executePostLoginTask(acceptFriendTask, context);
    }

    /*
        GET /api/profile
     */
    public static void getMyProfile(int requestId, ResponseListener listener, Context context) {
        // Needs no id: the profile path has no placeholder, unlike getUserProfile, which targets
        // another user by id.
        OkHttpAsyncTask mMyProfileAsyncTask = new OkHttpAsyncTask(requestId, "GET",
                HOST + "/profile", listener);
        HttpUtils.executePostLoginTask(mMyProfileAsyncTask, context);
    }

    /*
        GET /api/users/:id
     */
    public static void getUserProfile(int requestId, String userId, ResponseListener listener, Context context) {
        String url = HOST + "/users/{{user_id}}";
        url = url.replace("{{user_id}}", userId);
        OkHttpAsyncTask userProfileTask = new OkHttpAsyncTask(requestId, "GET", url, listener);
        HttpUtils.executePostLoginTask(userProfileTask, context);
    }

    /*
        PATCH /api/profile
     */
    public static void patchUpdateMyProfile(int requestId, MultipartEntityBuilder entity,
                                            ResponseListener listener, Context context) {
        // Like patchUpdateEvent, the multipart builder comes from the caller and is attached
        // unchanged.
        OkHttpAsyncTask mUpdateProfileTask = new OkHttpAsyncTask(requestId, "PATCH",
                HOST + "/profile", listener);
        mUpdateProfileTask.setParams(entity);
        HttpUtils.executePostLoginTask(mUpdateProfileTask, context);
    }

    /**
     * POSTs {"network":{provider, identifier, token, secret}}; userId is sent under the key
     * identifier, the same key patchInviteGuests uses for a Facebook id.
     */
    public static void postAddUserNetwork(int requestId, String provider,
                       String userId, String token, String secret,
                       ResponseListener listener, Context context) {
        JSONObject params = new JSONObject();
        JSONObject requestParams = new JSONObject();
        try {
            params.put("provider", provider);
            params.put("identifier", userId);
            params.put("token", token);
            params.put("secret", secret);
            requestParams.put("network", params);
        } catch (JSONException e) {
            Logr.e("com.dalderel.letsapp", e.getMessage(), e);
        }
        OkHttpAsyncTask postTask = new OkHttpAsyncTask(requestId, "POST",
                HOST + "/profile/networks", listener);
        postTask.setParams(requestParams);
        HttpUtils.executePostLoginTask(postTask, context);
    }

    /*
        DELETE /api/profile/networks/:provider
     */
    public static void deleteUserNetwork(int requestId, String provider, ResponseListener listener, Context context) {
        // The provider string fills the path segment directly and unencoded, in place of a numeric
        // id.
        String url = HOST + "/profile/networks/{{provider}}";
        url = url.replace("{{provider}}", provider);
        OkHttpAsyncTask deleteUserNetworkTask = new OkHttpAsyncTask(requestId, "DELETE", url, listener);
        HttpUtils.executePostLoginTask(deleteUserNetworkTask, context);
    }

    /*
        DELETE /api/notifications/:id
     */
    public static OkHttpAsyncTask deleteNotification(int requestId, String notificationId,
                                                     ResponseListener listener,
                                                     Context context) {
        // Unlike the other routes, this one does not execute the task; it only builds it.
        String url = HOST + "/notifications/{{notification_id}}";
        url = url.replace("{{notification_id}}", notificationId);
        OkHttpAsyncTask deleteNotificationTask = new OkHttpAsyncTask(requestId, "DELETE", url, listener);
        // Adds the default API headers in bearer mode here instead of going through
        // executePostLoginTask, so the caller receives the task ready to run and is responsible
        // for starting it.
        HttpUtils.addDefaultApiHeaders(context, deleteNotificationTask, HttpUtils.AUTH_MODE_BEARER);
        return deleteNotificationTask;
    }

    /*
       GET /api/friends/locations
    */
    public static void getFriendsLocations(int requestId,
                                 ResponseListener listener, Context context) {
        // Takes no query or body; the path alone selects what is fetched.
        OkHttpAsyncTask getFriendsLocationsTask = new OkHttpAsyncTask(requestId, "GET",
                HOST + "/friends/locations", listener);
        HttpUtils.executePostLoginTask(getFriendsLocationsTask, context);
    }

    /*
        GET /api/locations
     */
    public static void getSavedLocations(int requestId,
                                         ResponseListener listener, Context context) {
        // A bare GET on the /locations collection that postAddCustomLocation,
        // patchUpdateSavedLocation and deleteSavedLocation also work on.
        OkHttpAsyncTask getSavedLocationsTask = new OkHttpAsyncTask(requestId, "GET",
                HOST + "/locations", listener);
        HttpUtils.executePostLoginTask(getSavedLocationsTask, context);
    }

    /*
        POST /api/locations
     */
    public static void postAddCustomLocation(int requestId,
                                   String name, String address, LatLng location,
                                   ResponseListener listener, Context context) {
        // The body is flat, not nested under a wrapper key. With a null LatLng only name and
        // address are sent, and a null name or address drops that key, since put removes null
        // values.
        JSONObject params = new JSONObject();
        try {
            params.put("name", name);
            params.put("address", address);
            if(location != null) {
                // put(String, double) throws JSONException for NaN or infinite coordinates;
                // longitude is put first, so a NaN latitude still leaves longitude in the body,
                // while a NaN longitude leaves both out.
                params.put("longitude", location.longitude);
                params.put("latitude", location.latitude);
            }
        } catch (JSONException e) {
            Logr.e("com.dalderel.letsapp", e.getMessage(), e);
        }
        OkHttpAsyncTask mNewLocationTask = new OkHttpAsyncTask(requestId, "POST",
                HOST + "/locations", listener);
        mNewLocationTask.setParams(params);
        HttpUtils.executePostLoginTask(mNewLocationTask, context);
    }


    /*
        PATCH /api/locations/:id
    */
    public static void patchUpdateSavedLocation(int requestId, String locationId,
                                              String name, String address, LatLng location,
                                              ResponseListener listener, Context context) {
        // Builds the same flat body as postAddCustomLocation and differs only in using PATCH and
        // carrying the id in the path.
        JSONObject params = new JSONObject();
        try {
            params.put("name", name);
            params.put("address", address);
            if(location != null) {
                params.put("longitude", location.longitude);
                params.put("latitude", location.latitude);
            }
        } catch (JSONException e) {
            Logr.e("com.dalderel.letsapp", e.getMessage(), e);
        }
        String url = HOST + "/locations/{{location_id}}";
        url = url.replace("{{location_id}}", locationId);
        OkHttpAsyncTask updateLocationTask = new OkHttpAsyncTask(requestId, "PATCH", url, listener);
        updateLocationTask.setParams(params);
        HttpUtils.executePostLoginTask(updateLocationTask, context);
    }


    /*
        DELETE /api/locations/:id
    */
    public static void deleteSavedLocation(int requestId, String locationId,
                                         ResponseListener listener, Context context) {
        // Same path as patchUpdateSavedLocation, with DELETE and no body.
        String url = HOST + "/locations/{{location_id}}";
        url = url.replace("{{location_id}}", locationId);
        OkHttpAsyncTask deleteLocationTask = new OkHttpAsyncTask(requestId, "DELETE", url, listener);
        HttpUtils.executePostLoginTask(deleteLocationTask, context);
    }

    /*
        POST /api/users
     */
    public static void postRegisterUser(int requestId, String name, String email, String password,
                                        String passwordConfirmation,
                                        ResponseListener listener, Context context) {
        // Registration sends {"user":{name, email, password, password_confirmation}}; the two
        // passwords are passed through with no check here that they match.
        JSONObject user = new JSONObject();
        JSONObject params = new JSONObject();
        try {
            user.put("name", name);
            user.put("email", email);
            user.put("password", password);
            user.put("password_confirmation", passwordConfirmation);
            params.put("user", user);
        } catch (JSONException e) {
            Logr.e("com.dalderel.letsapp", e.getMessage(), e);
        }
        OkHttpAsyncTask mRegisterUserTask = new OkHttpAsyncTask(requestId, "POST", HOST + "/users", listener);
        // This is the only route here that adds its own header, Cache-Control: no-cache, before
        // execution.
        mRegisterUserTask.addHeader("Cache-Control", "no-cache");
        mRegisterUserTask.setParams(params);
        // Uses the pre-login helper, like the five routes that POST to /oauth/token, /confirmation
        // and /password.
        HttpUtils.executePreLoginTask(mRegisterUserTask, context);
    }

    /*
        POST /api/oauth/token
    */
    public static void postRefreshToken(int requestId, String refreshToken, ResponseListener listener, Context context) {
        // Shares /oauth/token with postLogin and postSocialLogin; grant_type "refresh_token" sets
        // this body apart, and it carries no email, password or network.
        JSONObject params = new JSONObject();
        try {
            params.put("grant_type", "refresh_token");
            params.put("refresh_token", refreshToken);
        } catch (JSONException e) {
            Logr.e("com.dalderel.letsapp", e.getMessage(), e);
        }
        OkHttpAsyncTask mRefreshTokenTask = new OkHttpAsyncTask(requestId, "POST", HOST + "/oauth/token", listener);
        mRefreshTokenTask.setParams(params);
        HttpUtils.executePreLoginTask(mRefreshTokenTask, context);
    }

    /*
        POST /api/confirmation
     */
    public static void postResendVerificationEmail(int requestId, String email,
                                                   ResponseListener listener, Context context) {
        // postResendVerificationEmail and postResetPassword send the identical body
        // {"user":{"email":...}} and differ only in path.
        JSONObject user = new JSONObject();
        JSONObject params = new JSONObject();
        try {
            user.put("email", email);
            params.put("user", user);
        } catch (JSONException e) {
            Logr.e("com.dalderel.letsapp", e.getMessage(), e);
        }
        OkHttpAsyncTask mResendVerificationTask = new OkHttpAsyncTask(requestId, "POST", HOST + "/confirmation", listener);
        mResendVerificationTask.setParams(params);
        HttpUtils.executePreLoginTask(mResendVerificationTask, context);
    }

    /*
        POST /api/password
     */
    public static void postResetPassword(int requestId, String email,
                                                   ResponseListener listener, Context context) {
        JSONObject user = new JSONObject();
        JSONObject params = new JSONObject();
        try {
            user.put("email", email);
            params.put("user", user);
        } catch (JSONException e) {
            Logr.e("com.dalderel.letsapp", e.getMessage(), e);
        }
        OkHttpAsyncTask mResetPasswordTask = new OkHttpAsyncTask(requestId, "POST", HOST + "/password", listener);
        mResetPasswordTask.setParams(params);
        HttpUtils.executePreLoginTask(mResetPasswordTask, context);
    }

    /*
        POST /api/oauth/token
     */
    public static void postLogin(int requestId, String email, String password,
                                       ResponseListener listener, Context context) {
        // A flat body with grant_type "password", email and password, unlike registration, which
        // nests its fields under "user".
        JSONObject params = new JSONObject();
        try {
            params.put("grant_type", "password");
            params.put("email", email);
            params.put("password", password);
        } catch (JSONException e) {
            Logr.e("com.dalderel.letsapp", e.getMessage(), e);
        }
        OkHttpAsyncTask mLoginTask = new OkHttpAsyncTask(requestId, "POST", HOST + "/oauth/token", listener);
        mLoginTask.setParams(params);
        HttpUtils.executePreLoginTask(mLoginTask, context);
    }

    /**
     * Also uses grant_type "password", but replaces email and password with a nested network
     * object holding only provider and token, giving
     * {"grant_type":"password","network":{"provider":..,"token":..}}.
     */
    public static void postSocialLogin(int requestId, String provider,
                       String userId, String token, String secret,
                       ResponseListener listener, Context context) {
        JSONObject params = new JSONObject();
        JSONObject requestParams = new JSONObject();
        try {
            requestParams.put("grant_type", "password");
            params.put("provider", provider);
            params.put("token", token);
            requestParams.put("network", params);
        } catch (JSONException e) {
            Logr.e("com.dalderel.letsapp", e.getMessage(), e);
        }
        OkHttpAsyncTask postTask = new OkHttpAsyncTask(requestId, "POST",
                HOST + "/oauth/token", listener);
        // Logs only the provider name at debug level; the token is not logged.
        Logr.d("LOGIN", provider);
        postTask.setParams(requestParams);
        HttpUtils.executePreLoginTask(postTask, context);
    }

    /*
          GET /api/events/:id/locations
     */
    public static void getEventLocationSuggestions(int requestId, String eventId,
                                           ResponseListener listener, Context context) {

        // Lists one event's location suggestions; postAddEventLocationSuggestion and
        // postVoteEventLocationSuggestion address the same collection.
        String url = HOST + "/events/{{event_id}}/locations";
        url = url.replace("{{event_id}}", eventId);
        OkHttpAsyncTask getEventLocationSuggestionsTask = new OkHttpAsyncTask(requestId, "GET", url, listener);
        HttpUtils.executePostLoginTask(getEventLocationSuggestionsTask, context);
    }

    /**
     * Fills two placeholders in one chained replace; {{location_id}} takes the suggestion id, as
     * in the vote route.
     */
    public static void getEventLocationSuggestionVoters(int requestId, String eventId,
                                    String suggestionId, ResponseListener listener, Context context) {
        String url = HOST + "/events/{{event_id}}/locations/{{location_id}}/voters";
        // The two placeholders don't overlap, so the order of the replace calls doesn't matter,
        // but a null suggestionId throws NullPointerException on the second call.
        url = url.replace("{{event_id}}", eventId).replace("{{location_id}}", suggestionId);
        OkHttpAsyncTask getEventLocationSuggestionVotersTask = new OkHttpAsyncTask(requestId, "GET", url, listener);
        HttpUtils.executePostLoginTask(getEventLocationSuggestionVotersTask, context);
    }


    /*
        POST /api/events/:id/locations
     */
    public static void postAddEventLocationSuggestion(int requestId, String eventId, Place suggestion,
                                                      ResponseListener listener, Context context) {
        // Sends {"event_location":{"location_attributes":{...}}}, with the inner object chosen by
        // whether the Place already has an id.
        String url = HOST + "/events/{{event_id}}/locations";
        url = url.replace("{{event_id}}", eventId);
        OkHttpAsyncTask addEventLocationSuggestionTask = new OkHttpAsyncTask(requestId, "POST", url, listener);
        try {
            JSONObject requestBody = new JSONObject();
            JSONObject eventLocation = new JSONObject();
            JSONObject location = new JSONObject();
            // A place with an id is referenced by that id alone; otherwise name, address,
            // coordinates and foursquare_id are sent, and any of these that is null is dropped
            // from the body by put.
            if(suggestion.id != null) {
                location.put("id", suggestion.id);
            } else {
                location.put("name", suggestion.name);
                location.put("address", suggestion.address);
                location.put("longitude", suggestion.longitude);
                location.put("latitude", suggestion.latitude);
                location.put("foursquare_id", suggestion.foursquare_id);
            }
            eventLocation.put("location_attributes", location);
            requestBody.put("event_location", eventLocation);
            // setParams is inside the try, so if any put throws, the task is executed with no
            // params set rather than a partial body.
            addEventLocationSuggestionTask.setParams(requestBody);
        } catch (JSONException e) {
            Logr.e("com.dalderel.letsapp", e.getMessage(), e);
        }
        HttpUtils.executePostLoginTask(addEventLocationSuggestionTask, context);
    }

    /*
          POST /api/events/:id/locations/:id/vote
     */
    public static void postVoteEventLocationSuggestion(int requestId, String eventId, String suggestionId,
                                              ResponseListener listener, Context context) {
        // POST with no body; the event id and suggestion id in the path identify what is voted on.
        String url = HOST + "/events/{{event_id}}/locations/{{location_id}}/vote";
        url = url.replace("{{event_id}}", eventId).replace("{{location_id}}", suggestionId);
        OkHttpAsyncTask voteEventLocationSuggestionTask = new OkHttpAsyncTask(requestId, "POST", url, listener);
        HttpUtils.executePostLoginTask(voteEventLocationSuggestionTask, context);
    }

    /*
      GET /api/events/:id/timings
      */
    public static void getEventTimeSuggestions(int requestId, String eventId,
                                                   ResponseListener listener, Context context) {

        // Mirrors getEventLocationSuggestions for the timings collection.
        String url = HOST + "/events/{{event_id}}/timings";
        url = url.replace("{{event_id}}", eventId);
        OkHttpAsyncTask getEventTimeSuggestionsTask = new OkHttpAsyncTask(requestId, "GET", url, listener);
        HttpUtils.executePostLoginTask(getEventTimeSuggestionsTask, context);
    }

    /**
     * Same two-placeholder pattern as the location voters route, with {{timing_id}} filled from
     * suggestionId.
     */
    public static void getEventTimeSuggestionVoters(int requestId, String eventId,
                                                        String suggestionId, ResponseListener listener, Context context) {
        String url = HOST + "/events/{{event_id}}/timings/{{timing_id}}/voters";
        url = url.replace("{{event_id}}", eventId).replace("{{timing_id}}", suggestionId);
        OkHttpAsyncTask getEventTimeSuggestionVotersTask = new OkHttpAsyncTask(requestId, "GET", url, listener);
        HttpUtils.executePostLoginTask(getEventTimeSuggestionVotersTask, context);
    }


    /*
        POST /api/events/:id/timings
     */
    public static void postAddEventTimeSuggestion(int requestId, String eventId, Calendar suggestion,
                                                      ResponseListener listener, Context context) {
        // Sends {"event_timing":{"starts_at":...}} with one ISO-8601 timestamp; as with location
        // suggestions, setParams runs only if the put succeeds.
        String url = HOST + "/events/{{event_id}}/timings";
        url = url.replace("{{event_id}}", eventId);
        OkHttpAsyncTask addEventTimeSuggestionTask = new OkHttpAsyncTask(requestId, "POST", url, listener);
        try {
            JSONObject requestBody = new JSONObject();
            JSONObject eventTiming = new JSONObject();
            // Formats the Calendar's instant with Joda's dateTimeNoMillis in the Calendar's own
            // time zone, so the offset is kept and milliseconds are dropped: a Calendar at
            // 18:30:45.900 in a zone two hours ahead of UTC prints its local date, then
            // T18:30:45+02:00.
            eventTiming.put("starts_at",
                    ISODateTimeFormat.dateTimeNoMillis().withZone(DateTimeZone.forTimeZone(suggestion.getTimeZone()))
                            .print(suggestion.getTimeInMillis()));
            requestBody.put("event_timing", eventTiming);
            addEventTimeSuggestionTask.setParams(requestBody);
        } catch (JSONException e) {
            Logr.e("com.dalderel.letsapp", e.getMessage(), e);
        }
        HttpUtils.executePostLoginTask(addEventTimeSuggestionTask, context);
    }

    /*
          POST /api/events/:id/timings/:id/vote
     */
    public static void postVoteEventTimeSuggestion(int requestId, String eventId, String suggestionId,
                                                       ResponseListener listener, Context context) {
        // Counterpart of postVoteEventLocationSuggestion for timings: POST, no body, both ids in
        // the path.
        String url = HOST + "/events/{{event_id}}/timings/{{timing_id}}/vote";
        url = url.replace("{{event_id}}", eventId).replace("{{timing_id}}", suggestionId);
        OkHttpAsyncTask voteEventTimeSuggestionTask = new OkHttpAsyncTask(requestId, "POST", url, listener);
        HttpUtils.executePostLoginTask(voteEventTimeSuggestionTask, context);
    }


}
