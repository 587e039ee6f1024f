/*
 * Lets the user pick a Foursquare venue near their last known location and return it to the
 * calling activity. When the view is created it searches with no query near the last GPS fix,
 * falling back to the network provider; the search button or a keyboard action repeats the search
 * with the typed text. Each search increments searchRequestId, and responses carrying an older id
 * are dropped, so only the latest search updates the list. Tapping a row finishes the activity
 * with RESULT_OK and the Place under "place".
 */
package com.dalderel.letsapp.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.google.android.gms.maps.model.LatLng;
import com.dalderel.letsapp.R;
import com.dalderel.letsapp.data.LoadingTaskUiParams;
import com.dalderel.letsapp.data.Place;
import com.dalderel.letsapp.net.ResponseListener;
import com.dalderel.letsapp.social.FoursquareUtilities;
import com.dalderel.letsapp.util.Logr;

import java.util.LinkedList;
import java.util.List;

public class FoursquarePlaceSearchFragment extends Fragment implements View.OnClickListener, ResponseListener, AdapterView.OnItemClickListener, TextView.OnEditorActionListener {

    @InjectView(R.id.edtxt_search_query)
    EditText edtxtSearchQuery;
    @InjectView(R.id.btn_search)
    Button mSearchButton;
    View mView;
    @InjectView(R.id.prgrs_search)
    View prgrsLoading;
    @InjectView(R.id.lst_places)
    ListView lstPlaces;
    PlacesListAdapter adapterPlaces;

    Place selectedPlace;
    List<Place> places;
    /**
     * Id of the latest search; the callbacks compare against it to ignore older responses.
     */
    int searchRequestId = 0;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.frgmt_foursquare_search, container, false);
        // Must run before the bound fields below are used.
        ButterKnife.inject(this, mView);
        edtxtSearchQuery.setOnEditorActionListener(this);
        mSearchButton.setOnClickListener(this);
        adapterPlaces = new PlacesListAdapter();
        // Starts empty so the adapter's getCount works before the first result.
        adapterPlaces.setPlaces(new LinkedList<Place>());
        lstPlaces.setAdapter(adapterPlaces);
        lstPlaces.setOnItemClickListener(this);
        //Make the current loaction automatic search
        LocationManager mLocationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        // Uses only a cached fix; if neither provider has one, no automatic search starts.
        Location location = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location != null) {
            // Incremented before the request so the response's id matches the current value.
            searchRequestId++;
            OnSearchStarted();
            FoursquareUtilities.searchVenues(searchRequestId, null, new LatLng(location.getLatitude(), location.getLongitude()), this);
        } else {
            location = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (location != null) {
                searchRequestId++;
                OnSearchStarted();
                FoursquareUtilities.searchVenues(searchRequestId, null, new LatLng(location.getLatitude(), location.getLongitude()), this);
            }
        }
        return mView;
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_search:
                startFoursquareSearch();
                break;
        }
    }

    void startFoursquareSearch() {
        //Searh for the last known location
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard so the results list is visible.
        imm.hideSoftInputFromWindow(edtxtSearchQuery.getWindowToken(), 0);

        LocationManager mLocationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        Location location = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location != null) {
            searchRequestId++;
            OnSearchStarted();
            FoursquareUtilities.searchVenues(searchRequestId, edtxtSearchQuery.getText().toString(), new LatLng(location.getLatitude(), location.getLongitude()), this);
        } else {
            location = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (location != null) {
                searchRequestId++;
                OnSearchStarted();
                FoursquareUtilities.searchVenues(searchRequestId, edtxtSearchQuery.getText().toString(), new LatLng(location.getLatitude(), location.getLongitude()), this);
            }
        }
    }

    /**
     * Sends selectedPlace, which onItemClick sets to the same object it passes in.
     */
    void onPlacePicked(Place placeData) {
        Intent data = new Intent();
        data.putExtra("place", selectedPlace);
        getActivity().setResult(Activity.RESULT_OK, data);
        getActivity().finish();
    }

    void OnSearchStarted() {
        prgrsLoading.setVisibility(View.VISIBLE);
        lstPlaces.setVisibility(View.GONE);
    }

    void OnSearchFinished() {
        prgrsLoading.setVisibility(View.GONE);
        lstPlaces.setVisibility(View.VISIBLE);
    }


    @Override
    public void onStart(int id, String url, LoadingTaskUiParams properties) {

    }

    @Override
    public void onSuccess(int id, String url, String response, LoadingTaskUiParams properties, boolean isFromCache) {
        if (id == searchRequestId) {
            OnSearchFinished();
            places = FoursquareUtilities.parseVenues(response);
            adapterPlaces.setPlaces(this.places);
            // The adapter keeps no observers, so setting it again is what makes the list reload.
            lstPlaces.setAdapter(adapterPlaces);
            Logr.d("com.dalderel.letsapp", "Places read: " + String.valueOf(places.size()));
        }
    }

    @Override
    public void onFailure(int id, String url, String response, int responseCode, LoadingTaskUiParams properties, boolean isFromCache) {
        // A response can arrive after the fragment is detached, when there is no activity for the
        // toast.
        if (id == searchRequestId && getActivity() != null) {
            OnSearchFinished();
            Toast.makeText(getActivity(), "Sorry, there was an error retrieving places from Foursquare.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onFinish(int id, String url, String response, int responseCode, LoadingTaskUiParams properties, boolean isFromCache) {

    }

    /**
     * Minimal adapter: it stores no observers, every item id is 0, and isEmpty is false even for
     * an empty list.
     */
    class PlacesListAdapter implements ListAdapter {

        List<Place> places;

        public void setPlaces(List<Place> pPlaces) {
            this.places = pPlaces;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver dataSetObserver) {

        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {

        }

        @Override
        public int getCount() {
            // places must not be null; onCreateView sets an empty list first.
            return places.size();
        }

        @Override
        public Object getItem(int i) {
            return places.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            View itemView = convertView;
            // Reuses a recycled row when the list offers one and inflates a new one only
            // otherwise.
            if (convertView == null) {
                itemView = getActivity().getLayoutInflater().inflate(R.layout.list_item_place, viewGroup, false);
            }
            TextView textView = (TextView) itemView.findViewById(R.id.txt_place_name);
            textView.setText(places.get(i).name);

            TextView addressView = (TextView) itemView.findViewById(R.id.txt_place_address);
            addressView.setText(places.get(i).address);

            return itemView;
        }

        @Override
        public int getItemViewType(int i) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public boolean isEmpty() {
            return false;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public boolean isEnabled(int i) {
            return true;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Indexes the fragment's list, which is the same list the adapter shows after onSuccess.
        selectedPlace = places.get(position);
        onPlacePicked(selectedPlace);
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        // Every editor action starts a search; returning true marks the action as handled.
        startFoursquareSearch();
        return true;
    }
}
