/*
 * Third step of editing an existing event: shows its title, description, repeat and chat settings
 * and cover photo, and lets the user change them. Most edits go to the hosting activity through
 * Callbacks, each call made only if the activity implements it, while the chat toggle writes
 * straight into the held Event. A new cover is picked through an external picker and then cropped
 * to 2:1 into a temporary cache file, the two results told apart by request code. The event and
 * current cover URI are saved in the instance state and read back on recreation.
 */
package com.dalderel.letsapp.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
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
import com.dalderel.letsapp.data.Event;
import com.dalderel.letsapp.util.ImageUtilities;
import com.dalderel.letsapp.util.ui.PhotoPickerHelper;

import java.io.File;

public class EditEventStep4Fragment extends Fragment {
    /**
     * Request codes that let onActivityResult tell a finished photo pick from a finished crop.
     */
    private static final int REQ_PICK_PHOTO_FROM_PHONE = 3;
    private static final int REQ_CROP_PHOTO = 4;

    @InjectView(R.id.swtchr_upload_photo)
    ViewSwitcher mViewSwitcher;

    @InjectView(R.id.img_event_photo)
    ImageView mImageView;

    @InjectView(R.id.edtxt_event_name)
    TextView mEventNameTextView;

    @InjectView(R.id.btn_enable_repeats)
    TextView mEventRepeatSet;

    @InjectView(R.id.btn_enable_chat)
    TextView mEventEnableChatSet;

    @InjectView(R.id.btn_pick_photo)
    TextView mPickPhotoButton;

    @InjectView(R.id.btn_add_description)
    Button mEventDescription;

    @InjectView(R.id.btn_create_event)
    Button mEventFireEdit;

    /**
     * The event being edited; onCreateView dereferences it, so it must be set by newInstance or
     * restored from the saved state before the view is built.
     */
    Event mEvent;

    /**
     * Destination file URI handed to the crop activity; it becomes the cover once the crop
     * succeeds.
     */
    private Uri mTempCoverPhotoUri = null;

    /**
     * Current cover image, null when the user removed it; this is what gets saved, restored and
     * reported through setImageUri.
     */
    private Uri mCoverPhotoUri = null;

    /**
     * Use this factory method to create a new instance of this fragment using the provided parameters.
     *
     * @return A new instance of fragment EditEventStep4Fragment.
     */
    public static EditEventStep4Fragment newInstance(Event event) {
        EditEventStep4Fragment frag = new EditEventStep4Fragment();
        // The event is kept in a plain field rather than fragment arguments, so after recreation
        // it comes back only from the "event" entry written in onSaveInstanceState.
        frag.mEvent = event;
        return frag;
    }

    public EditEventStep4Fragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frgmt_create_event_4, container, false);
        ButterKnife.inject(this, view);
        if (savedInstanceState != null) {
            mEvent = savedInstanceState.getParcelable("event");
        }

        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        String pickPhotoMessage = getString(R.string.msg_pick_cover_photo);
        spannableStringBuilder.append(pickPhotoMessage);
        // Shrinks the message from character index 13 to its end to half size; the string resource
        // must be at least 13 characters long or setSpan throws.
        spannableStringBuilder.setSpan(new RelativeSizeSpan(0.5f), 13, pickPhotoMessage.length(), 0);

        mPickPhotoButton.setText(spannableStringBuilder);
        mEventFireEdit.setText("Done Editing");
        mEventNameTextView.setText(mEvent.title);
        mEventDescription.setText(mEvent.tag_line);
        mEventRepeatSet.setSelected(mEvent.IsRepeatEnabled);
        mEventEnableChatSet.setVisibility(View.VISIBLE);
        mEventEnableChatSet.setSelected(mEvent.setting_chatting_enabled);
        ImageUtilities.displayImage(getActivity(), mEvent.cover.url, mImageView, false, true);
        // The event already has a cover, so the switcher moves to its second child, the image
        // view, and the existing cover URL is reported to the host as the starting image.
        mViewSwitcher.showNext();
        mCoverPhotoUri=Uri.parse(mEvent.cover.url);
        if (getActivity() instanceof Callbacks) {
            ((Callbacks) getActivity()).setImageUri(mCoverPhotoUri);
        }
        return view;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // has_image is written only when a cover URI existed, and getBoolean returns false for
            // a missing key, so restoring the image is skipped when there was none.
            if (savedInstanceState.getBoolean("has_image")) {
                mViewSwitcher.setDisplayedChild(1);
                mCoverPhotoUri = savedInstanceState.getParcelable("image_uri");
                ImageUtilities.displayImage(getActivity(), mCoverPhotoUri, mImageView, false, true);
            }
        }
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelable("event", mEvent);
        if (mCoverPhotoUri != null) {
            outState.putBoolean("has_image", true);
            outState.putParcelable("image_uri", mCoverPhotoUri);
        }
        super.onSaveInstanceState(outState);
    }

    @OnClick(R.id.btn_enable_repeats)
    void onToggleEventRepeat() {
        // Flips the toggle first and then reads the new state: turning it on asks for an interval,
        // and the dialog's cancel listener turns it back off if none is picked; turning it off
        // tells the host at once.
        mEventRepeatSet.setSelected(!mEventRepeatSet.isSelected());
        if (mEventRepeatSet.isSelected()) {
            getOrCreateRepeatOptionsDialog().show();
        } else {
            if (getActivity() instanceof Callbacks) {
                ((Callbacks) getActivity()).disableRepeat();
            }
        }
    }

    @OnClick(R.id.btn_enable_chat)
    void onToggleEnableChat() {
        // Chat is stored straight in mEvent rather than sent through Callbacks, so the change
        // travels with the event saved to the instance state.
        mEventEnableChatSet.setSelected(!mEventEnableChatSet.isSelected());
        if (mEventEnableChatSet.isSelected()) {
            mEvent.setting_chatting_enabled = true;
        } else {
            mEvent.setting_chatting_enabled = false;
        }
    }

    @OnClick(R.id.btn_add_description)
    void addDescription() {

        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

        alert.setTitle("Add Description...");

        final EditText input = new EditText(getActivity());
        alert.setView(input);

        // On Ok the typed text goes to the host and replaces the button label; an empty entry is
        // passed along as an empty string.
        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String value = input.getText().toString();
                if (getActivity() instanceof Callbacks) {
                    ((Callbacks) getActivity()).setDescription(value);
                }
                mEventDescription.setText(value);
            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        alert.show();
    }

    AlertDialog getOrCreateRepeatOptionsDialog() {
        // The dialog reference is a local that starts null, so a new dialog is built on every
        // call.
        AlertDialog mRepeatOptionsDialog = null;
        if (mRepeatOptionsDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            String[] options = {"Every Day", "Every Week", "Every 2 Weeks", "Every Month"};
            builder.setTitle("Repeat:");
            builder.setItems(options, new OnRepeatOptionSelectedListener());
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    mEventRepeatSet.setSelected(false); // no interval picked: repeat stays off
                }
            });
            mRepeatOptionsDialog = builder.create();
        }
        return mRepeatOptionsDialog;
    }



    class OnRepeatOptionSelectedListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            int repeatEvery = 0;
            switch (which) {
                case 0:
                    repeatEvery = 1;
                    break;
                case 1:
                    repeatEvery = 7; // 1 Week
                    break;
                case 2:
                    repeatEvery = 14; // 2 Weeks
                    break;
                case 3:
                    repeatEvery = 30; // 1 Month
                    break;
            }
            if (getActivity() instanceof Callbacks) {
                ((Callbacks) getActivity()).enableRepeat(repeatEvery);
            }
            dialog.dismiss();
        }
    }

    class OnReminderOptionSelectedListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            int reminderMinutes = 0;
            switch (which) {
                case 0:
                    reminderMinutes = 20;
                    break;
                case 1:
                    reminderMinutes = 60;
                    break;
                case 2:
                    reminderMinutes = 60 * 24;
                    break;
                case 3:
                    reminderMinutes = 60 * 24 * 7;
                    break;
            }
            if (getActivity() instanceof Callbacks) {
                ((Callbacks) getActivity()).enableReminder(reminderMinutes);
            }
            dialog.dismiss();
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A successful pick is shown and reported at once, uncropped, so the photo is kept even if
        // the crop step below fails or is cancelled.
        if (requestCode == REQ_PICK_PHOTO_FROM_PHONE && resultCode == Activity.RESULT_OK) {
            mCoverPhotoUri = data.getData();
            if (getActivity() instanceof Callbacks) {
                ((Callbacks) getActivity()).setImageUri(mCoverPhotoUri);
            }
            ImageUtilities.displayImage(getActivity(), mCoverPhotoUri, mImageView, false, true);
            // Moves from the picker child to the image child; this relies on the switcher showing
            // the picker, as it does after removePhoto.
            mViewSwitcher.showNext();

            try {
                // The crop output goes to a new temporary file in the external cache; if creating
                // it or starting the crop throws, the exception is logged and the uncropped pick
                // stays as the cover.
                File tempFile = File.createTempFile("letsapp",
                        "temp", getActivity().getExternalCacheDir());

                mTempCoverPhotoUri = Uri.fromFile(tempFile);

                Crashlytics.log("Picked photo " + mCoverPhotoUri.toString());
                // Photo was picked, time to crop
                Intent cropPhotoIntent = new Intent("com.android.camera.action.CROP");
                cropPhotoIntent.setData(mCoverPhotoUri);
                cropPhotoIntent.putExtra("crop", "true");
                // aspectX 2 and aspectY 1 ask the crop activity for a frame twice as wide as tall,
                // written to EXTRA_OUTPUT instead of returned in the result Intent.
                cropPhotoIntent.putExtra("aspectX", 2);
                cropPhotoIntent.putExtra("aspectY", 1);
                cropPhotoIntent.putExtra("scaleUpIfNeeded", true);
                cropPhotoIntent.putExtra("noFaceDetection", true);
                cropPhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, mTempCoverPhotoUri);
                cropPhotoIntent.putExtra("return-data", false);
                startActivityForResult(cropPhotoIntent, REQ_CROP_PHOTO);
            } catch (Exception ex) {
                Crashlytics.logException(ex);
            }
        } else if (requestCode == REQ_CROP_PHOTO && resultCode == Activity.RESULT_OK) {
            // On a successful crop the temp file becomes the cover; the null check keeps the
            // picked URI if no temp file was set.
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
    void removePhoto() {
        mCoverPhotoUri = null;
        // Returns the switcher to the picker child, and the host gets null so it drops its image
        // too.
        mViewSwitcher.showPrevious();
        if (getActivity() instanceof Callbacks) {
            ((Callbacks) getActivity()).setImageUri(mCoverPhotoUri);
        }
    }

    @OnClick(R.id.lyt_pick_photo)
    void pickPhoto() {
        startActivityForResult(PhotoPickerHelper.getPhotoPickerIntent(getActivity()), REQ_PICK_PHOTO_FROM_PHONE);
    }

    @OnClick(R.id.btn_create_event)
    void editEvent() {
        // Sends the title as currently shown; the other settings reach the host through their own
        // callbacks or sit in mEvent.
        if (getActivity() instanceof Callbacks) {
            ((Callbacks) getActivity()).editEvent(mEventNameTextView.getText().toString());
        }
    }

    /**
     * Implemented by the hosting activity to receive each edit; every call is guarded by an
     * instanceof check, so without it the edits are dropped, apart from the chat flag kept in
     * mEvent.
     */
    public interface Callbacks {
        void enableRepeat(int repeatEvery);

        void enableReminder(int reminderTime);

        void disableReminder();

        void disableRepeat();

        void setDescription(String description);

        void setImageUri(Uri coverPhotoUri);

        void editEvent(String editedName);
    }
}
