/*
 * Final step of event creation: it collects a cover photo, name, description, repeat interval and
 * chat flag, and reports each to the host activity through Callbacks when the activity implements
 * them. Photo selection is a two-stage chain. pickPhoto starts the picker, and onActivityResult
 * shows the picked image and launches a crop that writes to a temp file. A successful crop then
 * swaps the cover URI for that file. Only the cover URI is saved across recreation.
 */
package com.dalderel.letsapp.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.crashlytics.android.Crashlytics;
import com.dalderel.letsapp.R;
import com.dalderel.letsapp.util.ImageUtilities;
import com.dalderel.letsapp.util.ui.PhotoPickerHelper;

import java.io.File;

public class CreateEventStep4Fragment extends Fragment {

    /**
     * Distinct request codes let onActivityResult tell the picker's reply from the crop's.
     */
    private static final int REQ_PICK_PHOTO_FROM_PHONE = 3;
    private static final int REQ_CROP_PHOTO = 4;
    /**
     * Crop output location, kept between launching the crop and its result; it replaces
     * mCoverPhotoUri only after a successful crop.
     */
    private Uri mTempCoverPhotoUri = null;
    /**
     * Current cover image; null means no photo, and it is the only value written to the saved
     * state.
     */
    private Uri mCoverPhotoUri = null;

    /**
     * Optional hooks on the host activity; every call site checks instanceof first, so an activity
     * without them simply gets no updates.
     */
    public interface Callbacks {
        void enableRepeat(int days);
        void disableRepeat();
        void setDescription(String description);
        void setImageUri(Uri coverPhotoUri);
        void setEnableChat(boolean enableChat);
        void createEvent(String eventName);
    }

    @InjectView(R.id.swtchr_upload_photo)
    ViewSwitcher mViewSwitcher;
    @InjectView(R.id.img_event_photo)
    ImageView mImageView;
    @InjectView(R.id.edtxt_event_name)
    TextView mEventNameTextView;
    @InjectView(R.id.btn_enable_repeats)
    TextView mEventRepeatSet;
    @InjectView(R.id.btn_pick_photo)
    TextView mPickPhotoButton;
    @InjectView(R.id.btn_add_description)
    Button mEventDescription;
    @InjectView(R.id.btn_enable_chat)
    TextView mEventEnableChatSet;

    public static CreateEventStep4Fragment newInstance() {
        return new CreateEventStep4Fragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frgmt_create_event_4, container, false);
        ButterKnife.inject(this, rootView);

        SpannableStringBuilder ssb = new SpannableStringBuilder();
        // The span starts at character 13, so the message must be at least 13 characters long or
        // setSpan throws.
        final String pickPhotoMessage = getString(R.string.msg_pick_cover_photo);
        ssb.append(pickPhotoMessage);
        ssb.setSpan(new RelativeSizeSpan(0.5f), 13, pickPhotoMessage.length(), 0); // text after the first 13 characters shown at half size
        mPickPhotoButton.setText(ssb);

        return rootView;
    }

    @OnClick(R.id.btn_enable_chat)
    void onToggleEnableChat() {
        // The view's selected state serves as the chat flag; the activity receives the new value
        // after each flip.
        mEventEnableChatSet.setSelected(!mEventEnableChatSet.isSelected());
        if (getActivity() instanceof Callbacks) {
            ((Callbacks) getActivity()).setEnableChat(mEventEnableChatSet.isSelected());
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        // Runs once the views exist; the flag is written only when a photo was set, so its absence
        // leaves the upload prompt showing.
        if (savedInstanceState != null && savedInstanceState.getBoolean("has_image")) {
            // Child 1 is the photo side of the switcher, matching the showNext done after a pick.
            mViewSwitcher.setDisplayedChild(1);
            mCoverPhotoUri = savedInstanceState.getParcelable("image_uri");
            ImageUtilities.displayImage(getActivity(), mCoverPhotoUri, mImageView, false, true);
        }
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (mCoverPhotoUri != null) {
            outState.putBoolean("has_image", true);
            outState.putParcelable("image_uri", mCoverPhotoUri);
        }
        super.onSaveInstanceState(outState);
    }

    @OnClick(R.id.btn_enable_repeats)
    void onToggleEventRepeat() {
        // Turning repeat on only opens the interval dialog: the activity hears the interval once
        // an option is chosen, and cancelling clears the selection again. Turning it off calls
        // disableRepeat at once.
        mEventRepeatSet.setSelected( !mEventRepeatSet.isSelected() );

        if ( mEventRepeatSet.isSelected() )
        {
            getOrCreateRepeatOptionsDialog().show();
        }
        else
        {
            if ( getActivity() instanceof Callbacks ) {
                ((Callbacks)getActivity()).disableRepeat();
            }
        }
    }

    @OnClick(R.id.btn_add_description)
    void addDescription() {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

        alert.setTitle("Add Description...");

        // Set an EditText view to get user input
        final EditText input = new EditText(getActivity());
        alert.setView(input);

        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Empty input is still sent and shown, so pressing Ok with no text clears the
                // description.
                String value = input.getText().toString();
                if ( getActivity() instanceof Callbacks ) {
                    ((Callbacks)getActivity()).setDescription(value);
                }
                mEventDescription.setText(value);

            }
        });

        // Cancel keeps the previous description and button label.
        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
            }
        });

        alert.show();
    }

    /**
     * Maps the repeat dialog's list position to a day count passed to enableRepeat. Positions 0 to
     * 3 give 1, 7, 14 and 30, so "Every 2 Weeks" (position 2) sends 14. Any other position sends
     * 0.
     */
    class OnRepeatOptionSelectedListener implements DialogInterface.OnClickListener
    {
        @Override
        public void onClick( DialogInterface dialog, int which )
        {
            int repeatEvery = 0;
            switch ( which )
            {
                case 0:
                    repeatEvery = 1;
                    break;
                case 1:
                    repeatEvery = 7;
                    break;
                case 2:
                    repeatEvery = 14;
                    break;
                case 3:
                    repeatEvery = 30;
                    break;
            }
            if ( getActivity() instanceof Callbacks ) {
                ((Callbacks)getActivity()).enableRepeat(repeatEvery);
            }
            dialog.dismiss();
        }
    }

    /**
     * Builds the repeat dialog with four options in the order the listener's switch expects;
     * reordering the array would change the day count sent.
     */
    AlertDialog getOrCreateRepeatOptionsDialog()
    {
        AlertDialog mRepeatOptionsDialog = null;
        if ( mRepeatOptionsDialog == null )
        {
            AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );
            String [] options = {
                    "Every Day",
                    "Every Week",
                    "Every 2 Weeks",
                    "Every Month"
            };
            builder.setTitle( "Repeat:" );
            AlertDialog.OnClickListener actionListener = new OnRepeatOptionSelectedListener();
            builder.setItems( options, actionListener );
            builder.setOnCancelListener( new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel( DialogInterface dialog )
                {
                    mEventRepeatSet.setSelected( false ); // no interval picked: repeat stays off
                }
            } );
            mRepeatOptionsDialog = builder.create();
        }
        return mRepeatOptionsDialog;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if ( requestCode == REQ_PICK_PHOTO_FROM_PHONE &&
                resultCode == Activity.RESULT_OK ) {
            // The picked image is reported and shown right away, so the uncropped photo stays the
            // cover if the crop is cancelled or fails.
            mCoverPhotoUri = data.getData();
            if (getActivity() instanceof Callbacks) {
                ((Callbacks) getActivity()).setImageUri(mCoverPhotoUri);
            }
            ImageUtilities.displayImage(getActivity(), mCoverPhotoUri, mImageView, false, true);
            mViewSwitcher.showNext();
            try {
                // A temp file in the external cache receives the crop output; any failure creating
                // it or starting the crop is logged and leaves the uncropped photo in place.
                File tempFile = File.createTempFile("letsapp", "temp", getActivity().getExternalCacheDir());
                mTempCoverPhotoUri = Uri.fromFile(tempFile);

                Crashlytics.log("Picked photo " + mCoverPhotoUri.toString());

                Intent cropPhotoIntent = new Intent("com.android.camera.action.CROP");
                cropPhotoIntent.setData(mCoverPhotoUri);
                cropPhotoIntent.putExtra("crop", "true");
                // aspectX 2 and aspectY 1 ask for a crop twice as wide as it is tall, for example
                // 800 by 400.
                cropPhotoIntent.putExtra("aspectX", 2);
                cropPhotoIntent.putExtra("aspectY", 1);
                cropPhotoIntent.putExtra("scaleUpIfNeeded", true);
                cropPhotoIntent.putExtra("noFaceDetection", true);
                cropPhotoIntent.putExtra("output", mTempCoverPhotoUri);
                // With return-data false and an output URI, the cropper writes the image to the
                // temp file instead of returning it in the Intent.
                cropPhotoIntent.putExtra("return-data", false);
                startActivityForResult(cropPhotoIntent, REQ_CROP_PHOTO);
            }
            catch (Exception e) {
                Crashlytics.logException(e);
            }
        } else if (requestCode == REQ_CROP_PHOTO && resultCode == Activity.RESULT_OK) {
            // A successful crop swaps the cover for the temp file; without a temp URI, the picked
            // image is reported again.
            if (mTempCoverPhotoUri != null) {
                mCoverPhotoUri = mTempCoverPhotoUri;
            }
            if (getActivity() instanceof Callbacks) {
                ((Callbacks) getActivity()).setImageUri(mCoverPhotoUri);
            }
            ImageUtilities.displayImage(getActivity(), mCoverPhotoUri, mImageView, false, true);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @OnClick(R.id.btn_delete)
    void removePhoto()
    {
        // Clearing the URI also keeps it out of the saved state; the switcher goes back to the
        // prompt and the activity is told null.
        mCoverPhotoUri = null;
        mViewSwitcher.showPrevious();
        if (getActivity() instanceof Callbacks) {
            ((Callbacks) getActivity()).setImageUri(mCoverPhotoUri);
        }
    }

    @OnClick(R.id.lyt_pick_photo)
    void pickPhoto() {
        // PhotoPickerHelper builds the intent; its result arrives in onActivityResult under
        // REQ_PICK_PHOTO_FROM_PHONE.
        startActivityForResult( PhotoPickerHelper.getPhotoPickerIntent( getActivity() ), REQ_PICK_PHOTO_FROM_PHONE );
    }


    @OnClick(R.id.btn_create_event)
    void createEvent() {
        // The name is read from the text field at click time and sent as it is, even when empty.
        if (getActivity() instanceof Callbacks) {
            ((Callbacks) getActivity()).createEvent(mEventNameTextView.getText().toString());
        }
    }

}
