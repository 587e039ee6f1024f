/*
 * Shows the signed-in user's profile: name, email, friend and event counts, a circular avatar, and
 * a blurred, darkened copy of the avatar as the header background. onCreate inflates the layout,
 * starts the profile request, injects views and styles the toolbar, leaving the loading overlay
 * visible. The result is stored in mUser on the main thread, and onPersonLoaded then fills the
 * views and hides the overlay. The edit and email actions depend on that first result having
 * arrived.
 */
package com.dalderel.letsapp;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.crashlytics.android.Crashlytics;
import com.dalderel.letsapp.api.Api;
import com.dalderel.letsapp.data.gson.User;
import com.dalderel.letsapp.util.BlurTransform;
import com.dalderel.letsapp.util.ImageUtilities;
import com.dalderel.letsapp.view.Toolbar;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import rx.Subscriber;
import rx.android.observables.AndroidObservable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class MyProfileActivity extends BaseAuthenticatedActivity implements View.OnClickListener {

    @InjectView(R.id.txt_display_name)
    TextView displayNameTextView;
    @InjectView(R.id.txt_email)
    TextView emailTextView;
    @InjectView(R.id.txt_friends_count)
    TextView friendsCountTextView;
    @InjectView(R.id.txt_events_count)
    TextView eventsCountTextView;
    @InjectView(R.id.img_profile_photo)
    ImageView profileImageView;
    @InjectView(R.id.lyt_profile_details)
    RelativeLayout coverLayout;
    @InjectView(R.id.toolbar)
    Toolbar mToolbar;
    @InjectView(R.id.lyt_loading)
    View mLoadingView;

    /**
     * Null until the profile request delivers; editProfile checks it, and the email listener is
     * attached only after it is set.
     */
    private User mUser;

    @Override
    public boolean isSlidingProfileEnabled() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        // The result is delivered through the main thread's queue, so onNext cannot run before
        // this onCreate call returns and the injected views exist.
        loadProfile();
        ButterKnife.inject(this);

        mToolbar.setBackgroundColor(getResources().getColor(R.color.palette_events));
        mToolbar.setTitleTextColor(getResources().getColor(R.color.palette_events_complement));
        mToolbar.setTitle("");
        mToolbar.getLeftButton().setVisibility(View.VISIBLE);
        mToolbar.getLeftButton().setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_menu, 0, 0, 0);

        mToolbar.getRightButton().setVisibility(View.VISIBLE);
        mToolbar.getRightButton().setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_edit_profile, 0);

        mLoadingView.setVisibility(View.VISIBLE);

    }

    @OnClick(R.id.bar_btn_left)
    @Override
    public void toggleDrawer() {
        super.toggleDrawer();
    }

    @OnClick(R.id.bar_btn_right)
    public void editProfile() {
        // Taps before the profile has loaded do nothing, so the edit screen always receives a
        // loaded user under the "user" extra.
        if (mUser != null) {
            Intent editProfileActivity = new Intent(this, EditProfileActivity.class);
            editProfileActivity.putExtra("user", mUser);
            startActivity(editProfileActivity);
        }
    }

    private void loadProfile() {
        // The API call runs on a new background thread and results come back on the main thread;
        // binding ties delivery to this activity.
        AndroidObservable.bindActivity(this, Api.with(this).postLogin().getMyProfile())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread())
                .subscribe(new Subscriber<User>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // Each tap on the alert calls loadProfile again, which builds a new
                        // subscription rather than resuming the failed one.
                        Crouton.makeText(MyProfileActivity.this, "Error loading profile, press here to retry.", Style.ALERT)
                                .setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        loadProfile();
                                    }
                                }).show();
                    }

                    @Override
                    public void onNext(User user) {
                        mUser = user;
                        onPersonLoaded();
                    }
                });
    }

    @OnClick(R.id.view_friends)
    void showFriends(){
        Intent friendsListIntent = new Intent(this, MyFriendsListActivity.class);
        startActivity(friendsListIntent);
    }

    @OnClick(R.id.view_events)
    void showEvents(){
        Intent userFeedIntent = new Intent(this, UserFeedActivity.class);
        userFeedIntent.putExtra("user_id", "me");
        startActivity(userFeedIntent);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.txt_email:
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setType("text/plain");
                // mUser is non-null here because this listener is attached only in onPersonLoaded,
                // after mUser is set, and only for a non-empty email.
                intent.setData(Uri.parse("mailto:" + mUser.email));
                startActivity(Intent.createChooser(intent, "Compose Email"));
                break;
        }
    }

    void onPersonLoaded() {
        mLoadingView.setVisibility(View.GONE);

        // The avatar size is 100 times the screen density, so at density 2.0 it is resized to 200
        // by 200 pixels, then centre-cropped and given a circular border.
        Picasso.with(this).load(mUser.getAvatarPhotoUrl())
                .config(Bitmap.Config.RGB_565)
                .transform(new ImageUtilities.CircularBorderTransformation())
                .resize((int) (100 * getResources().getDisplayMetrics().density), (int) (100 * getResources().getDisplayMetrics().density))
                .centerCrop()
                .into(profileImageView);

        RequestCreator requestCreator = Picasso.with(this).load(mUser.getAvatarPhotoUrl());
        // The header has a measured width only after layout. While it is still 0, the image is
        // blurred at its decoded size with no resize or crop.
        if (findViewById(R.id.lyt_profile_details).getMeasuredWidth() > 0) {
            requestCreator.resize(findViewById(R.id.lyt_profile_details).getMeasuredWidth(), findViewById(R.id.lyt_profile_details).getMeasuredHeight());
            requestCreator.centerCrop();
        }
        requestCreator.transform(new BlurTransform(this));
        requestCreator.into(coverPhotoLoadingTarget);

        displayNameTextView.setText(mUser.name);
        emailTextView.setText(mUser.email);

        if (mUser.email != null && !mUser.email.isEmpty()){
            emailTextView.setOnClickListener(this);
        }

        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        // A RelativeSizeSpan of 1f keeps the normal text size and covers the whole count; for a
        // count of 12 the span runs from 0 to 2.
        String countText = String.valueOf(mUser.context.friends_count.all);
        spannableStringBuilder.append(countText);
        spannableStringBuilder.setSpan(new RelativeSizeSpan(1f), 0, String.valueOf(mUser.context.friends_count.all).length(), 0);
        friendsCountTextView.setText(spannableStringBuilder);

        // With zero events, the count view keeps whatever text the layout gives it.
        if (mUser.context.events_count.intValue() > 0) {
            spannableStringBuilder = new SpannableStringBuilder();
            countText = String.valueOf(mUser.context.events_count);
            spannableStringBuilder.append(countText);
            spannableStringBuilder.setSpan(new RelativeSizeSpan(1f), 0, String.valueOf(mUser.context.events_count).length(), 0);
            eventsCountTextView.setText(spannableStringBuilder);
        }

    }

    /**
     * Held in a field because Picasso keeps only a weak reference to a Target, so an inline object
     * could be collected before the image arrives.
     */
    private Target coverPhotoLoadingTarget = new Target() {
        @Override
        public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
            MyProfileActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
                        // Multiplying each colour channel by 0x99 out of 0xff darkens the blurred
                        // image to about 60 percent brightness, with nothing added.
                        drawable.setColorFilter(new LightingColorFilter(0xff999999, 0x0));
                        findViewById(R.id.lyt_profile_details).setBackgroundDrawable(drawable);
                    } catch (Exception ex) {
                        // A failure while setting the background is logged instead of thrown, so
                        // the header keeps its previous background.
                        Crashlytics.logException(ex);
                    }
                }
            });

        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {

        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {

        }
    };
}
