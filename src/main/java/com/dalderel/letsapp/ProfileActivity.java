/*
 * Shows a user's profile and lets the viewer change their friendship with that user. onCreate
 * requests the profile for the id passed in the intent; onSuccess parses the reply into mPerson,
 * and onPersonLoaded fills in the avatar, blurred cover, name, email, counts and a friendship
 * button whose look depends on mPerson.context.relation. Sending, accepting and removing a
 * friendship (removal only after a confirmation screen) all share one request code, and each
 * success reloads the profile so the screen reflects the new relation. A loading overlay is shown
 * before each request and hidden in onFinish.
 */
package com.dalderel.letsapp;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.crashlytics.android.Crashlytics;
import com.dalderel.letsapp.api.ApiRouter;
import com.dalderel.letsapp.data.LoadingTaskUiParams;
import com.dalderel.letsapp.data.gson.GsonHelper;
import com.dalderel.letsapp.data.gson.User;
import com.dalderel.letsapp.net.ResponseListener;
import com.dalderel.letsapp.notifications.GcmBroadcastReceiver;
import com.dalderel.letsapp.util.BlurTransform;
import com.dalderel.letsapp.util.ImageUtilities;
import com.dalderel.letsapp.util.Logr;
import com.dalderel.letsapp.util.ui.PhotoPickerHelper;
import com.dalderel.letsapp.view.Toolbar;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

public class ProfileActivity extends BaseAuthenticatedActivity implements View.OnClickListener, ResponseListener {

    /**
     * Request codes tell responses and activity results apart. REQ_EDIT_FRIENDSHIP is shared by
     * send, accept and delete because all three are handled the same way, by reloading the
     * profile.
     */
    static final int REQ_GET_PROFILE = 10;
    static final int REQ_EDIT_FRIENDSHIP = 42; // Send request | accept friend | remove friend
    static final int REQ_PICK_PHOTO_FROM_PHONE = 26;
    static final int REQ_REMOVE_FRIEND = 160;

    @InjectView(R.id.txt_display_name)
    TextView displayNameTextView;
    @InjectView(R.id.txt_email)
    TextView emailTextView;

    @InjectView(R.id.txt_friends_count)
    TextView friendsCountTextView;
    @InjectView(R.id.txt_events_count)
    TextView eventsCountTextView;
    @InjectView(R.id.btn_friendship)
    Button friendshipButton;
    @InjectView(R.id.img_profile_photo)
    ImageView profileImageView;

    @InjectView(R.id.toolbar)
    Toolbar mToolbar;

    /**
     * Set from each parsed profile response and replaced on every reload; onClick and
     * onPersonLoaded read its relation, email and counts.
     */
    private User mPerson;
    /**
     * Starts as the intent's user_id extra and is replaced by the id in the parsed profile, so
     * friendship calls and the friends and events screens use the id the server returned.
     */
    private String mUserId;

    @Override
    public boolean isSlidingProfileEnabled() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called before the layout is set, so a launch that comes from a push notification also
        // lowers the displayed-notification counter, not only a re-delivered intent.
        onNewIntent(getIntent());
        setContentView(R.layout.activity_profile);
        findViewById(R.id.lyt_loading).setVisibility(View.VISIBLE);
        mUserId = getIntent().getStringExtra("user_id");
        // With the facebook extra set, the id is sent with a source=facebook query suffix; the id
        // in the reply then replaces mUserId.
        if (!getIntent().getBooleanExtra("facebook", false)) {
            ApiRouter.getUserProfile(REQ_GET_PROFILE, mUserId, this, this);
        } else {
            ApiRouter.getUserProfile(REQ_GET_PROFILE, mUserId + "?source=facebook", this, this);
        }

        // Binding has to come after setContentView, because the views are looked up in the
        // inflated layout.
        ButterKnife.inject(this);
        mToolbar.setBackgroundColor(getResources().getColor(R.color.palette_events));
        mToolbar.setTitleTextColor(getResources().getColor(R.color.palette_events_complement));
        mToolbar.setTitle("");
        mToolbar.getLeftButton().setVisibility(View.VISIBLE);
        // The left toolbar button shows a menu icon; its clicks reach toggleDrawer through the
        // OnClick binding.
        mToolbar.getLeftButton().setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_menu, 0, 0, 0);
    }

    @OnClick(R.id.view_friends)
    void showFriends() {
        Intent friendsListIntent = new Intent(this, FriendsListActivity.class);
        friendsListIntent.putExtra("user_id", mUserId);
        startActivity(friendsListIntent);
    }

    @OnClick(R.id.view_events)
    void showEvents() {
        Intent userFeedIntent = new Intent(this, UserFeedActivity.class);
        userFeedIntent.putExtra("user_id", mUserId);
        startActivity(userFeedIntent);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Logr.d("onNewIntent", String.valueOf(intent.hasExtra("is_push_notification")));
        if (intent.hasExtra("is_push_notification")) {
            // Each notification launch lowers the shared counter by one, and the counter is held
            // at zero so repeated launches cannot push it negative.
            GcmBroadcastReceiver.numberOfNotificationsDisplayed--;
            if (GcmBroadcastReceiver.numberOfNotificationsDisplayed < 0) {
                GcmBroadcastReceiver.numberOfNotificationsDisplayed = 0;
            }
            Logr.v("NotificationReceiver", "NotificationReceiver " + GcmBroadcastReceiver.numberOfNotificationsDisplayed);
        }
        super.onNewIntent(intent);
    }

    @Override
    @OnClick(R.id.bar_btn_left)
    public void toggleDrawer() {
        super.toggleDrawer();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.img_profile_photo:
                // Allow user to change his profile picture
                startActivityForResult(PhotoPickerHelper.getPhotoPickerIntent(this), REQ_PICK_PHOTO_FROM_PHONE);
                break;
            case R.id.txt_email:
                // Allow user to send an email to this person
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setType("text/plain");
                intent.setData(Uri.parse("mailto:" + mPerson.email));
                startActivity(Intent.createChooser(intent, "Compose Email"));
                break;
            case R.id.btn_friendship:
                // The relation string picks the action: friend asks for confirmation, not_friend
                // sends a request and response_pending accepts one. Any other value,
                // request_pending included, does nothing here.
                if ("friend".equalsIgnoreCase(mPerson.context.relation)) {
                    // Remove (or ignore)
                    Intent removeFriendConfirmation = new Intent(getApplicationContext(), ConfirmationDialogActivity.class);
                    removeFriendConfirmation.putExtra("text", "Are you sure you want to remove " + mPerson.name + "?");
                    removeFriendConfirmation.putExtra("negative", "Remove");
                    removeFriendConfirmation.putExtra("neutral", "Keep");
                    removeFriendConfirmation.putExtra("photo_uri", mPerson.getAvatarPhotoUrl());
                    removeFriendConfirmation.putExtra("id", mUserId);
                    // Removal waits for the confirmation screen; a RESULT_OK from it makes
                    // onActivityResult call deleteFriend.
                    startActivityForResult(removeFriendConfirmation, REQ_REMOVE_FRIEND);
                } else if ("not_friend".equalsIgnoreCase(mPerson.context.relation)) {
                    // Send request
                    findViewById(R.id.lyt_loading).setVisibility(View.VISIBLE);
                    ApiRouter.postSendFriendRequest(REQ_EDIT_FRIENDSHIP, mUserId, this, this);
                } else if ("response_pending".equalsIgnoreCase(mPerson.context.relation)) {
                    // Accept friend request
                    findViewById(R.id.lyt_loading).setVisibility(View.VISIBLE);
                    ApiRouter.patchAcceptFriend(REQ_EDIT_FRIENDSHIP, mUserId, this, this);
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results are ignored for every request code.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQ_PICK_PHOTO_FROM_PHONE:
                    // The picked photo is only shown in the image view; nothing here sends it to
                    // the server.
                    ImageUtilities.displayImage(this, data.getData(), (ImageView) findViewById(R.id.img_profile_photo), true, false);
                    break;
                case REQ_REMOVE_FRIEND:
                    // Delete friend
                    findViewById(R.id.lyt_loading).setVisibility(View.VISIBLE);
                    ApiRouter.deleteFriend(REQ_EDIT_FRIENDSHIP, mUserId, this, this);
                    break;
            }
        }
    }

    @Override
    public void onStart(int id, String url, LoadingTaskUiParams properties) {

    }

    @Override
    public void onFinish(int id, String url, String response, int statusCode, LoadingTaskUiParams properties, boolean fromCache) {
        // Runs for every request, so the overlay is hidden whether the call succeeded or failed.
        findViewById(R.id.lyt_loading).setVisibility(View.GONE);
    }

    @Override
    public void onFailure(int id, String url, String response, int statusCode, LoadingTaskUiParams properties, boolean fromCache) {
        // A failed friendship change keeps the screen open with its current state; a failure on
        // any other request, such as the profile load, closes the activity.
        if (id == REQ_EDIT_FRIENDSHIP) {
            Toast.makeText(this, "Couldn't update this friendship at the moment.", Toast.LENGTH_SHORT).show();
            return;
        }
        Toast.makeText(this, "Couldn't load this profile at the moment.", Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    public void onSuccess(int id, String url, String response, LoadingTaskUiParams properties, boolean fromCache) {
        if (id == REQ_GET_PROFILE) {
            mPerson = GsonHelper.getGson().fromJson(response, User.class);
            mUserId = mPerson.id;
            onPersonLoaded();
        } else if (id == REQ_EDIT_FRIENDSHIP) {
            // The overlay is shown again and the profile fetched anew, so the button reflects the
            // changed relation.
            findViewById(R.id.lyt_loading).setVisibility(View.VISIBLE);
            ApiRouter.getUserProfile(REQ_GET_PROFILE, mUserId, this, this);
        }
    }

    /**
     * Fills the screen from mPerson and runs after every profile load, so it resets anything a
     * previous load set. The avatar is requested at 100 dp square; at a density of 2.0 that is 200
     * by 200 pixels, cropped to centre and given a circular border.
     */
    void onPersonLoaded() {
        // Show profile
        Picasso.with(this).load(mPerson.getAvatarPhotoUrl()).config(Bitmap.Config.RGB_565)
                .transform(new ImageUtilities.CircularBorderTransformation())
                .resize((int) (100 * getResources().getDisplayMetrics().density), (int) (100 * getResources().getDisplayMetrics().density))
                .centerCrop().into(profileImageView);
        RequestCreator requestCreator = Picasso.with(this).load(mPerson.getAvatarPhotoUrl());
        // Measured width is 0 before the first layout pass; in that case the cover is loaded at
        // full size with no crop.
        if (findViewById(R.id.lyt_profile_details).getMeasuredWidth() > 0) {
            requestCreator.resize(findViewById(R.id.lyt_profile_details).getMeasuredWidth(), findViewById(R.id.lyt_profile_details).getMeasuredHeight());
            requestCreator.centerCrop();
        }
        // Loaded into the field-held target, because Picasso holds its targets only weakly and a
        // local one could be collected before the image arrives.
        requestCreator.transform(new BlurTransform(this)).into(coverPhotoLoadingTarget);
        displayNameTextView.setText(mPerson.name);

        // Friendship logic
        friendshipButton.setOnClickListener(this);
        // Cleared first so that a reload after unfriending leaves no old email text or click
        // listener behind.
        emailTextView.setText(null);
        emailTextView.setOnClickListener(null);
        // Each relation sets its own button look; a relation matching none of these four keeps
        // whatever the layout or the previous load left.
        if ("friend".equalsIgnoreCase(mPerson.context.relation)) {
            friendshipButton.setVisibility(View.VISIBLE);
            friendshipButton.setBackgroundColor(Color.TRANSPARENT);
            friendshipButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_friend_added, 0, 0, 0);
            friendshipButton.setCompoundDrawablePadding(0);
            friendshipButton.setText("");

            emailTextView.setText(mPerson.email);
            // The email becomes clickable only when non-empty, so no mailto link is built from
            // null or an empty string.
            if (mPerson.email != null && !mPerson.email.isEmpty()) {
                emailTextView.setOnClickListener(this);
            }
        } else if ("not_friend".equalsIgnoreCase(mPerson.context.relation)) {
            friendshipButton.setVisibility(View.VISIBLE);
            friendshipButton.setBackgroundResource(R.drawable.bk_button_profile);
            friendshipButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_add_friend, 0, 0, 0);
            friendshipButton.setCompoundDrawablePadding((int) (10.0f * getResources().getDisplayMetrics().density));
            friendshipButton.setText("Add Friend");
        } else if ("request_pending".equalsIgnoreCase(mPerson.context.relation)) {
            friendshipButton.setVisibility(View.VISIBLE);
            friendshipButton.setText("Your friend request is pending");
            friendshipButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            friendshipButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        } else if ("response_pending".equalsIgnoreCase(mPerson.context.relation)) {
            friendshipButton.setVisibility(View.VISIBLE);
            friendshipButton.setBackgroundResource(R.drawable.bk_button_profile);
            friendshipButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_add_friend, 0, 0, 0);
            friendshipButton.setCompoundDrawablePadding((int) (10.0f * getResources().getDisplayMetrics().density));
            friendshipButton.setText("Accept friend request?");
        }

        // Connections
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        // Example: with 12 friends and 3 in common, the text becomes "12 (3 Common)". The 1f span
        // leaves "12" at normal size.
        String friends_count = "" + mPerson.context.friends_count.all;
        spannableStringBuilder.append(friends_count);
        spannableStringBuilder.setSpan(new RelativeSizeSpan(1f), 0, String.valueOf(mPerson.context.friends_count.all).length(), 0);
        if (mPerson.context.friends_count.mutual > 0) {
            String mutual_friends_count = String.valueOf(mPerson.context.friends_count.mutual);
            spannableStringBuilder.append(" (" + mutual_friends_count + " Common)");
            // The small span starts one past the count, so with "12" it covers index 3 to the end,
            // "(3 Common)", and the space at index 2 keeps normal size.
            spannableStringBuilder.setSpan(new RelativeSizeSpan(0.8f), friends_count.length() + 1, spannableStringBuilder.length(), 0);
        }
        friendsCountTextView.setText(spannableStringBuilder);

        // Events count
        if (mPerson.context.events_count > 0) {
            spannableStringBuilder = new SpannableStringBuilder();
            String events_count = String.valueOf(mPerson.context.events_count);
            spannableStringBuilder.append(events_count);
            spannableStringBuilder.setSpan(new RelativeSizeSpan(1f), 0, String.valueOf(mPerson.context.events_count).length(), 0);
            eventsCountTextView.setText(spannableStringBuilder);
        }

    }

    /**
     * Kept in a field so the activity holds a strong reference to the target for as long as
     * Picasso may deliver to it.
     */
    private Target coverPhotoLoadingTarget = new com.squareup.picasso.Target() {
        @Override
        public void onBitmapFailed(Drawable errorDrawable) {

        }

        @Override
        public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
            // The view update is posted to the main thread; if this already runs on it,
            // runOnUiThread runs the block at once.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        BitmapDrawable d = new BitmapDrawable(getResources(), bitmap);
                        // Each colour channel is multiplied by 0x99/0xFF, about 0.6, darkening the
                        // blurred cover to roughly 60% brightness while alpha stays full.
                        d.setColorFilter(new LightingColorFilter(0xFF999999, 0x00000000));
                        findViewById(R.id.lyt_profile_details).setBackgroundDrawable(d);
                    } catch (Exception ex) {
                        // Any exception from building or setting the background is logged rather
                        // than allowed to end the activity.
                        Crashlytics.logException(ex);
                    }
                }
            });
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {

        }
    };

}
