/*
 * Third step of event creation, where the user picks a place or turns on voting for the place. A
 * click on either place view launches PlacePickerActivity for a result. onActivityResult stores
 * the returned Place, and updateEventPlace passes it to the host activity and shows its name. The
 * host activity hears of each change through Callbacks only if it implements that interface. The
 * chosen place and the voting flag survive recreation through the saved-state Bundle.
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

import com.dalderel.letsapp.PlacePickerActivity;
import com.dalderel.letsapp.R;
import com.dalderel.letsapp.data.Place;

public class CreateEventStep3Fragment extends Fragment {

    /**
     * Request code that onActivityResult matches to recognise the picker's reply.
     */
    private static final int REQ_PLACE_SEARCH = 1;

    Place mEventPlace;

    public CreateEventStep3Fragment() {
    }

    public interface Callbacks {
        void setEventPlace(Place eventPlace);
        void setPlaceVotingEnabled(boolean isEnabled);
    }

    public static CreateEventStep3Fragment newInstance() {
        return new CreateEventStep3Fragment();
    }

    @InjectView(R.id.btn_set_place)
    TextView mEventPlaceTextView;
    @InjectView(R.id.btn_enable_voting)
    View mEnableVotingView;
    @InjectView(R.id.btn_add_suggestion)
    View mAddSuggestionView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frgmt_create_event_3, container, false);
        ButterKnife.inject(this, rootView);
        // Restores after injection, because the label and voting view must already exist; a saved
        // null place leaves the default label.
        if (savedInstanceState != null) {
            mEventPlace = savedInstanceState.getParcelable("event_place");
            if (mEventPlace != null) {
                mEventPlaceTextView.setText(mEventPlace.name);
            }
            mEnableVotingView.setSelected(savedInstanceState.getBoolean("place_voting_enabled"));
        }
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelable("event_place", mEventPlace);
        outState.putBoolean("place_voting_enabled", mEnableVotingView.isSelected());
        super.onSaveInstanceState(outState);
    }

    @OnClick({R.id.btn_set_place, R.id.btn_add_suggestion})
    public void pickEventPlace() {
        Intent findPlaceIntent = new Intent(getActivity(), PlacePickerActivity.class);
        startActivityForResult(findPlaceIntent, REQ_PLACE_SEARCH);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick or another request code leaves the current place unchanged.
        if (requestCode == REQ_PLACE_SEARCH && resultCode == Activity.RESULT_OK) {
            mEventPlace = data.getParcelableExtra("place");
            updateEventPlace();
        }
    }

    @OnClick(R.id.btn_enable_voting)
    void toggleVotingEnabled() {
        // The view's selected state is the voting flag itself, and it is what onSaveInstanceState
        // stores.
        mEnableVotingView.setSelected(!mEnableVotingView.isSelected());
        if (getActivity() instanceof Callbacks) {
            ((Callbacks) getActivity()).setPlaceVotingEnabled(mEnableVotingView.isSelected());
        }
        // With voting on, the single place label is hidden and the add-suggestion view is shown;
        // turning voting off reverses this.
        if (mEnableVotingView.isSelected()) {
            mEventPlaceTextView.setVisibility(View.GONE);
            mAddSuggestionView.setVisibility(View.VISIBLE);
        } else {
            mEventPlaceTextView.setVisibility(View.VISIBLE);
            mAddSuggestionView.setVisibility(View.GONE);
        }
    }

    void updateEventPlace() {
        if (getActivity() instanceof Callbacks) {
            ((Callbacks) getActivity()).setEventPlace(mEventPlace);
        }
        // Showing the name also hides the add-suggestion view; the voting selection itself is not
        // changed here.
        mEventPlaceTextView.setText(mEventPlace.name);
        mEventPlaceTextView.setVisibility(View.VISIBLE);
        mAddSuggestionView.setVisibility(View.GONE);
    }

}
