/*
 * Shows an event's candidate places as a list where users can vote, see who voted and suggest new
 * places, and the host can close voting by picking a final place. Every server call goes through
 * ApiRouter with a request id, and the reply comes back to onSuccess or onFailure, which switch on
 * that id. mSuggestions is the shared state: fetching replaces it and rebuilds the layout, adding
 * a suggestion appends one row, and the close dialog indexes into it. A successful vote triggers a
 * full re-fetch with the fade-in turned off.
 */
package com.dalderel.letsapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.crashlytics.android.Crashlytics;
import com.google.gson.reflect.TypeToken;
import com.dalderel.letsapp.api.ApiRouter;
import com.dalderel.letsapp.data.LoadingTaskUiParams;
import com.dalderel.letsapp.data.Place;
import com.dalderel.letsapp.data.PlaceSuggestion;
import com.dalderel.letsapp.data.gson.GsonHelper;
import com.dalderel.letsapp.data.gson.User;
import com.dalderel.letsapp.fragments.SimplePeopleListFragment;
import com.dalderel.letsapp.net.ResponseListener;
import com.dalderel.letsapp.util.Logr;
import com.dalderel.letsapp.view.Toolbar;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.nio.charset.Charset;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpStatus;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;

public class LocationVotingActivity extends BaseAuthenticatedActivity implements View.OnClickListener, ResponseListener {
	/**
	 * Request ids handed to ApiRouter and echoed back to the callbacks; they must stay distinct so
	 * the response switches can tell replies apart.
	 */
	private static final int REQ_GET_SUGGESTIONS = 1, REQ_ADD_SUGGESTION = 2, REQ_GET_VOTERS = 3, REQ_ADD_VOTE = 4, REQ_CLOSE_VOTING = 5;
	private String mEventId;
	private LayoutInflater mInflater;
	@InjectView(R.id.lyt_voting_items) LinearLayout mItemsLayout;
	private Toolbar mToolbar;
	private boolean mIsHost = false;
	/**
	 * True only while rebuilding after a vote, so rows appear without the fade-in; set back to
	 * false once the list is filled.
	 */
	private boolean mIsAReload = false;
	private List<PlaceSuggestion> mSuggestions = new LinkedList<PlaceSuggestion>();
	/**
	 * Built locally in onPlacePicked, then replaced by the server's version when the add request
	 * succeeds.
	 */
	private PlaceSuggestion mPendingSuggestion;
	/**
	 * Sharing the value 1 with REQ_GET_SUGGESTIONS does not clash, because this code only travels
	 * through startActivityForResult and onActivityResult.
	 */
	static final int REQ_PLACE_SEARCH = 1;
	int mItemsCount = 0; // helper for alternating text colors
	
	@Override
	public boolean isSlidingProfileEnabled() {
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_location_voting);
		// Without the is_host extra the user is treated as a guest and the close button is hidden.
		mEventId = getIntent().getStringExtra("event_id");
		mIsHost = getIntent().getBooleanExtra("is_host", false);
		ButterKnife.inject(this);
		mToolbar = (Toolbar) findViewById(R.id.toolbar);
		mToolbar.setTitle("Places Voting");
		mToolbar.getLeftButton().setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_back, 0, 0, 0);
		mToolbar.getLeftButton().setVisibility(View.VISIBLE);
		ButterKnife.inject(this);
		mItemsLayout.removeAllViews();
		mInflater = LayoutInflater.from(LocationVotingActivity.this);
		
		if (!mIsHost) {
			findViewById(R.id.btn_close_voting).setVisibility(View.GONE);
		}
		
		// Marks a load in progress; onSuccess and onFailure call removeLoadingTask before handling
		// the reply.
		addLoadingTask();
		ApiRouter.getEventLocationSuggestions(REQ_GET_SUGGESTIONS, mEventId, this, this);
	}

	@OnClick(R.id.bar_btn_left)
	void goBack() {
		finish();
	}
	
	void fillSuggestedLocations() {
		// Resetting the counter restarts the colour alternation, so after every rebuild the first
		// row gets the default colour.
		mItemsCount = 0;
		mItemsLayout.removeAllViews();
		for (PlaceSuggestion suggestion : mSuggestions) {
			addItemToLayout(suggestion);
		}
	}
	
	void addItemToLayout(PlaceSuggestion item) {
		// Null items add no row and do not advance the colour counter.
		if (item != null) {
			// Inflated against the layout only for its layout params and attached later by
			// addView; both the row and its count label carry the suggestion as a tag for the
			// click handlers.
			View view = mInflater.inflate(R.layout.list_item_place_suggestion, mItemsLayout, false);
			view.setTag(item);
			
			TextView txt = (TextView) view.findViewById(R.id.txt_votes_count);
			txt.setText(String.valueOf(item.votes_count));
			// Odd positions get the second palette colour: with three suggestions, counts 0, 1 and
			// 2 give default, palette colour 2, default.
			if (mItemsCount % 2 == 1) {
				txt.setTextColor(getResources().getColor(R.color.palette_voting_color_2));
			}
			txt.setTag(item);
			txt.setOnClickListener(new OnVotersClickListener(item));
			
			TextView titleTxt = (TextView) view.findViewById(R.id.txt_item_title);
			titleTxt.setText(String.valueOf(item.location.name));
			// A row click submits a vote through the default branch of onClick, while a click on
			// the count label opens the voters list instead.
			view.setOnClickListener(this);
			
			if (mItemsCount % 2 == 1) {
				titleTxt.setTextColor(getResources().getColor(R.color.palette_voting_color_2));
			}
			mItemsCount++;
			mItemsLayout.addView(view);
			if (!mIsAReload) {
				Animation viewAppearingAnimation = AnimationUtils.loadAnimation(LocationVotingActivity.this, android.R.anim.fade_in);
				viewAppearingAnimation.setDuration(2000);
				view.startAnimation(viewAppearingAnimation);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_close_voting:
				getOrCreateCloseVotingDialog().show();
				break;
				
			case R.id.lyt_new_location:
				Intent findPlaceIntent = new Intent(getApplicationContext(), PlacePickerActivity.class);
				startActivityForResult(findPlaceIntent, REQ_PLACE_SEARCH);
				break;
			
			// Any other view is taken to be a suggestion row whose tag was set in addItemToLayout.
			default:
				showProgressDialog("Contacting Server", "Submitting your vote");
				PlaceSuggestion suggestion = (PlaceSuggestion) v.getTag();
				ApiRouter.postVoteEventLocationSuggestion(REQ_ADD_VOTE, mEventId, suggestion.id, this, this);
				break;
		}
	}

	@Override
	public void onStart(int id, String url, LoadingTaskUiParams properties) {

	}

	@Override
	public void onFinish(int id, String url, String response, int statusCode, LoadingTaskUiParams properties, boolean isFromCache) {

	}

	@Override
	public void onSuccess(int id, String url, String response, LoadingTaskUiParams properties, boolean isFromCache) {
		removeLoadingTask();
		switch (id) {
		
			case REQ_GET_SUGGESTIONS:
				// Replaces the whole list with the server's copy, then rebuilds every row from
				// scratch.
				mSuggestions = GsonHelper.getGson().fromJson(response, new TypeToken<List<PlaceSuggestion>>() {}.getType());
				fillSuggestedLocations();
				mIsAReload = false;
				break;
				
			case REQ_ADD_SUGGESTION:
				mIsAReload = false;
				try {
					// If parsing throws, the error is logged and the locally built suggestion from
					// onPlacePicked, which has a place but no server id, is shown and stored
					// instead.
					mPendingSuggestion = GsonHelper.getGson().fromJson(response, PlaceSuggestion.class);
				} catch (Exception e) {
					Crashlytics.logException(e);
					Logr.e("com.dalderel.letsapp", e.getMessage(), e);
				}
				addItemToLayout(mPendingSuggestion);
				mSuggestions.add(mPendingSuggestion);
				break;
				
			case REQ_GET_VOTERS:
				dismissProgressDialog();
				List<User> voters = GsonHelper.getGson().fromJson(response, new TypeToken<List<User>>() {}.getType());
				SimplePeopleListFragment newFragment = new SimplePeopleListFragment();
				newFragment.setUsers(voters);
				newFragment.setTitle("Who Voted");
				newFragment.show(getSupportFragmentManager(), "dialog");
				break;
				
			case REQ_ADD_VOTE:
				// Vote counts are refreshed by re-fetching every suggestion rather than editing
				// one row; the reload flag stops the rebuilt rows from fading in again.
				addLoadingTask();
				mIsAReload = true;
				ApiRouter.getEventLocationSuggestions(REQ_GET_SUGGESTIONS, mEventId, this, this);
				dismissProgressDialog();
				break;
				
			case REQ_CLOSE_VOTING:
				dismissProgressDialog();
				finish();
				break;
		}
	}
	
	class OnVotersClickListener implements View.OnClickListener {
		PlaceSuggestion mSuggestion;
		
		public OnVotersClickListener(PlaceSuggestion suggestion) {
			mSuggestion = suggestion;
		}

		@Override
		public void onClick(View v) {
			showProgressDialog("Loading", "Getting voters list");
			// Reads the suggestion from the label's tag, which addItemToLayout set to the same
			// item passed to this listener.
			PlaceSuggestion suggestion = (PlaceSuggestion) v.getTag();
			ApiRouter.getEventLocationSuggestionVoters(REQ_GET_VOTERS, mEventId, suggestion.id, LocationVotingActivity.this, LocationVotingActivity.this);
		}
	}

	@Override
	public void onFailure(int id, String url, String response, int statusCode, LoadingTaskUiParams properties, boolean isFromCache) {
		removeLoadingTask();
		switch (id) {
			case REQ_GET_SUGGESTIONS:
				// Without the initial list there is nothing to show, so the screen closes after
				// the toast.
				Toast.makeText(LocationVotingActivity.this, "Sorry! Couldn't load event suggestions at this time.", Toast.LENGTH_SHORT).show();
				finish();
				break;
				
			case REQ_ADD_SUGGESTION:
				Toast.makeText(LocationVotingActivity.this, "Sorry! Error occured, please try again.", Toast.LENGTH_SHORT).show();
				break;
				
			case REQ_GET_VOTERS:
				dismissProgressDialog();
				break;
				
			case REQ_ADD_VOTE:
				dismissProgressDialog();
				// A 422 reply is read as a repeat vote by this user for the same place.
				if (statusCode == HttpStatus.SC_UNPROCESSABLE_ENTITY) {
					Crouton.showText(this, "You've already voted for this place", Style.ALERT);
				} else {
					Crouton.showText(this, "There was an error trying to submit your vote", Style.ALERT);
				}
				break;
				
			case REQ_CLOSE_VOTING:
				dismissProgressDialog();
				break;
		}
		
	}

	class OnFinalPlaceSelectedListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			showProgressDialog("Updating Event", "Sending final place");
			addLoadingTask();
			MultipartEntityBuilder multipartEntity = MultipartEntityBuilder.create();
			ContentType defaultContentType = ContentType.create("text/plain", Charset.defaultCharset());
			multipartEntity.setCharset(Charset.defaultCharset());
			// Sends the chosen location id as a plain-text part in the platform's default charset,
			// under a bracketed key that nests it inside the event's location attributes.
			multipartEntity.addTextBody("event[location_attributes][id]", mSuggestions.get(which).location.id, defaultContentType);
			// On success the REQ_CLOSE_VOTING branch dismisses the progress dialog and finishes
			// the activity.
			ApiRouter.patchUpdateEvent(REQ_CLOSE_VOTING, mEventId, multipartEntity, LocationVotingActivity.this, LocationVotingActivity.this);
		}
	}
	
	/**
	 * Builds a fresh dialog on every call, listing each suggestion with a location as name plus
	 * votes, for example "Park (3 Votes)", with nothing preselected; Cancel has no listener and
	 * just closes it.
	 */
	AlertDialog getOrCreateCloseVotingDialog() {
		AlertDialog mPickFinalPlaceDialog = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String[] locations = new String[mSuggestions.size()];
		int index = 0;
		for (PlaceSuggestion suggestion : mSuggestions) {
			if (suggestion != null && suggestion.location != null) {
				locations[index++] = suggestion.location.getName() + " (" + suggestion.votes_count + " Votes)";
			}
		}
		builder.setTitle("Pick final place:");
		builder.setSingleChoiceItems(locations, -1, new OnFinalPlaceSelectedListener());
		builder.setNegativeButton(R.string.msg_cancel, null);
		mPickFinalPlaceDialog = builder.create();
		return mPickFinalPlaceDialog;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled picks and other request codes are ignored.
		if (requestCode == REQ_PLACE_SEARCH && resultCode == RESULT_OK) {
			Place place = data.getParcelableExtra("place");
			onPlacePicked(place);
		}
	}
	
	void onPlacePicked(Place place) {
		// The reply is handled in the REQ_ADD_SUGGESTION branch of onSuccess, which appends one
		// row without reloading the list.
		addLoadingTask();
		mPendingSuggestion = new PlaceSuggestion();
		mPendingSuggestion.location = place;
		ApiRouter.postAddEventLocationSuggestion(REQ_ADD_SUGGESTION, mEventId, place, this, this);
	}
}
