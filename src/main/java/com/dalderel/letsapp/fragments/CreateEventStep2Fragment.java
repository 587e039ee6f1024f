/*
 * Second step of the event-creation form: set the event date and time, switch date voting, and set
 * a reminder, reporting each choice to the host activity through Callbacks when it implements
 * them. Starting a pick resets mEventTime to now and hands that same Calendar to a date dialog and
 * then a time dialog, both child fragments, which write into it in place. The time dialog then
 * calls updateEventTime, which reports the result to the activity and shows it. The event time and
 * the voting toggle survive recreation through the saved state, and recreated dialogs read the
 * calendar back from this fragment.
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

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class CreateEventStep2Fragment extends Fragment {

    /**
     * Weekday, month name, day, four-digit year and 12-hour time with an AM/PM marker, in the
     * app's default locale; used both on restore and after a new pick.
     */
    public static final String DATE_FORMAT = "EEE LLL d, yyyy hh:mm a";

    @InjectView(R.id.btn_enable_voting) View mEnableVotingView;
    @InjectView(R.id.btn_add_suggestion) View mAddSuggestionView;
    @InjectView(R.id.btn_set_date) TextView mEventDateTextView;
    @InjectView(R.id.btn_enable_reminders) TextView mEventReminderSet;

    /**
     * Shared with the picker dialogs, which change it directly; null until a pick starts.
     */
    Calendar mEventTime;

    public static CreateEventStep2Fragment newInstance() {
        return new CreateEventStep2Fragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frgmt_create_event_2, container, false);
        ButterKnife.inject(this, view);

        if (savedInstanceState != null) {
            // The label is rebuilt from the restored calendar, so it has the same format as one
            // set by updateEventTime.
            mEventTime = (Calendar)savedInstanceState.getSerializable("eventTime");
            if (mEventTime != null) {
                SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, AppConfig.getDefaultLocale());
                mEventDateTextView.setText(sdf.format(mEventTime.getTime()));
            }
            // Voting is replayed by toggling once, which also tells the activity again and swaps
            // which of the date and suggestion views is visible.
            if (savedInstanceState.getBoolean("date_voting_enabled")) {
                toggleVotingEnabled();
            }
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved only when set; onCreateView treats a missing entry as no time chosen.
        if (mEventTime != null) {
            outState.putSerializable("eventTime", mEventTime);
        }
        outState.putBoolean("date_voting_enabled", mEnableVotingView.isSelected());
        super.onSaveInstanceState(outState);

    }

    @OnClick({R.id.btn_add_suggestion, R.id.btn_set_date})
    public void pickEventTime() {
        showDatePickerDialog();
    }

    private void showDatePickerDialog() {
        DialogFragment newFragment = new DatePickerFragment();
        // A new calendar at the current moment is made on each pick and passed by reference, so
        // the dialogs edit this fragment's event time, not a copy.
        mEventTime = Calendar.getInstance();
        ((DatePickerFragment)newFragment).setCalendarObject(mEventTime);
        // The child fragment manager makes this fragment the dialog's parent, which the dialogs
        // use to reach mEventTime and updateEventTime.
        newFragment.show(getChildFragmentManager(), "datePicker");
    }

    @OnClick(R.id.btn_enable_voting)
    void toggleVotingEnabled() {
        mEnableVotingView.setSelected(!mEnableVotingView.isSelected());
        if (getActivity() instanceof Callbacks) {
            ((Callbacks) getActivity()).setDateVotingEnabled(mEnableVotingView.isSelected());
        }

        if (mEnableVotingView.isSelected()) {
            mEventDateTextView.setVisibility(View.GONE);
            mAddSuggestionView.setVisibility(View.VISIBLE);
        } else {
            mEventDateTextView.setVisibility(View.VISIBLE);
            mAddSuggestionView.setVisibility(View.GONE);
        }
    }

    @OnClick(R.id.btn_enable_reminders)
    void onToggleEventReminder() {
        // Turning the reminder on only opens the options dialog, and the activity hears of it once
        // an option is picked; turning it off disables the reminder at once.
        mEventReminderSet.setSelected(!mEventReminderSet.isSelected());
        if (mEventReminderSet.isSelected()) {
             getOrCreateReminderOptionsDialog().show();
        } else if (getActivity() instanceof Callbacks){
            ((Callbacks)getActivity()).disableReminder();
        }
    }

    AlertDialog getOrCreateReminderOptionsDialog() {
        AlertDialog mReminderOptionsDialog = null;
        if (mReminderOptionsDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // The order of these options must match the index cases in
            // OnReminderOptionSelectedListener.
            String[] options = {"5 minutes before", "20 minutes before", "1 hour before", "1 day before"};
            builder.setTitle("When to remind:");
            builder.setItems(options, new OnReminderOptionSelectedListener());
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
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
            // Maps the tapped index to minutes in option order; index 3, "1 day before", gives 60
            // * 24 = 1440. Any other index leaves 0.
            int reminderMinutes = 0;
            switch (which) {
                case 0:
                    reminderMinutes = 5;
                    break;
                case 1:
                    reminderMinutes = 20;
                    break;
                case 2:
                    //1 hour
                    reminderMinutes = 60;
                    break;
                case 3:
                    //1 day
                    reminderMinutes = 60 * 24;
                    break;
            }

            if (getActivity() instanceof Callbacks) {
                ((Callbacks)getActivity()).enableReminder(reminderMinutes);
            }
            dialog.dismiss();
        }
    }

    /**
     * Called by the time dialog after it writes the hour and minute. It reports the calendar to
     * the activity, shows it formatted, shows the date label and hides the suggestion button.
     */
    void updateEventTime() {
        if (getActivity() instanceof Callbacks) {
            ((Callbacks)getActivity()).setEventTime(mEventTime);
        }
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, AppConfig.getDefaultLocale());

        mEventDateTextView.setText(sdf.format(mEventTime.getTime()));

        mEventDateTextView.setVisibility(View.VISIBLE);
        mAddSuggestionView.setVisibility(View.GONE);
    }

    /**
     * Implemented by the host activity; each call site checks for it, so a host without it gets no
     * updates.
     */
    public interface Callbacks {
        public void setEventTime(Calendar eventTime);
        public void setDateVotingEnabled(boolean enabled);
        public void enableReminder(int minutes);

        public void disableReminder();
    }

    /**
     * Date dialog that writes the picked day into the calendar it was given, then opens the time
     * dialog on that same calendar.
     */
    public static class DatePickerFragment extends DialogFragment
                                           implements DatePickerDialog.OnDateSetListener {

        Calendar mCalendar;
        /**
         * Set after the first onDateSet, so a repeated date callback neither changes the date
         * again nor opens a second time dialog.
         */
        boolean mFired = false;

        public void setCalendarObject(Calendar object) {
            mCalendar = object;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The step fragment is reachable because the dialog was shown through its child
            // fragment manager.
            if (mCalendar == null) { // recreated by the system: the picker works on the step's event time
                mCalendar = ((CreateEventStep2Fragment) getParentFragment()).mEventTime;
            }
            // Use the current date as the default date in the picker
            final int year = mCalendar.get(Calendar.YEAR);
            // Calendar.MONTH is zero-based, as DatePickerDialog expects, so it is passed through
            // unchanged.
            final int month = mCalendar.get(Calendar.MONTH);
            final int day = mCalendar.get(Calendar.DAY_OF_MONTH);

            DatePickerDialog datePicker = new DatePickerDialog(getActivity(), this, year, month, day);
            handleMinimumDate(datePicker);
            return datePicker;
        }

        private void handleMinimumDate(DatePickerDialog datePicker) {
            // Midnight today becomes the earliest selectable day, so today stays pickable but past
            // days do not. If the picker rejects this minimum, the error is logged and the dialog
            // opens without it.
            Calendar c = Calendar.getInstance();
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            try {
                datePicker.getDatePicker().setMinDate(c.getTimeInMillis());
            } catch(IllegalArgumentException ex) {
                Crashlytics.logException(ex);
            }
        }

        public void onDateSet(DatePicker view, int year, int month, int day) {
            if (! mFired) {
                // The month from the dialog is zero-based like Calendar.MONTH, so it is stored as
                // is.
                mCalendar.set(Calendar.YEAR, year);
                mCalendar.set(Calendar.MONTH, month);
                mCalendar.set(Calendar.DAY_OF_MONTH, day);

                showTimePickerDialog();
            }

            mFired = true;
        }

        private void showTimePickerDialog() {
            DialogFragment newFragment = new TimePickerFragment();
            ((TimePickerFragment)newFragment).setCalendarObject(mCalendar);
            // Shown through the step fragment's child manager, so the time dialog's parent is the
            // step fragment, not this date dialog.
            newFragment.show(getParentFragment().getChildFragmentManager(), "timePicker");
        }
    }

    public static class TimePickerFragment extends DialogFragment
                                           implements TimePickerDialog.OnTimeSetListener {

        /**
         * The same Calendar instance as the step fragment's mEventTime when opened from the date
         * dialog.
         */
        Calendar mCalendar;

        public void setCalendarObject(Calendar object) {
            mCalendar = object;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            if (mCalendar == null) { // recreated by the system: the picker works on the step's event time
                mCalendar = ((CreateEventStep2Fragment) getParentFragment()).mEventTime;
            }
            final int hour = mCalendar.get(Calendar.HOUR_OF_DAY);
            final int minute = mCalendar.get(Calendar.MINUTE);

            // Opens at the calendar's hour with minute 0, in 12-hour mode, using the 15-minute
            // stepping dialog below.
            return new ExtendedTimePickerDialog(getActivity(), this, hour, 0, false);
        }

        public void onTimeSet(TimePicker view, int hour, int minute) {
            // Writes into the shared calendar, so the step fragment already holds the full date
            // and time when updateEventTime runs.
            mCalendar.set(Calendar.HOUR_OF_DAY, hour);
            mCalendar.set(Calendar.MINUTE, minute);
            ((CreateEventStep2Fragment)getParentFragment()).updateEventTime();
        }

        /**
         * Time dialog whose minute spinner moves in 15-minute steps.
         */
        public class ExtendedTimePickerDialog extends TimePickerDialog {
            private static final int TIME_PICKER_INTERVAL = 15;
            /**
             * True while this dialog moves the minute itself, so the change callback that the move
             * can raise is neither rounded again nor passed on.
             */
            private boolean mIgnoreEvent = false;

            public ExtendedTimePickerDialog(Context context, int theme, OnTimeSetListener callBack, int hourOfDay,
                    int minute, boolean is24HourView) {
                super(context, theme, callBack, hourOfDay, minute, is24HourView);
            }

            public ExtendedTimePickerDialog(Context context, OnTimeSetListener callBack, int hourOfDay, int minute,
                    boolean is24HourView) {
                super(context, callBack, hourOfDay, minute, is24HourView);
            }

            @Override
            public void onTimeChanged(TimePicker picker, int hour, int minute) {

                if (!mIgnoreEvent) {
                    // Rounds toward the way the user stepped. A minute one above a multiple of 15
                    // counts as a step up and jumps to the next multiple; anything else counts as
                    // a step down and snaps to the lower one. From 15 up gives 16, floor 15,
                    // result 30; from 0 down wraps to 59, floor 45, result 45; from 45 up gives
                    // 46, then 60, which wraps to 0.
                    if (minute % TIME_PICKER_INTERVAL != 0) {
                        int minuteFloor = minute - (minute % TIME_PICKER_INTERVAL);
                        minute = minuteFloor + (minute == minuteFloor + 1 ? TIME_PICKER_INTERVAL : 0);
                        if (minute == 60) minute = 0;

                        mIgnoreEvent = true;
                        picker.setCurrentMinute(minute);
                        mIgnoreEvent = false;
                    }
                    // The base dialog only sees minutes on the 15-minute grid.
                    super.onTimeChanged(picker, hour, minute);
                }

            }
        }

    }
}
