// Stand-in for the Facebook SDK 3 Graph request: answers from the local identity of the session's access token, with no
// network. GET me: id, name, email; GET me/friends: data[] of id, name from the system property facebook.friends
// ("id:Name,id:Name", default none); POST me/feed: a new post id, once publish_actions is granted. Anything else, or a
// session that is not open, answers an error.
package com.facebook;

import android.os.Bundle;

import com.facebook.model.GraphObject;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Request {
    private static final AtomicInteger sPostCount = new AtomicInteger();

    private final Session mSession;
    private final String mGraphPath;
    private final HttpMethod mHttpMethod;
    private final Callback mCallback;

    public interface Callback {
        void onCompleted(Response response);
    }

    /**
     * The parameters Bundle is ignored in this stub. The Facebook SDK sends those parameters with
     * the Graph request, such as a feed post's message.
     */
    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod) {
        this(session, graphPath, parameters, httpMethod, null);
    }

    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        mSession = session;
        mGraphPath = graphPath;
        mHttpMethod = httpMethod;
        mCallback = callback;
    }

    Callback getCallback() {
        return mCallback;
    }

    public RequestAsyncTask executeAsync() {
        RequestAsyncTask task = new RequestAsyncTask(this);
        task.execute();
        return task;
    }

    public Response executeAndWait() {
        if (mSession == null || !mSession.isOpened()) {
            return error("OAuthException", "An active access token must be used to query information about the current user.");
        }
        // localfb:<id>:<email>:<name>
        String[] user = mSession.getAccessToken().split(":", 4);
        String path = mGraphPath.startsWith("/") ? mGraphPath.substring(1) : mGraphPath;
        try {
            if (mHttpMethod == HttpMethod.GET && path.equals("me")) {
                return answer(new JSONObject().put("id", user[1]).put("name", user[3]).put("email", user[2]));
            } else if (mHttpMethod == HttpMethod.GET && path.equals("me/friends")) {
                return answer(new JSONObject().put("data", localFriends()));
            } else if (mHttpMethod == HttpMethod.POST && path.equals("me/feed")) {
                if (!mSession.getPermissions().contains("publish_actions")) {
                    return error("OAuthException", "(#200) The user hasn't authorized the application to perform this action");
                }
                return answer(new JSONObject().put("id", user[1] + "_" + sPostCount.incrementAndGet()));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return error("GraphMethodException", "Unsupported " + mHttpMethod + " request: " + mGraphPath);
    }

    private static JSONArray localFriends() throws JSONException {
        JSONArray friends = new JSONArray();
        for (String entry : System.getProperty("facebook.friends", "").split(",")) {
            String[] friend = entry.trim().split(":", 2);
            if (!friend[0].isEmpty()) {
                friends.put(new JSONObject().put("id", friend[0]).put("name", friend.length > 1 ? friend[1] : ""));
            }
        }
        return friends;
    }

    private static Response answer(JSONObject json) {
        return new Response(new GraphObject(json), null);
    }

    private static Response error(String type, String message) {
        return new Response(null, new FacebookRequestError(type, message));
    }
}
