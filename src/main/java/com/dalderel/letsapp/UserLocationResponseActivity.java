/*
 * Shows where one user is on a map-style fragment. onCreate sets up the toolbar and shows a
 * loading overlay. It takes the user from the "user" parcelable extra, or fetches the profile for
 * the "user_id" extra. onUserLoaded then loads the avatar and asks ApiRouter for the friends'
 * locations, with this activity as listener. onSuccess parses the reply as a User array and picks
 * the entry whose id matches the target. If that entry has a location, it replaces the fragment
 * container with a PeopleLocationsFragment. onFinish hides the overlay, and opening from a push
 * notification lowers the shared notification counter.
 */
package com.dalderel.letsapp;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.dalderel.letsapp.api.Api;
import com.dalderel.letsapp.api.ApiRouter;
import com.dalderel.letsapp.data.LoadingTaskUiParams;
import com.dalderel.letsapp.data.gson.User;
import com.dalderel.letsapp.fragments.PeopleLocationsFragment;
import com.dalderel.letsapp.net.ResponseListener;
import com.dalderel.letsapp.notifications.GcmBroadcastReceiver;
import com.dalderel.letsapp.util.ImageUtilities;
import com.dalderel.letsapp.util.Logr;
import com.dalderel.letsapp.view.Toolbar;
import com.squareup.picasso.RequestCreator;

import rx.android.observables.AndroidObservable;
import rx.functions.Action1;

public class UserLocationResponseActivity extends BaseAuthenticatedActivity implements ResponseListener {

    /**
     * Tags the friends-location request so that onSuccess can tell its reply apart from others.
     */
    public static final int REQ_GET_MEEN_FEEN = 162;

    @InjectView(R.id.toolbar)
    Toolbar mToolbar;

    @Override
    public boolean isSlidingProfileEnabled() {
        return false;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Logr.d("onNewIntent", String.valueOf(intent.hasExtra("is_push_notification")));
        // Each notification-launched intent lowers the static count of displayed notifications by
        // one. The count is clamped at zero, so a count of 0 stays 0 instead of going to -1.
        if(intent.hasExtra("is_push_notification")){
            GcmBroadcastReceiver.numberOfNotificationsDisplayed--;
            if (GcmBroadcastReceiver.numberOfNotificationsDisplayed < 0) {
                GcmBroadcastReceiver.numberOfNotificationsDisplayed = 0;
            }
            Logr.v("NotificationReceiver", "NotificationReceiver " + GcmBroadcastReceiver.numberOfNotificationsDisplayed);
        }
        super.onNewIntent(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The launch intent is passed to onNewIntent by hand, so the first opening gets the same
        // notification-count handling as intents delivered later.
        onNewIntent(getIntent());
        setContentView(R.layout.activity_meen_feen);
        // Injection must follow setContentView so the toolbar and left button exist, because
        // mToolbar is used just below.
        ButterKnife.inject(this);

        // The overlay stays visible until onFinish or the profile error handler hides it. If
        // neither "user" nor "user_id" is present, nothing hides it.
        findViewById(R.id.lyt_loading).setVisibility(View.VISIBLE);

        TextView titleTextView = (TextView) findViewById(R.id.txt_title);
        titleTextView.setText(getIntent().getStringExtra("message"));

        User user = getIntent().getParcelableExtra("user");

        mToolbar.setTitle("Where you @");
        mToolbar.getLeftButton().setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_back, 0, 0, 0);
        mToolbar.getLeftButton().setVisibility(View.VISIBLE);
        mToolbar.setTitleTextColor(getResources().getColor(R.color.palette_notifications_complement));

        // A parcelable user takes precedence over the id extra. In that case no network fetch
        // happens before the locations request.
        if (user != null) {
            onUserLoaded(user);
        } else if (getIntent().hasExtra("user_id")) {
            // The profile request is bound to the activity's lifecycle. A failure only hides the
            // overlay and shows no message.
            AndroidObservable.bindActivity(this, Api.with(this).postLogin().getUserProfile(getIntent().getLongExtra("user_id", 0))).subscribe(new Action1<User>() {
                @Override
                public void call(User user) {
                    onUserLoaded(user);
                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    findViewById(R.id.lyt_loading).setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Uses the same precedence as onCreate. It parses the parcelable user's string id into a long,
     * or else falls back to the "user_id" extra, which defaults to 0. A non-numeric id makes
     * Long.parseLong throw NumberFormatException.
     */
    private long getTargetUserId() {
        User user = getIntent().getParcelableExtra("user");

        if (user != null) {
            return Long.parseLong(user.id);
        } else {
            return getIntent().getLongExtra("user_id", 0);
        }
    }

    private void onUserLoaded(User user) {
        // RGB_565 drops the alpha channel and uses two bytes per pixel. fit scales the image to
        // the ImageView bounds, and the circular transformation crops it to a circle.
        RequestCreator picassoRequest = ImageUtilities.getPicasso(this).load(user.getAvatarPhotoUrl()).config(Bitmap.Config.RGB_565);
        picassoRequest.noFade();
        picassoRequest.fit();
        picassoRequest.transform(new ImageUtilities.CircularTransformation());
        picassoRequest.into(((ImageView) findViewById(R.id.img_person_photo)));

        // The reply comes back through this activity's onSuccess and onFinish, tagged with
        // REQ_GET_MEEN_FEEN.
        ApiRouter.getFriendsLocations(REQ_GET_MEEN_FEEN, this, this);
    }

    /**
     * The OnClick annotation ties this override to the toolbar's left button, so that button
     * closes the screen.
     */
    @Override
    @OnClick(R.id.bar_btn_left)
    public void finish() {
        super.finish();
    }

    @Override
    public void onStart(int requestCode, String requestUrl, LoadingTaskUiParams params) {

    }

    @Override
    public void onSuccess(int requestCode, String requestUrl, String rawResponse, LoadingTaskUiParams params, boolean responseFromCache) {
        switch (requestCode) {
            case REQ_GET_MEEN_FEEN:
                try {
                    Gson gson = new Gson();
                    // An IllegalStateException raised while parsing or matching is sent to
                    // Crashlytics, and the screen then shows no location.
                    User[] users = gson.fromJson(rawResponse, User[].class);

                    // The match is done on strings. For example, a target id of 42 becomes "42"
                    // and is compared with each user.id.
                    String userId = String.valueOf(getTargetUserId());

                    for (User user : users) {
                        // The first match ends the loop. If that match has no location, no
                        // fragment is added and later entries are not checked.
                        if (user.id.equals(userId)) {
                            if (user.location != null) {
                                getSupportFragmentManager()
                                        .beginTransaction()
                                        .replace(R.id.lyt_fragment, PeopleLocationsFragment.newInstance(user)).commit();
                            }
                            break;
                        }
                    }
                } catch (IllegalStateException ex) {
                    Crashlytics.logException(ex);
                }
                break;
        }
    }

    @Override
    public void onFailure(int requestCode, String requestUrl, String rawResponse, int httpStatus, LoadingTaskUiParams params, boolean responseFromCache) {

    }

    @Override
    public void onFinish(int requestCode, String requestUrl, String rawResponse, int httpStatus, LoadingTaskUiParams params, boolean responseFromCache) {
        // Hides the loading overlay that onCreate shows, whatever the request's outcome.
        findViewById(R.id.lyt_loading).setVisibility(View.GONE);
    }
}
