/*
 * Runs the date-and-time step of an event editor. It shows either a chosen start time or, when
 * date voting is on, a button for adding suggestions, and it tracks whether a reminder is set.
 * Picking a time chains a DatePickerFragment into a TimePickerFragment; both are shown through
 * this fragment's child fragment manager and both write into the one Calendar held in mEventTime,
 * after which updateEventTime displays it. Changes are pushed to the hosting activity through
 * Callbacks when the activity implements it. Event, time and voting state are kept across
 * recreation in the saved-instance bundle.
 */
package com.dalderel.letsapp.fragments;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.crashlytics.android.Crashlytics;
import com.dalderel.letsapp.AppConfig;
import com.dalderel.letsapp.R;
import com.dalderel.letsapp.data.Event;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class EditEventStep2Fragment extends Fragment {

    /**
     * Weekday abbreviation, stand-alone month abbreviation, day, year, then 12-hour time with an
     * AM/PM marker, formatted in the app's default locale.
     */
    public static final String DATE_FORMAT = "EEE LLL d, yyyy hh:mm a";

    @InjectView(R.id.btn_add_suggestion)
    View mAddSuggestionView;
    @InjectView(R.id.btn_set_date)
    TextView mEventDateTextView;
    @InjectView(R.id.btn_enable_voting)
    View mEnableVotingView;
    @InjectView(R.id.btn_enable_reminders)
    TextView mEventReminderSet;

    /**
     * Shared by reference with the picker fragments, which set fields on it in place rather than
     * handing back a new value.
     */
    Calendar mEventTime;

    Event mEvent;

    /**
     * The event goes straight into a field, not into arguments, so after recreation it must come
     * back from the "event" entry in the saved state; onCreateView dereferences it and fails if it
     * is null.
     */
    public static EditEventStep2Fragment newInstance(Event event) {
        EditEventStep2Fragment frag= new EditEventStep2Fragment();
        frag.mEvent = event;
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frgmt_create_event_2, container, false);
        ButterKnife.inject(this, view);

        // Voting starts unselected after inflation, so a single toggle restores a saved "on" state
        // and also notifies the activity again.
        if (savedInstanceState != null) {
            mEvent = savedInstanceState.getParcelable("event");
            //Restore time state
            mEventTime = (Calendar) savedInstanceState.getSerializable("eventTime");
            if(mEventTime != null){
                mEventDateTextView.setText(new SimpleDateFormat(DATE_FORMAT,
                        AppConfig.getDefaultLocale()).format(mEventTime.getTime()));
            }

            //Restore toggle state
            if (savedInstanceState.getBoolean("date_voting_enabled")) {
                toggleVotingEnabled();
            }
        }

        //Restore event reminder status
        mEventReminderSet.setSelected(mEvent.IsReminderEnabled);

        //Initialize defaults
        if (mEvent.starts_at != null){
            // A start time on the event wins over any restored time and aliases the event's own
            // Calendar, though picking a new time replaces this reference first.
            mEventTime = mEvent.starts_at;
            mEventDateTextView.setText(new SimpleDateFormat(DATE_FORMAT,
                    AppConfig.getDefaultLocale()).format(mEventTime.getTime()));
        } else if (savedInstanceState == null) {
            toggleVotingEnabled();
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelable("event", mEvent);
        if (mEventTime != null)
            outState.putSerializable("eventTime", mEventTime);
        // The voting state is the view's selected flag; onCreateView reads it back as
        // "date_voting_enabled".
        outState.putBoolean("date_voting_enabled", mEnableVotingView.isSelected());
        super.onSaveInstanceState(outState);
    }

    @OnClick({R.id.btn_set_date, R.id.btn_add_suggestion})
    public void pickEventTime(){
        showDatePickerDialog();
    }

    /**
     * Each pick starts from a fresh Calendar set to now, not from the current event time, and the
     * picker is shown as a child so its getParentFragment is this fragment.
     */
    private void showDatePickerDialog() {
        DialogFragment newFragment = new DatePickerFragment();
        //Set initial date
        mEventTime = Calendar.getInstance();
        ((DatePickerFragment)newFragment).setCalendarObject(mEventTime);

        newFragment.show(getChildFragmentManager(), "datePicker");
    }

    @OnClick (R.id.btn_enable_voting)
    void toggleVotingEnabled(){
        // The view's selected flag is the only record of the voting state.
        mEnableVotingView.setSelected(!mEnableVotingView.isSelected());

        if (getActivity() instanceof Callbacks){
            ((Callbacks)getActivity()).setDateVotingEnabled(
                    mEnableVotingView.isSelected());
        }

        // When voting is on, the single date text is hidden and the suggestion button shown; when
        // off, the reverse.
        if (mEnableVotingView.isSelected()){
            mEventDateTextView.setVisibility(View.GONE);
            mAddSuggestionView.setVisibility(View.VISIBLE);
        } else {
            mEventDateTextView.setVisibility(View.VISIBLE);
            mAddSuggestionView.setVisibility(View.GONE);
        }
    }

    @OnClick (R.id.btn_enable_reminders)
    void onToggleEventReminder(){
        // Turning on shows the choice dialog, while the activity hears nothing until an option is
        // picked; turning off tells the activity at once.
        mEventReminderSet.setSelected(!mEventReminderSet.isSelected());
        if (mEventReminderSet.isSelected()){
            getOrCreateReminderOptionsDialog().show();
        }else{
            if (getActivity() instanceof Callbacks){
                ((Callbacks)getActivity()).disableReminder();
            }
        }
    }

    AlertDialog getOrCreateReminderOptionsDialog() {
        // A new dialog is built on every call
        AlertDialog mReminderOptionsDialog = null;
        if (mReminderOptionsDialog == null){
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            String[] options = {"5 minutes before", "20 minutes before",
                    "1 hour before",
                    "1 day before"};
            builder.setTitle("When to remind:");
            builder.setItems(options, new OnReminderOptionSelectedListener());
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Unselecting here does not call disableReminder, since enableReminder was
                    // never called for this attempt.
                    mEventReminderSet.setSelected(false); // no time picked: the reminder stays off
                }
            });
            mReminderOptionsDialog = builder.create();
        }
        return mReminderOptionsDialog;
    }

    class OnReminderOptionSelectedListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            int reminderMinutes = 0;
            switch (which){
                case 0: reminderMinutes = 5; break;
                case 1: reminderMinutes = 20; break;
                case 2: reminderMinutes = 60; break;
                case 3: reminderMinutes = 60 * 24; break;
            }

            if (getActivity() instanceof Callbacks){
                ((Callbacks)getActivity()).enableReminder(reminderMinutes);
            }

            dialog.dismiss();
        }
    };

    /**
     * Runs after TimePickerFragment has written the date and time into mEventTime. It shows the
     * date text even if voting is selected, but leaves the voting flag untouched.
     */
    void updateEventTime(){
        if (getActivity() instanceof Callbacks){
            ((Callbacks)getActivity()).setEventTime(
                    mEventTime);
        }

        mEventDateTextView.setText(new SimpleDateFormat(DATE_FORMAT,
                AppConfig.getDefaultLocale()).format(mEventTime.getTime()));

        mEventDateTextView.setVisibility(View.VISIBLE);
        mAddSuggestionView.setVisibility(View.GONE);
    }

    public static class DatePickerFragment extends DialogFragment
            implements DatePickerDialog.OnDateSetListener {

        /**
         * Holds the same Calendar object as the parent's mEventTime, so setting its fields updates
         * the parent directly.
         */
        Calendar mCalendar;
        /**
         * Lets only the first onDateSet on this instance set the date and open the time picker;
         * later calls do nothing.
         */
        boolean mFired = false;

        public void setCalendarObject(Calendar calendar){
            mCalendar = calendar;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            if (mCalendar == null) { // recreated by the system: the picker works on the step's event time
                mCalendar = ((EditEventStep2Fragment) getParentFragment()).mEventTime;
            }
            // Use the given calendar's date as the default date in the picker
            Calendar c = mCalendar;
            int year = c.get(Calendar.YEAR);
            // Calendar.MONTH is zero-based, which is also what DatePickerDialog takes, so no
            // adjustment is needed.
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            // Create a new instance of DatePickerDialog and return it
            DatePickerDialog datePicker = new DatePickerDialog(getActivity(), this, year, month, day);
            handleMinimumDate(datePicker);

            return datePicker;
        }

        private void handleMinimumDate(DatePickerDialog datePicker) {
            // Today at 00:00:00.000 is the minimum, so today stays selectable while earlier days
            // do not.
            Calendar c = Calendar.getInstance();
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);

            try {
                datePicker.getDatePicker().setMinDate(c.getTimeInMillis());
            }catch(IllegalArgumentException ex){
                Crashlytics.logException(ex);
            }
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            if (!mFired){
                mCalendar.set(Calendar.YEAR, year);
                mCalendar.set(Calendar.MONTH, month);
                mCalendar.set(Calendar.DAY_OF_MONTH, day);
                showTimePickerDialog();
            }
            mFired = true;
        }

        private void showTimePickerDialog() {
            // Shown through the parent's child fragment manager rather than this dialog's, so
            // TimePickerFragment's getParentFragment is EditEventStep2Fragment, which its
            // onTimeSet and recreation path cast to.
            DialogFragment newFragment = new TimePickerFragment();
            ((TimePickerFragment)newFragment).setCalendarObject(mCalendar);
            newFragment.show(getParentFragment().getChildFragmentManager(), "timePicker");
        }
    }

    public static class TimePickerFragment extends DialogFragment
            implements TimePickerDialog.OnTimeSetListener {

        /**
         * The same Calendar as mEventTime; the date part is already set when this picker opens.
         */
        Calendar mCalendar;

        public void setCalendarObject(Calendar calendar){
            mCalendar = calendar;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            if (mCalendar == null) { // recreated by the system: the picker works on the step's event time
                mCalendar = ((EditEventStep2Fragment) getParentFragment()).mEventTime;
            }
            // Use the calendar's hour as the default; minutes start at zero
            Calendar c = mCalendar;
            int hour = c.get(Calendar.HOUR_OF_DAY);
            // The minute read here is not passed on, and the 12-hour picker opens at minute 0.
            int minute = c.get(Calendar.MINUTE);

            // Create a new instance of TimePickerDialog and return it
            TimePickerDialog timePicker =  new ExtendedTimePickerDialog(getActivity(), this, hour, 0,
                    false);
            return timePicker;
        }

        /**
         * Snaps the minute spinner to 15-minute steps as the user scrolls it.
         */
        public class ExtendedTimePickerDialog extends TimePickerDialog{

            private static final int TIME_PICKER_INTERVAL = 15;
            /**
             * Calling setCurrentMinute fires onTimeChanged again, and this flag makes that nested
             * call do nothing.
             */
            private boolean mIgnoreEvent = false;

            public ExtendedTimePickerDialog(Context context, int theme, OnTimeSetListener callBack,
                                            int hourOfDay, int minute, boolean is24HourView) {
                super(context, theme, callBack, hourOfDay, minute, is24HourView);
            }

            public ExtendedTimePickerDialog(Context context, OnTimeSetListener callBack, int hourOfDay,
                                            int minute, boolean is24HourView) {
                super(context, callBack, hourOfDay, minute, is24HourView);
            }

            @Override
            public void onTimeChanged(TimePicker timePicker, int hourOfDay, int minute) {
                if (!mIgnoreEvent){
                    if (minute % TIME_PICKER_INTERVAL != 0){
                        // Stepping up by one jumps to the next quarter and anything else falls
                        // back to the current quarter: 16 gives floor 15 and becomes 30, 14 gives
                        // floor 0 and becomes 0, 59 gives floor 45 and becomes 45, and 46 gives
                        // 60, which wraps to 0 without changing the hour.
                        int minuteFloor = minute - (minute % TIME_PICKER_INTERVAL);
                        minute = minuteFloor + (minute == minuteFloor + 1 ? TIME_PICKER_INTERVAL : 0);
                        if (minute == 60) minute = 0;
                        mIgnoreEvent = true;
                        timePicker.setCurrentMinute(minute);
                        mIgnoreEvent = false;
                    }
                    super.onTimeChanged(timePicker, hourOfDay, minute);
                }
            }
        }

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            // Seconds and milliseconds keep whatever values the calendar was created with.
            mCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            mCalendar.set(Calendar.MINUTE, minute);
            ((EditEventStep2Fragment)getParentFragment()).updateEventTime();
        }
    }

    /**
     * Implemented by the hosting activity; every call is guarded by an instanceof check, so a host
     * without it receives no updates.
     */
    public interface Callbacks {
        public void setEventTime(Calendar calendar);
        public void setDateVotingEnabled(boolean isEnabled);
        public void enableReminder(int minutesBeforeStart);
        public void disableReminder();
    }
}
