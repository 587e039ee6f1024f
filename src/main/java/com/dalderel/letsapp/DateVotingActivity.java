/*
 * Shows an event's suggested start times as rows, lets the user vote on them, add new ones through
 * a date-then-time picker chain, and lets the host fix the final time. Every server call goes
 * through ApiRouter with this activity as both context and listener, and a request-code constant
 * tells onSuccess and onFailure which reply arrived. The suggestion list mSuggestions and the row
 * views in mItemsLayout are kept in step: a full fetch rebuilds every row, while an added
 * suggestion is appended to both. The pickers write straight into the shared mNewSuggestionTime
 * calendar, and confirming the time picker is what posts the new suggestion. Closing the vote
 * patches the event's start time, broadcasts a change for the event and finishes.
 */
package com.dalderel.letsapp;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.crashlytics.android.Crashlytics;
import com.google.gson.reflect.TypeToken;
import com.dalderel.letsapp.api.ApiRouter;
import com.dalderel.letsapp.data.LoadingTaskUiParams;
import com.dalderel.letsapp.data.TimeSuggestion;
import com.dalderel.letsapp.data.gson.GsonHelper;
import com.dalderel.letsapp.data.gson.User;
import com.dalderel.letsapp.fragments.SimplePeopleListFragment;
import com.dalderel.letsapp.net.ResponseListener;
import com.dalderel.letsapp.parser.EventTimeSuggestionsParser;
import com.dalderel.letsapp.util.Logr;
import com.dalderel.letsapp.view.Toolbar;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpStatus;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener so suggestion rows and the new-date and close-voting controls
 * share one click handler, and ResponseListener to receive every ApiRouter reply.
 */
public class DateVotingActivity extends BaseAuthenticatedActivity implements View.OnClickListener,
        ResponseListener {
    /**
     * Request codes passed to ApiRouter and handed back to the listener methods; each must be
     * distinct so the switch statements can route replies.
     */
    private static final int REQ_GET_SUGGESTIONS = 1;
    private static final int REQ_ADD_SUGGESTION = 2;
    private static final int REQ_GET_VOTERS = 3;
    private static final int REQ_ADD_VOTE = 4;
    private static final int REQ_CLOSE_VOTING = 5;
    /**
     * Row label pattern: stand-alone abbreviated month, two-digit day, then 12-hour time with
     * AM/PM marker, formatted in AppConfig's default locale.
     */
    static final String DATE_FORMAT = "LLL dd, h:mm a";
    private Toolbar mToolbar;
    private LinearLayout mItemsLayout;
    private LayoutInflater mInflater;
    /**
     * Working value for a new suggestion; the date and time pickers set fields on this same
     * instance, and it is saved across recreation.
     */
    private Calendar mNewSuggestionTime;
    private String mEventId;
    /**
     * Suggestion being added; built locally before the POST and replaced by the parsed server
     * reply when that parses.
     */
    private TimeSuggestion mPendingSuggestion;
    /**
     * True only between a vote being accepted and the refetched list being drawn, so that redraw
     * skips the fade-in animation.
     */
    private boolean mIsAReload = false;
    /**
     * From the is_host extra, default false; non-hosts lose the close-voting button.
     */
    private boolean mIsHost = false;

    /**
     * Click handler for a row's vote count; it asks the server who voted for that suggestion.
     */
    class OnVotersClickListener implements View.OnClickListener {
        TimeSuggestion mSuggestion;

        public OnVotersClickListener(TimeSuggestion suggestion) {
            mSuggestion = suggestion;
        }

        @Override
        public void onClick(View v) {
            // With zero votes there is no one to list, so the tap does nothing and no progress
            // dialog is opened.
            if (mSuggestion.VoteCount > 0) {
                showProgressDialog("Loading", "Getting voters list");
                ApiRouter.getEventTimeSuggestionVoters(REQ_GET_VOTERS, mEventId, mSuggestion.Id,
                        DateVotingActivity.this, DateVotingActivity.this);
            }
        }
    }

    @Override
    public boolean isSlidingProfileEnabled() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_date_voting);
        // Event id used by every request; taken from the launching intent.
        mEventId = getIntent().getStringExtra("event_id");
        mIsHost = getIntent().getBooleanExtra("is_host", false);

        mInflater = LayoutInflater.from(this);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mItemsLayout = (LinearLayout) findViewById(R.id.lyt_voting_items);
        // Clears any children the layout already holds so only fetched suggestions appear.
        mItemsLayout.removeAllViews();

        // After recreation the calendar saved in onSaveInstanceState is reused, so a half-finished
        // date and time pick keeps its values; otherwise it starts at the current time.
        mNewSuggestionTime = savedInstanceState == null ? Calendar.getInstance() : (Calendar) savedInstanceState.getSerializable("new_suggestion_time");

        mToolbar.setTitle("Dates Voting");
        mToolbar.getLeftButton().setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_back, 0, 0, 0);
        mToolbar.getLeftButton().setVisibility(View.VISIBLE);
        // The injector attaches goBack to the toolbar's bar_btn_left.
        ButterKnife.inject(this);

        if (!mIsHost) {
            findViewById(R.id.btn_close_voting).setVisibility(View.GONE);
        }

        // Rows appear only once REQ_GET_SUGGESTIONS returns in onSuccess.
        loadSuggestions();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Picker fragments recreated by the system read mNewSuggestionTime from the activity, so
        // it must survive recreation.
        outState.putSerializable("new_suggestion_time", mNewSuggestionTime);
        super.onSaveInstanceState(outState);
    }

    @OnClick(R.id.bar_btn_left)
    void goBack() {
        finish();
    }

    private void loadSuggestions() {
        ApiRouter.getEventTimeSuggestions(REQ_GET_SUGGESTIONS, mEventId, this, this);
    }


    /**
     * Suggestions in server order; positions match the close-voting dialog's choices, which
     * OnFinalTimeSelectedListener relies on.
     */
    List<TimeSuggestion> mSuggestions = new LinkedList<TimeSuggestion>();

    /**
     * Rebuilds all rows from mSuggestions; resetting mItemsCount restarts the colour alternation
     * at the first row.
     */
    private void fillSuggestedDates() {
        mItemsCount = 0;
        mItemsLayout.removeAllViews();
        for (TimeSuggestion t : mSuggestions) {
            addItemToLayout(t);
        }
    }

    /**
     * Rows added since the last rebuild; its parity picks each row's colour.
     */
    int mItemsCount = 0;

    /**
     * Inflates one row, tags the row and its vote count with the suggestion for the click
     * handlers, and appends it.
     */
    void addItemToLayout(TimeSuggestion t) {
        View itemLayout = mInflater.inflate(R.layout.list_item_date_suggestion, mItemsLayout, false);
        itemLayout.setTag(t);

        TextView txtVotes = (TextView) itemLayout.findViewById(R.id.txt_votes_count);
        txtVotes.setText(String.valueOf(t.VoteCount));
        // Odd positions use the second palette colour: rows 0, 2, 4 keep the layout colour while
        // rows 1, 3, 5 change; the title gets the same test below.
        if (mItemsCount % 2 == 1) {
            txtVotes.setTextColor(getResources().getColor(R.color.palette_voting_color_2));
        }
        txtVotes.setOnClickListener(new OnVotersClickListener(t));
        txtVotes.setTag(t);


        TextView txtView = (TextView) itemLayout.findViewById(R.id.txt_item_title);

        txtView.setText(String.valueOf(new SimpleDateFormat(DATE_FORMAT, AppConfig.getDefaultLocale()).
                format(t.Date.getTime())));
        // The row's click goes to the activity's onClick default branch, which casts this tag back
        // to a TimeSuggestion to vote on it.
        itemLayout.setOnClickListener(this);
        itemLayout.setTag(t);
        if (mItemsCount % 2 == 1) {
            txtView.setTextColor(getResources().getColor(R.color.palette_voting_color_2));
        }
        mItemsCount++;
        mItemsLayout.addView(itemLayout);
        // Fresh loads and appended suggestions fade in over two seconds; the redraw after a vote
        // does not.
        if (!mIsAReload) {
            Animation viewAppearingAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
            viewAppearingAnimation.setDuration(2000); // length that the animation will run

            itemLayout.startAnimation(viewAppearingAnimation);  // start the animation
        }
    }

    @Override
    public void onClick(View v) {
        // Anything that is neither the new-date control nor the close-voting button is treated as
        // a suggestion row.
        switch (v.getId()) {
            case R.id.lyt_new_date:
                showDatePickerDialog();
                break;
            case R.id.btn_close_voting:
                // Closing needs at least one suggestion, since the dialog offers only suggestions
                // as choices.
                if (mSuggestions != null && mSuggestions.size() > 0) {
                    getOrCreateCloseVotingDialog().show();
                } else {
                    Toast.makeText(this, "Add at least one suggestion so you can close voting.", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                showProgressDialog("Contacting Server", "Submitting your vote");
                TimeSuggestion t = (TimeSuggestion) v.getTag();
                // On success the whole list is refetched to show the updated counts.
                ApiRouter.postVoteEventTimeSuggestion(REQ_ADD_VOTE, mEventId, t.Id, this, this);
                break;
        }
    }

    /**
     * Starts the two-step pick: the date fragment hands the same activity and calendar on to the
     * time fragment.
     */
    private void showDatePickerDialog() {
        DatePickerFragment newFragment = new DatePickerFragment();
        newFragment.setActivity(this);
        newFragment.setCalendarObject(mNewSuggestionTime);
        newFragment.show(getSupportFragmentManager(), "datePicker");
    }

    /**
     * Time picker dialog that snaps the minute wheel to quarter hours.
     */
    public static class ExtendedTimePickerDialog extends TimePickerDialog {
        private boolean mIgnoreEvent = false;
        private static final int TIME_PICKER_INTERVAL = 15;

        public ExtendedTimePickerDialog(Context context, int theme,
                                        TimePickerDialog.OnTimeSetListener callBack, int hourOfDay, int minute,
                                        boolean is24HourView) {
            super(context, theme, callBack, hourOfDay, minute, is24HourView);
        }

        public ExtendedTimePickerDialog(Context context,
                                        TimePickerDialog.OnTimeSetListener callBack, int hourOfDay, int minute,
                                        boolean is24HourView) {
            super(context, callBack, hourOfDay, minute, is24HourView);
        }

        /**
         * Snap rule: a minute one past a multiple of 15 counts as stepping forward and goes to the
         * next quarter, anything else drops to the quarter below. From 15, scrolling to 16 gives
         * 30 and to 14 gives 0; 46 becomes 60, wrapped to 0, and 59 becomes 45.
         */
        @Override
        public void onTimeChanged(TimePicker timePicker, int hourOfDay, int minute) {
            if (!mIgnoreEvent) {
                if (minute % TIME_PICKER_INTERVAL != 0) {
                    int minuteFloor = minute - (minute % TIME_PICKER_INTERVAL);
                    minute = minuteFloor + (minute == minuteFloor + 1 ? TIME_PICKER_INTERVAL : 0);
                    if (minute == 60)
                        minute = 0;
                    // setCurrentMinute fires onTimeChanged again; the flag makes that nested call
                    // return at once, so it neither re-snaps nor reaches super.
                    mIgnoreEvent = true;
                    timePicker.setCurrentMinute(minute);
                    mIgnoreEvent = false;
                }
                // The parent receives the snapped minute, not the raw one.
                super.onTimeChanged(timePicker, hourOfDay, minute);
            }
        }
    }

    /**
     * Second picker step; confirming writes hour and minute into the shared calendar and posts the
     * suggestion.
     */
    public static class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {
        Calendar mCalendar;
        DateVotingActivity mActivity;
        /**
         * Set after the first onTimeSet; later calls on this instance change nothing, so one
         * dialog posts at most one suggestion.
         */
        boolean mFired = false;

        public void setCalendarObject(Calendar c) {
            mCalendar = c;
        }

        public void setActivity(DateVotingActivity activity) {
            mActivity = activity;
        }


        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            if (mActivity == null) { // recreated by the system: the picker works on the activity's new suggestion time
                mActivity = (DateVotingActivity) getActivity();
                mCalendar = mActivity.mNewSuggestionTime;
            }
            // Use the calendar's time as the default values for the picker
            int hour = mCalendar.get(Calendar.HOUR_OF_DAY);
            int minute = mCalendar.get(Calendar.MINUTE);

            // Create a new instance of TimePickerDialog and return it
            TimePickerDialog timePicker = new ExtendedTimePickerDialog(getActivity(), this, hour, minute,
                    false);
            // Built in 12-hour mode with the snapping dialog, so minutes picked on the wheel land
            // on 0, 15, 30 or 45.
            return timePicker;
        }

        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            if (!mFired) {
                mCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                mCalendar.set(Calendar.MINUTE, minute);
                // Sends the now complete date and time to the server as a new suggestion.
                mActivity.updateEventTime();
            }
            mFired = true;
        }
    }

    /**
     * First picker step; its confirmation opens the time picker instead of posting anything.
     */
    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
        Calendar mCalendar;
        DateVotingActivity mActivity;
        boolean mFired = false;

        public void setCalendarObject(Calendar c) {
            mCalendar = c;
        }

        public void setActivity(DateVotingActivity activity) {
            mActivity = activity;
        }

        public Dialog onCreateDialog(Bundle savedInstanceState) {
            if (mActivity == null) { // recreated by the system: the picker works on the activity's new suggestion time
                mActivity = (DateVotingActivity) getActivity();
                mCalendar = mActivity.mNewSuggestionTime;
            }
            // Use the calendar's date as the default date in the picker
            int year = mCalendar.get(Calendar.YEAR);
            int month = mCalendar.get(Calendar.MONTH);
            int day = mCalendar.get(Calendar.DAY_OF_MONTH);
            // Create a new instance of DatePickerDialog and return it
            DatePickerDialog datePicker = new DatePickerDialog(getActivity(), this, year, month, day);
            handleMinimumDate(datePicker);
            return datePicker;
        }

        /**
         * On API 11 and later, days before today are disabled by setting the minimum to local
         * midnight of the current day, which keeps today itself selectable; an
         * IllegalArgumentException from setMinDate is only reported to Crashlytics and the dialog
         * is still returned.
         */
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        private void handleMinimumDate(DatePickerDialog datePicker) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                Calendar c = Calendar.getInstance();
                c.set(Calendar.HOUR_OF_DAY, 0);
                c.set(Calendar.MINUTE, 0);
                c.set(Calendar.SECOND, 0);
                c.set(Calendar.MILLISECOND, 0);
                try {
                    datePicker.getDatePicker().setMinDate(c.getTimeInMillis());
                } catch (IllegalArgumentException ex) {
                    Crashlytics.logException(ex);
                }
            }
        }

        /**
         * DatePicker months are zero-based like Calendar.MONTH, so the value is stored unchanged;
         * only the first call per fragment sets the date and opens the time picker.
         */
        public void onDateSet(DatePicker view, int year, int month, int day) {
            if (!mFired) {
                mCalendar.set(Calendar.YEAR, year);
                mCalendar.set(Calendar.MONTH, month);
                mCalendar.set(Calendar.DAY_OF_MONTH, day);
                showTimePickerDialog();
            }
            mFired = true;
        }

        private void showTimePickerDialog() {
            TimePickerFragment newFragment = new TimePickerFragment();
            newFragment.setActivity(mActivity);
            newFragment.setCalendarObject(mCalendar);
            // Shown through the activity's fragment manager, so the time dialog belongs to the
            // activity rather than to this fragment.
            newFragment.show(mActivity.getSupportFragmentManager(), "timePicker");

        }
    }

    /**
     * Called by the time picker once both steps are done. The pending suggestion shares its
     * calendar instance with mNewSuggestionTime and starts with zero votes; it is drawn only when
     * the POST succeeds.
     */
    public void updateEventTime() {
        mPendingSuggestion = new TimeSuggestion();
        mPendingSuggestion.Date = mNewSuggestionTime;
        mPendingSuggestion.VoteCount = 0;

        ApiRouter.postAddEventTimeSuggestion(REQ_ADD_SUGGESTION, mEventId, mNewSuggestionTime, this, this);
    }

    /**
     * Lists each suggestion as its formatted time plus vote count, in mSuggestions order, so the
     * index given to OnFinalTimeSelectedListener selects the same suggestion; no item is
     * preselected (-1) and cancel just closes.
     */
    AlertDialog getOrCreateCloseVotingDialog() {
        AlertDialog mPickFinalTimeDialog = null;
        if (mPickFinalTimeDialog == null) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            String[] timings = new String[mSuggestions.size()];
            int i = 0;
            for (TimeSuggestion timeSuggestion : mSuggestions) {
                String format = new SimpleDateFormat("EEE, d LLL hh:mm a", AppConfig.getDefaultLocale()).
                        format(timeSuggestion.Date.getTime());
                // With three votes a label reads as the weekday, day, month and time followed by "
                // (3 Votes)".
                timings[i++] = format + " (" + timeSuggestion.VoteCount + " Votes)";
            }

            builder.setTitle("Pick final time:");
            builder.setSingleChoiceItems(timings, -1, new OnFinalTimeSelectedListener());
            builder.setNegativeButton(R.string.msg_cancel, null);
            mPickFinalTimeDialog = builder.create();
        }
        return mPickFinalTimeDialog;
    }

    @Override
    public void onSuccess(int id, String url, String response, LoadingTaskUiParams properties, boolean isFromCache) {
        switch (id) {
            case REQ_GET_SUGGESTIONS:
                EventTimeSuggestionsParser parser = new EventTimeSuggestionsParser();
                // Replaces the whole list, then redraws every row.
                mSuggestions = parser.parseCollection(response);
                fillSuggestedDates();
                // Cleared after drawing, so only the redraw triggered by a vote skips animation.
                mIsAReload = false;
                break;
            case REQ_ADD_SUGGESTION:
                mIsAReload = false;
                try {
                    EventTimeSuggestionsParser parser2 = new EventTimeSuggestionsParser();
                    // The server's copy replaces the local one; if the JSON fails to parse, the
                    // error is logged and the locally built suggestion is drawn and kept.
                    mPendingSuggestion = parser2.parseObject(new JSONObject(response));
                } catch (JSONException e) {
                    Logr.e("com.dalderel.letsapp", e.getMessage(), e);
                }
                // Appended rather than refetched, so it lands after existing rows and takes the
                // next colour in the alternation.
                addItemToLayout(mPendingSuggestion);
                mSuggestions.add(mPendingSuggestion);
                break;
            case REQ_GET_VOTERS:
                dismissProgressDialog();
                // Voters arrive as a JSON array of users, read with a TypeToken because the list's
                // element type is erased at runtime.
                List<User> voters = GsonHelper.getGson().fromJson(
                        response,
                        new TypeToken<List<User>>() {
                        }.getType());
                SimplePeopleListFragment newDialog = new SimplePeopleListFragment();
                newDialog.setUsers(voters);
                newDialog.setTitle("Who Voted");
                newDialog.show(getSupportFragmentManager(), "dialog");
                break;
            case REQ_ADD_VOTE:
                // Set before refetching so the redrawn list appears without fade-in.
                mIsAReload = true;
                ApiRouter.getEventTimeSuggestions(REQ_GET_SUGGESTIONS, mEventId, this, this);
                dismissProgressDialog();
                break;
            case REQ_CLOSE_VOTING:
                dismissProgressDialog();

                // Broadcasts letsapp.event.CHANGED with the event id in the id extra, then
                // finishes.
                Intent guestsChangedIntent = new Intent("letsapp.event.CHANGED");
                guestsChangedIntent.putExtra("id", mEventId);
                sendBroadcast(guestsChangedIntent);
                finish();
                break;
        }
    }

    @Override
    public void onFailure(int id, String url, String response, int statusCode, LoadingTaskUiParams properties, boolean isFromCache) {
        switch (id) {
            case REQ_GET_SUGGESTIONS:
                Toast.makeText(this, "Sorry! Couldn't load event suggestions at this time.", Toast.LENGTH_SHORT).show();
                finish();
                break;
            case REQ_ADD_SUGGESTION:
                Toast.makeText(this, "Sorry! Error occured, please try again.", Toast.LENGTH_SHORT).show();
                break;
            case REQ_GET_VOTERS:
                dismissProgressDialog();
                break;
            case REQ_ADD_VOTE:
                dismissProgressDialog();
                // 422: the user has already voted for this suggestion
                if (statusCode == HttpStatus.SC_UNPROCESSABLE_ENTITY) {
                    Crouton.showText(this, "You've already voted for this date.", Style.ALERT);
                } else {
                    Crouton.showText(this, "There was an error trying to submit your vote",
                            Style.ALERT);
                }
                break;
            case REQ_CLOSE_VOTING:
                dismissProgressDialog();
                Toast.makeText(this, "Sorry! Error occured, please try again.", Toast.LENGTH_SHORT).show();
                break;
        }
    }

    @Override
    public void onStart(int id, String url, LoadingTaskUiParams properties) {
        addLoadingTask();
    }

    @Override
    public void onFinish(int id, String url, String response, int statusCode, LoadingTaskUiParams properties, boolean isFromCache) {
        removeLoadingTask();
    }

    /**
     * Handles the host's choice in the close-voting dialog by patching the event's start time.
     */
    class OnFinalTimeSelectedListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            showProgressDialog("Updating Event", "Setting final time");
            MultipartEntityBuilder multipartEntity = MultipartEntityBuilder.create();
            // Plain-text part in the device's default charset, the same charset set on the
            // builder.
            ContentType contentType = ContentType.create("text/plain", Charset.defaultCharset());
            multipartEntity.setCharset(Charset.defaultCharset());
            // Sent in 24-hour form with no time zone: a 2:30 PM suggestion ends in T14:30:00 after
            // its date; Locale.ENGLISH keeps the digits ASCII whatever the device locale.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
            // which is the dialog row index, valid because the dialog was built from mSuggestions
            // in the same order.
            String eventDate = dateFormat.format(mSuggestions.get(which).Date.getTime());
            multipartEntity.addTextBody("event[starts_at]", eventDate, contentType);

            // On success onSuccess broadcasts and finishes; on failure the screen stays open with
            // a toast.
            ApiRouter.patchUpdateEvent(REQ_CLOSE_VOTING, mEventId, multipartEntity, DateVotingActivity.this,
                    DateVotingActivity.this);
        }

    }


}
