/*
 * Shows a month calendar that highlights days with events and opens an events list for a tapped
 * day. Each month change calls ApiRouter.getEventsList with a request id built from year and
 * month. onSuccess parses the JSON event list and stores a date-to-drawable map under that id,
 * then merges the maps of all loaded months, reapplies the backgrounds and refreshes the calendar.
 * onStart and onFinish raise and lower the host activity's loading count when it is a
 * BaseAuthenticatedActivity; failures are ignored.
 */
package com.dalderel.letsapp.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.reflect.TypeToken;
import com.dalderel.letsapp.BaseAuthenticatedActivity;
import com.dalderel.letsapp.EventsListActivity;
import com.dalderel.letsapp.R;
import com.dalderel.letsapp.api.ApiRouter;
import com.dalderel.letsapp.data.Event;
import com.dalderel.letsapp.data.LoadingTaskUiParams;
import com.dalderel.letsapp.data.gson.GsonHelper;
import com.dalderel.letsapp.net.ResponseListener;
import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class EventsCalendarFragment extends CaldroidFragment implements ResponseListener {


    /**
     * Created only once, so a repeated onCreate keeps the same listener.
     */
    private CaldroidListener mCaldroidListener;
    /**
     * Keyed by request id, so a month that is loaded again replaces its own entry instead of
     * adding one.
     */
    private SparseArray<HashMap<Date, Integer>> mEventDatesBackgroundsByMonth;
    /**
     * Union of all months' highlighted dates; rebuilt by updateEventDates.
     */
    private HashMap<Date, Integer> mEventDatesBackgrounds;

    public EventsCalendarFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (mCaldroidListener == null) {
            mCaldroidListener = new CalendarListener();
        }

        mEventDatesBackgroundsByMonth = new SparseArray<>();
        mEventDatesBackgrounds = new HashMap<>();

        setCaldroidListener(mCaldroidListener);

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    class CalendarListener extends CaldroidListener {

        @Override
        public void onSelectDate(Date date, View view) {
            Intent eventsListIntent = new Intent(getActivity(), EventsListActivity.class);
            eventsListIntent.putExtra("list_mode", EventsListFragment.MODE_EVENTS_BY_DATE);
            // The date is sent as text with a time part, formatted in the default locale and time
            // zone.
            eventsListIntent.putExtra("list_filter", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(date));
            startActivity(eventsListIntent);
        }

        @Override
        public void onChangeMonth(int month, int year) {
            // The id is the year's digits followed by the month's, unpadded, so month 3 appends
            // "3" and month 11 appends "11"; onSuccess keys the month's dates by it.
            ApiRouter.getEventsList(Integer.parseInt(String.valueOf(year) + String.valueOf(month)), year, month, null, EventsCalendarFragment.this, getActivity());
            super.onChangeMonth(month, year);
        }


    }


    private void updateEventDates() {
        // Rebuilt from scratch each time, so dates from a month's earlier response do not linger.
        mEventDatesBackgrounds.clear();

        for (int i = 0; i < mEventDatesBackgroundsByMonth.size(); i++) {
            mEventDatesBackgrounds.putAll(mEventDatesBackgroundsByMonth.valueAt(i));
        }

        for (Date date : mEventDatesBackgrounds.keySet()) {
            // Each entry holds a drawable resource id that is resolved to a drawable here.
            setBackgroundDrawableForDate(getResources().getDrawable(mEventDatesBackgrounds.get(date)), date);
        }
    }

    @Override
    public void onStart(int id, String url, LoadingTaskUiParams properties) {
        if (getActivity() instanceof BaseAuthenticatedActivity) {
            ((BaseAuthenticatedActivity) getActivity()).addLoadingTask();
        }
    }

    @Override
    public void onSuccess(int id, String url, String response, LoadingTaskUiParams properties, boolean isFromCache) {
        List<Event> eventsList = null;

        // The response is expected to be a JSON array of events; each becomes an Event through the
        // app's Gson setup.
        eventsList = GsonHelper.getGson().fromJson(response, new TypeToken<List<Event>>() {
        }.getType());


        HashMap<Date, Integer> highlightedDates = new HashMap<Date, Integer>();
        for (Event event : eventsList) {
            // Keyed by each event's start time, so events starting at the same instant share one
            // entry.
            highlightedDates.put(event.starts_at.getTime(), R.drawable.bk_calendar_date);
        }
        // id is the month's request id, so this month's earlier result is replaced.
        mEventDatesBackgroundsByMonth.put(id, highlightedDates);
        updateEventDates();
        // Redraws the calendar so the new backgrounds appear.
        refreshView();
    }

    @Override
    public void onFailure(int id, String url, String response, int responseCode, LoadingTaskUiParams properties, boolean isFromCache) {

    }

    @Override
    public void onFinish(int id, String url, String response, int responseCode, LoadingTaskUiParams properties, boolean isFromCache) {
        if (getActivity() instanceof BaseAuthenticatedActivity) {
            ((BaseAuthenticatedActivity) getActivity()).removeLoadingTask();
        }
    }
}
