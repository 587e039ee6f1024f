/*
 * Lets a signed-in user change their first name, last name and profile photo. onCreate fills the
 * form from a User passed in the intent. Tapping the photo opens a picker, and the chosen image's
 * Uri is kept until save. updateProfile checks both names, then sends them and any new photo as a
 * stream through the Api on a new thread. ResponseSubscriber handles the reply on the main thread:
 * it dismisses the progress dialog, then closes the screen on success or shows an alert on error.
 */
package com.dalderel.letsapp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.dalderel.letsapp.api.Api;
import com.dalderel.letsapp.data.gson.User;
import com.dalderel.letsapp.util.ImageUtilities;
import com.dalderel.letsapp.util.Logr;
import com.dalderel.letsapp.util.TypedInputStream;
import com.dalderel.letsapp.util.ui.PhotoPickerHelper;
import com.squareup.picasso.Picasso;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.IOException;
import java.util.UUID;

import retrofit.mime.TypedString;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class EditProfileActivity extends BaseAuthenticatedActivity {

    /**
     * Request code given to the photo picker and matched again in onActivityResult.
     */
    private static final int REQ_PICK_PHOTO_FROM_PHONE = 0x1A;
    @InjectView(R.id.toolbar)
    com.dalderel.letsapp.view.Toolbar mToolbar;
    @InjectView(R.id.edtxt_first_name)
    EditText mFirstNameEditText;
    @InjectView(R.id.edtxt_last_name)
    EditText mLastNameEditText;
    @InjectView(R.id.img_profile_photo)
    ImageView mProfileImageView;
    User mUser;
    /**
     * Set only by a successful photo pick; while null, updateProfile sends no image.
     */
    Uri newPhotoUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_edit_profile);
        super.onCreate(savedInstanceState);
        ButterKnife.inject(this);
        mToolbar.setBackgroundColor(getResources().getColor(R.color.palette_events));
        mToolbar.setTitleTextColor(getResources().getColor(R.color.palette_events_complement));
        mToolbar.setTitle("Update info");
        mToolbar.getLeftButton().setVisibility(View.VISIBLE);
        mToolbar.getLeftButton().setText("Cancel");
        mToolbar.getLeftButton().setTextColor(Color.WHITE);
        mToolbar.getLeftButton().setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

        // The launching intent must carry the user under the "user" key, because its names and
        // avatar URL are read straight away.
        mUser = getIntent().getParcelableExtra("user");
        mFirstNameEditText.setText(mUser.first_name);
        mLastNameEditText.setText(mUser.last_name);
        Picasso.with(this).load(mUser.getAvatarPhotoUrl()).transform(new ImageUtilities.CircularBorderTransformation()).fit().into(mProfileImageView);
    }

    @OnClick(R.id.btn_save)
    void updateProfile() {
        // Names are checked after trimming, so an entry of only spaces is rejected, but the
        // untrimmed text is what gets sent.
        if (mFirstNameEditText.getText().toString().trim().length() == 0) {
            Crouton.showText(this, "First name can't be empty.", Style.ALERT);
        } else if (mLastNameEditText.getText().toString().trim().length() == 0) {
            Crouton.showText(this, "Last name can't be empty.", Style.ALERT);
        } else {
            showProgressDialog("Updating your profile", "...");
            // Stays null when no photo was picked or opening it fails, and the edit is then sent
            // without an image.
            TypedInputStream in = null;
            if (newPhotoUri != null) {
                try {
                    // The upload name keeps only the second half of the UUID: a 36-character UUID
                    // gives substring(18), so the name is "image_" plus the last 18 characters
                    // plus ".jpeg".
                    String uuid = UUID.randomUUID().toString();
                    ParcelFileDescriptor photoDescriptor = getContentResolver().openFileDescriptor(newPhotoUri, "r");
                    // The size is read from a separate file descriptor that is closed at once; a
                    // fresh input stream is then opened for the actual upload.
                    long fileLength = photoDescriptor.getStatSize();
                    photoDescriptor.close();
                    in = new TypedInputStream(getContentResolver().openInputStream(newPhotoUri), "image/jpeg", "image_" + uuid.substring(uuid.length() / 2) + ".jpeg", fileLength);
                } catch (IOException e) {
                    Logr.e("com.dalderel.letsapp", e.getMessage(), e);
                }
            }
            // subscribeOn runs the request on a new thread, and observeOn delivers the result on
            // the main thread so the subscriber can touch the UI.
            Api.with(EditProfileActivity.this).postLogin()
                    .editProfile(new TypedString(mFirstNameEditText.getText().toString()), new TypedString(mLastNameEditText.getText().toString()), in)
                    .observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.newThread())
                    .subscribe(new ResponseSubscriber());
        }
    }

    @Override
    public boolean isSlidingProfileEnabled() {
        return false;
    }

    @OnClick(R.id.bar_btn_left)
    void cancel() {
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed picks are ignored, which leaves any earlier choice in newPhotoUri.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQ_PICK_PHOTO_FROM_PHONE:
                    newPhotoUri = data.getData();
                    // Shows the picked image at once as a preview; it is uploaded only when the
                    // user saves.
                    ImageUtilities.displayImage(this, data.getData(), mProfileImageView, true, false);
                    break;
            }
        }
    }

    @OnClick(R.id.img_profile_photo)
    void pickProfilePhoto() {
        startActivityForResult(PhotoPickerHelper.getPhotoPickerIntent(this), REQ_PICK_PHOTO_FROM_PHONE);
    }

    /**
     * Receives the result of the profile edit on the main thread. onCompleted does nothing, so all
     * UI work happens in onNext or onError.
     */
    private class ResponseSubscriber extends Subscriber<retrofit.client.Response> {
        @Override
        public void onCompleted() {
        }

        @Override
        public void onError(Throwable e) {
            // The activity stays open after an error, so the user can change the fields and save
            // again.
            dismissProgressDialog();
            Crouton.showText(EditProfileActivity.this, "Error changing profile, please try again.", Style.ALERT);
        }

        @Override
        public void onNext(retrofit.client.Response obj) {
            // Any response passed to onNext counts as success and finishes the activity.
            dismissProgressDialog();
            Toast.makeText(EditProfileActivity.this, "profile changed successfully", Toast.LENGTH_SHORT).show();
            finish();
        }
    }
}
