/*
 * Shows the first step of an event editor: the event's category, a guests-can-invite toggle and a
 * guest count. It forwards user changes to the host activity through Callbacks, but only when the
 * host implements it. Views are bound with ButterKnife in onCreateView. While attached, the
 * fragment is registered on the default EventBus so EventChangedEvent updates refresh the
 * category. Guests are chosen in PeoplePickerActivityNew, whose result fills mSelectedUsers and
 * the count label. State goes into the Bundle on save and is read back on re-creation.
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

import com.dalderel.letsapp.EditEventActivity;
import com.dalderel.letsapp.PeoplePickerActivityNew;
import com.dalderel.letsapp.R;
import com.dalderel.letsapp.data.Event;
import com.dalderel.letsapp.data.gson.User;

import de.greenrobot.event.EventBus;

public class EditEventStep1Fragment extends Fragment
{
	@InjectView(R.id.btn_guests_can_invite)
	View mGuestsCanInviteView;
	@InjectView(R.id.btn_pick_category)
	TextView mCategoryTextView;

	@InjectView(R.id.btn_event_guests)
	TextView mGuestsTextView;

	/**
	 * Null until the picker returns or saved state restores it.
	 */
	private User[] mSelectedUsers;

	/**
	 * Implemented by the host activity; every call is guarded by instanceof, so a host without it
	 * receives nothing.
	 */
	public interface Callbacks
	{
		void pickCategory();

		void setGuests(User[] selected);

		void setGuestsCanInvite(boolean guestsCanInvite);

		User[] getGuests();
	}

	Event mEvent;

	/**
	 * mEvent is set on the field, not in arguments, so after re-creation it comes back only from
	 * the saved "event" parcelable.
	 */
	public static EditEventStep1Fragment newInstance(Event event)
	{
		EditEventStep1Fragment frag = new EditEventStep1Fragment();
		frag.mEvent = event;
		return frag;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.frgmt_create_event_1, container, false);
		ButterKnife.inject(this, view);
		if(savedInstanceState!=null){
			mEvent = savedInstanceState.getParcelable("event");
			mCategoryTextView.setText(savedInstanceState.getString("category"));
			mGuestsCanInviteView.setSelected(savedInstanceState.getBoolean("guests_can_invite"));
			mSelectedUsers = User.fromParcelableArray(savedInstanceState.getParcelableArray("selected"));
			// The guest label is restored only when a selection was saved, leaving the layout's
			// default text otherwise.
			if (mSelectedUsers != null) {
				mGuestsTextView.setText(savedInstanceState.getString("guests"));
			}
		}

		// Runs after the restore, so the category label and toggle always end up taken from
		// mEvent. mEvent and its category must be non-null here.
		mCategoryTextView.setText(mEvent.category.name);

		mGuestsCanInviteView.setSelected(mEvent.setting_guests_invite);

		return view;
	}

	/**
	 * Keys must match the ones read back in onCreateView.
	 */
	public void onSaveInstanceState(Bundle outState){
		outState.putParcelable("event", mEvent);
		outState.putString("category", mCategoryTextView.getText().toString());
		outState.putBoolean("guests_can_invite", mGuestsCanInviteView.isSelected());
		outState.putParcelableArray("selected", mSelectedUsers);
		outState.putString("guests", mGuestsTextView.getText().toString());
		super.onSaveInstanceState(outState);
	}

	//region Model Events Updated Handler
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// Paired with unregister in onDetach so the bus holds no reference to a detached fragment.
		EventBus.getDefault().register(this);
	}

	@Override
	public void onDetach()
	{
		EventBus.getDefault().unregister(this);
		super.onDetach();
	}

	/**
	 * The EventBus naming makes this run on the main thread; events with no category are ignored.
	 */
	public void onEventMainThread(EditEventActivity.EventChangedEvent event)
	{
		if(event.event.category!= null) setCategory(event.event.category.name);
	}
	//endregion

	//region Button Click Handlers
	@OnClick(R.id.btn_pick_category)
	void pickCategory()
	{
		if (getActivity() instanceof Callbacks)
		{
			((Callbacks) getActivity()).pickCategory();
		}
	}

	//region Add Guests
	@OnClick(R.id.btn_event_guests)
	void addGuests()
	{
		Intent i = new Intent(getActivity(), PeoplePickerActivityNew.class);
		i.putExtra("extra_activity_mode", 3);
		// The current guests come from the host, so the picker opens only when the host implements
		// Callbacks; otherwise the tap does nothing.
		if (getActivity() instanceof Callbacks)
		{
			i.putExtra("selected", ((Callbacks) getActivity()).getGuests());
			startActivityForResult(i, 0);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick leaves the selection and label unchanged.
		if (resultCode != Activity.RESULT_OK) return;
		mSelectedUsers = User.fromParcelableArray(data.getParcelableArrayExtra("selected"));
		// Each FAKEGROUP entry counts as its context.events_count rather than 1. For example, with
		// 2 entries where one is a FAKEGROUP with events_count 5, the count is 2 + 4 = 6, shown as
		// "6 Friends".
		int selectedCount = mSelectedUsers.length;
		for (User u : mSelectedUsers)
		{
			if (u.source == User.UserSource.FAKEGROUP)
			{
			selectedCount += u.context.events_count - 1;
			}
		}
		mGuestsTextView.setText(String.valueOf(selectedCount) + " Friends");
		if (getActivity() instanceof Callbacks)
		{
			((Callbacks) getActivity()).setGuests(mSelectedUsers);
		}
	}
	//endregion

	@OnClick(R.id.btn_guests_can_invite)
	void toggleGuestsCanInvite()
	{
		// The view's selected state serves as the on/off value, and the new value is what gets
		// reported.
		mGuestsCanInviteView.setSelected(!mGuestsCanInviteView.isSelected());
		if (getActivity() instanceof Callbacks)
		{
			((Callbacks) getActivity()).setGuestsCanInvite(mGuestsCanInviteView.isSelected());
		}
	}
	//endregion

	//region Fragment Update Methods
	public void setCategory(String name){
		// Updates only the label; mEvent is not changed.
		mCategoryTextView.setText(name);
	}
	//endregion
}
