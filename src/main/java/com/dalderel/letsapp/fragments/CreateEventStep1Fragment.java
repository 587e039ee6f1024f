/*
 * First step of the event-creation form: pick a category, pick guests, and choose whether guests
 * may invite others. Category picking is handed to the host activity, and the chosen category
 * comes back as an EventChangedEvent on the event bus while the fragment is attached. Guests are
 * chosen in a people-picker activity started for a result. Each choice goes to the activity
 * through Callbacks when it implements them. Labels, the toggle and the selected users are saved
 * and restored across recreation.
 */
package com.dalderel.letsapp.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.dalderel.letsapp.CreateEventActivity;
import com.dalderel.letsapp.PeoplePickerActivityNew;
import com.dalderel.letsapp.R;
import com.dalderel.letsapp.data.gson.User;

import de.greenrobot.event.EventBus;

public class CreateEventStep1Fragment extends Fragment {

    @InjectView(R.id.btn_pick_category) TextView mCategoryTextView;
    @InjectView(R.id.btn_guests_can_invite) View mGuestsCanInviteView;
    @InjectView(R.id.btn_event_guests) TextView mGuestsTextView;
    /**
     * Users returned by the people picker; null until a selection comes back, and sent to the
     * picker again under the "selected" extra.
     */
    private User[] mSelectedUsers;

    public static CreateEventStep1Fragment newInstance() {
        return new CreateEventStep1Fragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frgmt_create_event_1, container, false);
        ButterKnife.inject(this, view);

        // Restores what onSaveInstanceState wrote, under the same keys.
        if (savedInstanceState != null) {
            mCategoryTextView.setText(savedInstanceState.getString("category"));
            mGuestsCanInviteView.setSelected(savedInstanceState.getBoolean("guests_can_invite"));
            mSelectedUsers = User.fromParcelableArray(savedInstanceState.getParcelableArray("selected"));
            // The guest label is restored only when users were restored, so it never shows a count
            // with no selection behind it.
            if (mSelectedUsers != null) {
                mGuestsTextView.setText(savedInstanceState.getString("guests"));
            }
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys must match the ones read in onCreateView.
        outState.putString("category", mCategoryTextView.getText().toString());
        outState.putBoolean("guests_can_invite", mGuestsCanInviteView.isSelected());
        outState.putParcelableArray("selected", mSelectedUsers);
        outState.putString("guests", mGuestsTextView.getText().toString());

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Registered after attaching and unregistered before detaching, so bus events reach this
        // fragment only while it has an activity.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDetach() {
        EventBus.getDefault().unregister(this);

        super.onDetach();
    }

    public void onEventMainThread(CreateEventActivity.EventChangedEvent eventChangedEvent) {
        // An event without a category leaves the label as it is.
        if (eventChangedEvent.event.category != null) {
            setCategory(eventChangedEvent.event.category.name);
        }
    }

    @OnClick(R.id.btn_pick_category)
    void pickCategory() {
        if (getActivity() instanceof Callbacks) {
            ((Callbacks) getActivity()).pickCategory();
        }
    }

    @OnClick(R.id.btn_event_guests)
    void addGuests() {
        Intent addGuestsIntent = new Intent(getActivity(), PeoplePickerActivityNew.class);
        addGuestsIntent.putExtra("extra_activity_mode", 3);
        addGuestsIntent.putExtra("selected", mSelectedUsers);
        // Request code 0; onActivityResult does not check it and handles any OK result.
        startActivityForResult(addGuestsIntent, 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only an OK result replaces the selection; a cancelled picker keeps the previous one and
        // its label.
        if (resultCode == Activity.RESULT_OK) {
            mSelectedUsers = User.fromParcelableArray(data.getParcelableArrayExtra("selected"));
            // Each entry counts as one, except a FAKEGROUP entry, which counts as its
            // context.events_count: three entries, one a FAKEGROUP with events_count 5, give 3 +
            // (5 - 1) = 7 Friends.
            int selectedCount = mSelectedUsers.length;
            for (User u : mSelectedUsers) {
                if (u.source == User.UserSource.FAKEGROUP) {
                    selectedCount += u.context.events_count - 1;
                }
            }

            mGuestsTextView.setText(selectedCount + " Friends");
            if (getActivity() instanceof Callbacks) {
                ((Callbacks) getActivity()).setGuests(mSelectedUsers);
            }
        }
    }

    @OnClick(R.id.btn_guests_can_invite)
    void toggleGuestsCanInvite() {
        // The view's selected state is the stored value; it is flipped first so the activity
        // receives the new setting.
        mGuestsCanInviteView.setSelected(!mGuestsCanInviteView.isSelected());
        if (getActivity() instanceof Callbacks) {
            ((Callbacks) getActivity()).setGuestsCanInvite(mGuestsCanInviteView.isSelected());
        }
    }

    public void setCategory(String categoryName) {
        mCategoryTextView.setText(categoryName);
    }

    public interface Callbacks {
        public void pickCategory();
        public void setGuestsCanInvite(boolean guestsCanInvite);
        public void setGuests(User[] users);
    }
}
