/*
 * Runs the place step of an event editor, showing either the chosen place or, when place voting is
 * on, a button for adding suggestions. Both buttons launch PlacePickerActivity for a result; a
 * returned place is stored, shown and passed to the hosting activity through Callbacks, as is each
 * voting toggle. Event, place and voting state are kept across recreation in the saved-instance
 * bundle.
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
import com.dalderel.letsapp.data.Event;
import com.dalderel.letsapp.data.Place;

public class EditEventStep3Fragment extends Fragment {

    @InjectView(R.id.btn_add_suggestion)
    View mAddSuggestionView;
    @InjectView(R.id.btn_set_place)
    TextView mEventPlaceTextView;
    @InjectView(R.id.btn_enable_voting)
    View mEnableVotingView;

    /**
     * Tags the place-picker launch so that onActivityResult handles only that result.
     */
    private static final int REQ_PLACE_SEARCH = 1;
    Place mEventPlace;

    Event mEvent;

    /**
     * Stores the event in a field, not in arguments, so after recreation it must come back from
     * the saved "event" entry, because onCreateView dereferences it.
     */
    public static EditEventStep3Fragment newInstance(Event event) {
        EditEventStep3Fragment frag= new EditEventStep3Fragment();
        frag.mEvent = event;
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frgmt_create_event_3, container, false);
        ButterKnife.inject(this, view);

        if (savedInstanceState != null){
            mEvent = savedInstanceState.getParcelable("event");
            mEventPlace = savedInstanceState.getParcelable("event_place");
            if (mEventPlace != null) mEventPlaceTextView.setText(mEventPlace.name);

            //Restore toggle state
            if (savedInstanceState.getBoolean("place_voting_enabled")) {
                toggleVotingEnabled();
            }
        }

        // The event's own location overrides the restored place name in the text, but mEventPlace
        // keeps the restored value.
        if (mEvent.location != null){
            mEventPlaceTextView.setText(mEvent.location.getName());
        } else if (savedInstanceState == null) {
            toggleVotingEnabled();
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelable("event", mEvent);
        outState.putParcelable("event_place", mEventPlace);
        //Save toggle states
        outState.putBoolean("place_voting_enabled", mEnableVotingView.isSelected());
        super.onSaveInstanceState(outState);
    }

    @OnClick({R.id.btn_set_place, R.id.btn_add_suggestion})
    public void pickEventPlace(){
        Intent findPlaceIntent = new Intent(getActivity(), PlacePickerActivity.class);
        startActivityForResult(findPlaceIntent, REQ_PLACE_SEARCH);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQ_PLACE_SEARCH && resultCode == Activity.RESULT_OK) {
            // Only a successful result with the matching request code gets here; the place comes
            // from the "place" extra, and updateEventPlace needs it to be non-null.
            mEventPlace = data.getParcelableExtra("place");
            updateEventPlace();
        }
    }

    @OnClick(R.id.btn_enable_voting)
    void toggleVotingEnabled(){
        // The view's selected flag is the only record of the voting state and is what
        // onSaveInstanceState stores.
        mEnableVotingView.setSelected(!mEnableVotingView.isSelected());

        if (getActivity() instanceof Callbacks){
            ((Callbacks)getActivity()).setPlaceVotingEnabled(mEnableVotingView.isSelected());
        }

        // With voting on, the single-place text is hidden and the suggestion button shown; with
        // voting off, the reverse.
        if (mEnableVotingView.isSelected()){
            mEventPlaceTextView.setVisibility(View.GONE);
            mAddSuggestionView.setVisibility(View.VISIBLE);
        } else {
            mEventPlaceTextView.setVisibility(View.VISIBLE);
            mAddSuggestionView.setVisibility(View.GONE);
        }
    }

    void updateEventPlace(){

        if (getActivity() instanceof Callbacks){
            ((Callbacks)getActivity()).setEventPlace(mEventPlace);
        }

        // Shows the picked place even if voting is selected, without changing the voting flag.
        mEventPlaceTextView.setText(mEventPlace.name);

        mEventPlaceTextView.setVisibility(View.VISIBLE);
        mAddSuggestionView.setVisibility(View.GONE);
    }

    /**
     * Implemented by the hosting activity; calls are skipped when it does not implement this
     * interface.
     */
    public interface Callbacks {
        public void setEventPlace(Place place);
        public void setPlaceVotingEnabled(boolean isEnabled);
    }
}
