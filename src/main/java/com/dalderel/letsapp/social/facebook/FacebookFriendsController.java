/*
 * Loads the signed-in user's Facebook friends as User objects using a given Session.
 * GetFacebookFriends is an inner class, so it is created through a controller instance and builds
 * its /me/friends request from that controller's session when constructed; loadDataFromNetwork
 * then runs it synchronously and parses the reply.
 */
package com.dalderel.letsapp.social.facebook;

import android.os.Bundle;

import com.crashlytics.android.Crashlytics;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphObject;
import com.dalderel.letsapp.data.gson.User;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FacebookFriendsController {
    private Session mFacebookSession;

    public FacebookFriendsController(Session facebookSession) {
        this.mFacebookSession = facebookSession;
    }

    public class GetFacebookFriends {

        private Request mFacebookRequest;

        public GetFacebookFriends() {

            Bundle params = new Bundle();
            params.putString("fields", "id,name");
            mFacebookRequest = new Request(mFacebookSession, "/me/friends", params, HttpMethod.GET);
        }


        public User[] loadDataFromNetwork() throws Exception {


            // executeAndWait blocks the calling thread, so this belongs off the UI thread.
            Response response = mFacebookRequest.executeAndWait();
            LinkedList<User> people = new LinkedList<User>();


            GraphObject graphObject = response.getGraphObject();


            User[] users = null;
            try {
                JSONArray jsonUsers = graphObject.getInnerJSONObject().getJSONArray("data");

                // Each entry in data becomes a User with only id and name read; every one is
                // marked as having the app installed and gets an avatar URL derived from its id.
                for (int i = 0; i < jsonUsers.length(); i++) {
                    JSONObject jsonUser = jsonUsers.getJSONObject(i);
                    User person = new User();
                    person.source = User.UserSource.FACEBOOK;
                    person.name = jsonUser.optString("name");
                    person.id = jsonUser.optString("id");
                    person.avatar = new User.AvatarPhoto();
                    person.avatar.url = "http://graph.facebook.com/" + person.id + "/picture?type=normal&width=100&height=100";
                    person.app_installed = true;


                    people.add(person);
                }

                // An empty data array yields an empty array, not null.
                users = people.toArray(new User[0]);


            } catch (Exception ex) {

                ex.printStackTrace();

                // Any failure, including a reply without a graph object or data array, returns
                // null; the Facebook error type and message are logged when the response has one.
                if ((response != null) && (response.getError() != null)) {
                    Crashlytics.log("Facebook Error " + response.getError().getErrorType() + "when loading friends: " + response.getError().getErrorMessage());
                }

                Crashlytics.logException(ex);
                ex.printStackTrace();

            }

            return users;
        }


    }
}
