/*
 * Lets the user define a custom place from a name, an address and an optional map point, then
 * posts it through ApiRouter. onCreateView inflates the layout, adds a CustomMapFragment to the
 * map container and wires the address autocomplete, and the map fragment calls initMap back once
 * its own view exists. A tap on the map drops one marker and reverse-geocodes that point on a
 * background thread into the address field. Picking a suggestion instead runs GetGooglePlacesTask,
 * whose first result is marked and then checked by GetLatLngLocationInfo. The Done button leads to
 * finishEntry, and a successful save ends the activity with the place as its result.
 */
package com.dalderel.letsapp.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.dalderel.letsapp.AppConfig;
import com.dalderel.letsapp.R;
import com.dalderel.letsapp.adapter.AddressesAutoCompleteAdapter;
import com.dalderel.letsapp.api.ApiRouter;
import com.dalderel.letsapp.data.LoadingTaskUiParams;
import com.dalderel.letsapp.data.Location;
import com.dalderel.letsapp.data.Place;
import com.dalderel.letsapp.net.ResponseListener;
import com.dalderel.letsapp.util.Logr;
import com.dalderel.letsapp.view.Toolbar;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the map's tap listener in initMap and passed as the response listener in
 * submitPlace, so both map taps and the save reply come back to this instance.
 */
public class NewCustomPlaceFragment extends Fragment implements GoogleMap.OnMapClickListener, ResponseListener {

    /**
     * Zoom used after a place search moves the camera; STREET_VIEW_ZOOM_LEVEL is used after a
     * point check. Both are 16, against the wider zoom 9 that initMap starts with.
     */
    static final int STARTING_ZOOM_LEVEL = 16;
    static final int STREET_VIEW_ZOOM_LEVEL = 16;
    /**
     * Request id handed to ApiRouter in submitPlace; onSuccess acts only on a reply carrying this
     * id.
     */
    static final int REQ_SAVE_PLACE = 1;
    /**
     * Child map added in onCreateView; it holds only a weak reference back to this fragment.
     */
    CustomMapFragment mMapFragment;
    /**
     * May still be null when read in onCreateView, so initMap reads it again once the map
     * fragment's view has been created.
     */
    GoogleMap mMap;
    AddressesAutoCompleteAdapter adapter;
    /**
     * The point the user chose, set by a map tap or by the first search result; submitPlace sends
     * its current position, or null when no marker was ever set.
     */
    Marker mMarker;
    AutoCompleteTextView mPlaceAddressEditText;
    EditText mPlaceNameEditText;
    /**
     * Rebuilt on every onCreateView; finishEntry fills its name and address, and onSuccess returns
     * it under the "place" extra.
     */
    Place mPlace;
    Toolbar mToolbar;
    View mView;
    /**
     * The latest search and point check; each is cancelled before a replacement starts, so only
     * the newest one reaches its onPostExecute.
     */
    GetGooglePlacesTask getGooglePlacesTask;
    GetLatLngLocationInfo getLocationInfo;
    /**
     * Filled by GetLatLngLocationInfo only when country, city, state and address were all found.
     */
    Location newAddress;
    /**
     * Shown in GetLatLngLocationInfo.onPreExecute and dismissed at the end of its onPostExecute.
     */
    ProgressDialog checkingPinDialog;

    /**
     * The order matters here: setParent comes before the map fragment is added so that its
     * onCreateView can call initMap, and ButterKnife.inject runs after inflation so that
     * bar_btn_right exists.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.frgmt_new_custom_location, container, false);
        // A new Place each time the view is built, so a recreated view starts with no name or
        // address.
        mPlace = new Place();
        // Perform map specific configurations
        GoogleMapOptions mapOptions = new GoogleMapOptions()
                .compassEnabled(false)
                .mapType(GoogleMap.MAP_TYPE_NORMAL)
                .rotateGesturesEnabled(false)
                .scrollGesturesEnabled(true)
                .tiltGesturesEnabled(true)
                .zoomControlsEnabled(true)
                .zoomGesturesEnabled(true)
                .zOrderOnTop(false);
        // override support map fragment and add it to the view along with some configurations
        mMapFragment = CustomMapFragment.newInstance(mapOptions);
        mMapFragment.setParent(this);
        // The activity's support fragment manager is used, so the container lookup below also
        // finds a map left there by an earlier view of this fragment.
        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment oldMap = fm.findFragmentById(R.id.lyt_place_map_container);
        if (oldMap != null) {
            ft.remove(oldMap); // the map of an earlier view of this fragment: a recreated view gets a new one
        }
        ft.add(R.id.lyt_place_map_container, mMapFragment);
        // commit only schedules the transaction, so the map fragment has no view yet when getMap
        // is called on the next line; initMap fetches the map again later.
        ft.commit();
        mMap = mMapFragment.getMap();
        mPlaceNameEditText = (EditText) mView.findViewById(R.id.txt_place_name);
        mPlaceAddressEditText = (AutoCompleteTextView) mView.findViewById(R.id.txt_place_address);
        adapter = new AddressesAutoCompleteAdapter(getActivity(), R.layout.autocomplete_item_view);
        mPlaceAddressEditText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Hides the keyboard so the search result markers and the progress dialog are not
                // covered.
                InputMethodManager imm = (InputMethodManager) getActivity()
                        .getApplicationContext().getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getActivity().getCurrentFocus()
                        .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                // Cancelling the running search keeps an older result from redrawing the marker
                // after the new one.
                if (getGooglePlacesTask != null) {
                    getGooglePlacesTask.cancel(true);
                }
                getGooglePlacesTask = new GetGooglePlacesTask();
                // The suggestion text at the tapped position becomes the text-search query.
                getGooglePlacesTask.execute(adapter.getItem(position));
            }
        });
        // Suggestions appear only after four characters are typed, so three typed characters show
        // nothing.
        mPlaceAddressEditText.setThreshold(4);
        mPlaceAddressEditText.setAdapter(adapter);
        mToolbar = (Toolbar) mView.findViewById(R.id.toolbar);
        mToolbar.setBackgroundColor(getResources().getColor(R.color.palette_create_event_complement));
        mToolbar.setTitleTextColor(getResources().getColor(R.color.palette_create_event));
        mToolbar.setTitle("Add Place");
        mToolbar.getRightButton().setVisibility(View.VISIBLE);
        mToolbar.getRightButton().setText("Done");
        mToolbar.getRightButton().setTextColor(getResources().getColor(R.color.palette_create_event));
        // Binds bar_btn_right to finishEntry through the generated injector.
        ButterKnife.inject(this, mView);
        ViewGroup mapContainer = (ViewGroup) mView.findViewById(R.id.lyt_place_map_container);
        mapContainer.requestTransparentRegion(mapContainer);
        return mView;
    }

    /**
     * Called from CustomMapFragment.onCreateView after the map view exists; if getMap still
     * returns null, no tap listener is set and map taps never reach onMapClick.
     */
    void initMap() {
        mMap = mMapFragment.getMap();
        if (mMap != null) {
            if (mMap != null) {
                mMap.setMyLocationEnabled(true);
                mMap.setOnMapClickListener(this);
            }
            // Fixed starting camera target at zoom 9, replaced once a search or a check moves the
            // camera.
            LatLng latLng = new LatLng(30.0444196, 31.23571160000006);
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 9));
        }
    }

    /**
     * Checks the name before the address: with both fields empty, only the name field shows an
     * error and nothing is sent.
     */
    @OnClick(R.id.bar_btn_right)
    public void finishEntry() {
        String name = mPlaceNameEditText.getText().toString();
        if (name.isEmpty()) {
            mPlaceNameEditText.setError("Name can't be empty");
        } else {
            String address = mPlaceAddressEditText.getText().toString();
            if (address.isEmpty()) {
                mPlaceAddressEditText.setError("Address can't be empty");
            } else {
                mPlace.name = name;
                mPlace.address = address;
                submitPlace(mPlace);
            }
        }
    }

    /**
     * Sends name, address and the marker's position at submit time, with null when there is no
     * marker; the reply comes back through onSuccess or onFailure under REQ_SAVE_PLACE.
     */
    void submitPlace(Place place) {
        LatLng loc = null;
        if (mMarker != null)
            loc = mMarker.getPosition();
        ApiRouter.postAddCustomLocation(REQ_SAVE_PLACE, place.name, place.address, loc, this, getActivity());
    }

    @Override
    public void onMapClick(LatLng latLng) {
        // A final copy so the background Runnable can capture the tapped point.
        final LatLng markerPosition = latLng;
        if (mMap != null) {
            mMap.clear();
        }
        mMarker = null;
        if (mMarker == null) {
            mMarker = mMap.addMarker(new MarkerOptions().position(latLng)
                    .draggable(true));
        }
        mMarker.setPosition(latLng);
        // Reverse geocode the clicked point and show it in the address field
        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                String EMPTY = "";
                // Stops when the fragment has lost its activity before the thread ran, or when the
                // platform has no geocoder backend.
                if (getActivity() == null || !Geocoder.isPresent()) {
                    return;
                }
                Geocoder gc = new Geocoder(getActivity());
                final LatLng point = markerPosition;
                try {
                    // Asks for at most one address; only that first address is used.
                    List<Address> addresses = gc.getFromLocation(point.latitude,
                            point.longitude, 1);
                    String fullAddress = EMPTY;
                    for (int x = 0; x <= addresses.get(0)
                            .getMaxAddressLineIndex(); x++) {
                        if (x != 0) {
                            fullAddress += "\n";
                        }
                        fullAddress += addresses.get(0).getAddressLine(x);
                    }
                    // The text is set only while the field exists and the fragment is still
                    // attached.
                    if (addresses.size() > 0
                            && mPlaceAddressEditText != null
                            && getActivity() != null) {
                        final String fullAddress_ = fullAddress;
                        // Views may only be changed on the UI thread, so the result is posted back
                        // there.
                        getActivity()
                                .runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        mPlaceAddressEditText.setText(fullAddress_);
                                    }
                                });
                    }
                } catch (Exception e) {
                    // Any failure, including a lookup IOException, is reported to Crashlytics and
                    // leaves the address field as it was.
                    Crashlytics.logException(e);
                }
            }
        });
        t.start();
    }

    @Override
    public void onSuccess(int reqId, String stringPath, String responseString, LoadingTaskUiParams uiProps, boolean isFromCache) {
        if (reqId == REQ_SAVE_PLACE) {
            mView.findViewById(R.id.lyt_loading).setVisibility(View.GONE);
            Intent i = new Intent();
            i.putExtra("place", mPlace);
            // If the reply arrives after the fragment was detached, nothing is returned and the
            // activity is not finished.
            if (getActivity() != null) {
                getActivity().setResult(getActivity().RESULT_OK, i);
                getActivity().finish();
            }
        }
    }

    @Override
    public void onFailure(int reqId, String stringPath, String response, int error, LoadingTaskUiParams uiProps, boolean isFromCache) {
        // Any failure only hides the loading layout; both fields keep their text, so Done can be
        // pressed again.
        mView.findViewById(R.id.lyt_loading).setVisibility(View.GONE);
    }

    @Override
    public void onStart(int reqId, String stringPath, LoadingTaskUiParams uiProps) {
    }

    @Override
    public void onFinish(int reqId, String stringPath, String response, int error, LoadingTaskUiParams uiProps, boolean isFromCache) {
    }

    /**
     * Map fragment that carries its GoogleMapOptions in its arguments and hands control back to
     * the parent once its view exists. The weak reference means the map never keeps the parent
     * alive.
     */
    public static class CustomMapFragment extends SupportMapFragment {
        /**
         * Argument key for the options bundled by newInstance(GoogleMapOptions).
         */
        private static final String SUPPORT_MAP_BUNDLE_KEY = "MapOptions";

        WeakReference<NewCustomPlaceFragment> parentFragment;

        /**
         * Creates the fragment without options, so the map uses its defaults.
         */
        public static CustomMapFragment newInstance() {
            return new CustomMapFragment();
        }

        public static CustomMapFragment newInstance(GoogleMapOptions mapOptions) {
            Bundle bundle = new Bundle();
            bundle.putParcelable(SUPPORT_MAP_BUNDLE_KEY, mapOptions);
            CustomMapFragment customMapFragment = new CustomMapFragment();
            customMapFragment.setArguments(bundle);
            return customMapFragment;
        }

        /**
         * Must be called before the view is created, or onCreateView finds no parent and initMap
         * never runs.
         */
        public void setParent(NewCustomPlaceFragment pParentFragment) {
            parentFragment = new WeakReference<NewCustomPlaceFragment>(pParentFragment);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup parent,
                                 Bundle savedInstanceState) {
            // super runs first so the map exists before the parent's initMap reads getMap.
            View v = super.onCreateView(inflater, parent, savedInstanceState);
            // The reference can be unset or already cleared; the map is then shown but not set up,
            // with no tap listener.
            if (parentFragment != null && parentFragment.get() != null) {
                parentFragment.get().initMap();
            }
            return v;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            // The tip appears each time the map view is created, including when the view is
            // rebuilt.
            if (getActivity() != null) {
                Toast tip = Toast.makeText(getActivity(), "To add the exact co-ordinates of your location, press on the desired location on the map.", Toast.LENGTH_LONG);
                tip.setGravity(Gravity.CENTER, 0, 0);
                tip.show();
            }
            super.onViewCreated(view, savedInstanceState);
        }
    }

    /**
     * Reverse-geocodes one point through the geocode web service in the background and stores the
     * parsed values in fields rather than returning them. onPostExecute then checks that the
     * required parts exist and marks the point. An AsyncTask runs only once, so each check needs a
     * new instance.
     */
    public class GetLatLngLocationInfo extends AsyncTask<LatLng, Void, String> {
        public static final String COUNTRY = "country";
        public static final String ADMINISTRATIVE_LEVEL_1 = "administrative_area_level_1";
        public static final String LOCALITY = "locality";
        public static final String ROUTE = "route";
        public static final String POSTAL_CODE = "postal_code";
        public static final String SUBLOCALITY = "sublocality";
        public static final String NEIGHBORHOOD = "neighborhood";

        public static final String ESTABLISHMENT = "establishment";
        /**
         * Kept so onPostExecute can place the marker and log the coordinates.
         */
        LatLng point;
        String cityShort = "";
        String cityLong = "";
        String stateShort = "";
        String stateLong = "";
        String address = "";
        String zipCode = "";
        String countryShort = "";
        String countryLong = "";
        String establishment = "";
        String neighborhood = "";
        String sublocality = "";


        @Override
        protected String doInBackground(LatLng... params) {
            // Only params[0] is used; the result travels through the fields, so onPostExecute
            // receives null.
            manualGeoCodingCall(params[0]);
            return null;
        }

        protected void manualGeoCodingCall(LatLng point) {
            this.point = point;
            String path = String.format(Locale.ENGLISH, AppConfig.getGoogleMapsUrl() + "/geocode/json?latlng="
                            + Double.toString(point.latitude) + "," + Double.toString(point.longitude) + "&sensor=true"
                            + "&language=" + Locale.getDefault().getCountry()
                    , point.latitude, point.longitude);

            Logr.v("MANUAL GEOCODING", "fetching path : " + path);
            HttpGet getRequest = new HttpGet(path);

            getRequest.setHeader("Accept", "text/html;charset=UTF-8");
            getRequest.setHeader("Accept-Charset", "UTF-8");
            HttpResponse response;
            HttpClient client = new DefaultHttpClient();
            StringBuilder stringBuilder = new StringBuilder();
            try {
                response = client.execute(getRequest);
                HttpEntity entity = response.getEntity();
                InputStreamReader stream = new InputStreamReader(entity.getContent(), "UTF-8");
                int b;
                // Reads the UTF-8 body one character at a time until read returns -1 at end of
                // stream.
                while ((b = stream.read()) != -1) {
                    stringBuilder.append((char) b);
                }

                JSONObject resultQueryObject = new JSONObject();
                resultQueryObject = new JSONObject(stringBuilder.toString());

                String status = resultQueryObject.getString("status");
                // Any other status leaves every field empty, and onPostExecute then reports the
                // location as not supported.
                if ("OK".equalsIgnoreCase(status)) {
                    JSONArray results = resultQueryObject.getJSONArray("results");
                    // The first value found wins, and later results never overwrite it: if
                    // results[0] has locality "A" and results[1] has "B", cityShort stays "A".
                    for (int i = 0; i < results.length(); i++) {
                        JSONObject placeObj = results.getJSONObject(i);
                        if (!placeObj.isNull("formatted_address")) {
                            String curAddress = placeObj.getString("formatted_address");
                            // The address comes from the first result that has a
                            // formatted_address.
                            if (this.address.equals("")) {
                                address = curAddress;
                            }
                        }
                        JSONArray addressComponents = placeObj.getJSONArray("address_components");
                        for (int j = 0; j < addressComponents.length(); ++j) {
                            JSONObject component = addressComponents.getJSONObject(j);
                            JSONArray types = component.getJSONArray("types");
                            // A component can carry several types; each type is tested on its own,
                            // so one component can fill more than one field.
                            for (int k = 0; k < types.length(); ++k) {
                                String type = types.getString(k);
                                if (type.equals(LOCALITY)) {
                                    String curCityShort = component
                                            .getString("short_name");
                                    // cityLong is set only together with cityShort, which keeps
                                    // the short and long names from the same component.
                                    if (cityShort.equals("")) {
                                        cityShort = curCityShort;
                                        String curCityLong = component.getString("long_name");
                                        cityLong = curCityLong;
                                    }
                                }
                                if (type.equals(ADMINISTRATIVE_LEVEL_1)) {
                                    String curStateShort = component
                                            .getString("short_name");
                                    if (stateShort.equals("")) {
                                        stateShort = curStateShort;
                                        String curStateLong = component
                                                .getString("long_name");
                                        stateLong = curStateLong;
                                    }
                                }
                                if (type.equals(POSTAL_CODE)) {
                                    String curPostalShort = component
                                            .getString("short_name");
                                    // The postal code is taken from short_name only.
                                    if (zipCode.equals("")) {
                                        zipCode = curPostalShort;
                                    }
                                }
                                if (type.equals(COUNTRY)) {
                                    String curCountryLong = component
                                            .getString("long_name");
                                    if (countryShort.equals("")) {
                                        countryShort = component
                                                .getString("short_name");
                                        countryLong = component
                                                .getString("long_name");
                                    }
                                }
                                if (type.equals(ESTABLISHMENT)) {
                                    String curEstab = component
                                            .getString("long_name");
                                    if (establishment.equals("")) {
                                        establishment = component
                                                .getString("long_name");
                                    }
                                }
                                if (type.equals(SUBLOCALITY)) {
                                    String curEstab = component
                                            .getString("long_name");
                                    if (sublocality.equals("")) {
                                        sublocality = component
                                                .getString("long_name");
                                    }
                                }
                                if (type.equals(NEIGHBORHOOD)) {
                                    String curEstab = component
                                            .getString("long_name");
                                    if (neighborhood.equals("")) {
                                        neighborhood = component
                                                .getString("long_name");
                                    }
                                }
                            }
                        }
                        // Built only for the log line that follows.
                        String fullAddress = address
                                + ", " + cityLong + ", " + stateLong + " "
                                + zipCode + ", " + countryLong;
                        Logr.v("CITY AND STATE", fullAddress);
                    }
                }
            } catch (ClientProtocolException e) {
                // Errors are logged only; fields filled before the failure keep their values, and
                // onPostExecute still runs with them.
                Logr.e("MANUAL GEOCODING", "Error calling Google geocode webservice.", e);
            } catch (IOException e) {
                Logr.e("MANUAL GEOCODING", "Error calling Google geocode webservice.", e);
            } catch (JSONException e) {
                Logr.e("MANUAL GEOCODING", "Error parsing Google geocode webservice response.", e);
            }
        }


        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the request; clearing the map removes the search marker
            // while the point is checked.
            checkingPinDialog = ProgressDialog.show(getActivity(), "",
                    "Checking Place", true);
            if (mMap != null) {
                mMap.clear();
            }
        }

        @Override
        protected void onPostExecute(String finalLocation) {
            // With no locality, the city falls back to the state: a point found only at state
            // level with short "FL" and long "Florida" gets cityShort "FL" and cityLong "Florida".
            if (cityShort.length() == 0) {
                cityShort = stateShort;
                cityLong = stateLong;
            }

            // Country, city (after the fallback), state short name and address are required; zip
            // code, establishment, sublocality and neighborhood may be empty.
            if (countryShort.length() == 0 || cityShort.length() == 0 || stateShort.length() == 0 || address.length() == 0) {
                Logr.v("FIELDS", "NOT ALL FOUND");

                Logr.v("ADDRESS", address + " ");
                Logr.v("STATELONG", stateLong + " ");
                Logr.v("STATE SHORT", stateShort + " ");
                Logr.v("ZIPCODE", zipCode + " ");
                Logr.v("LAT", point.latitude + " ");
                Logr.v("LONG", point.longitude + " ");
                Logr.v("CITY LONG", cityLong + " ");
                Logr.v("CITY SHORT", cityShort + " ");
                Logr.v("COUNTRY LONG", countryLong + " ");
                Logr.v("COUNTRY SHORT", countryShort + " ");
                Logr.v("ESTABLISHMENT", establishment + " ");
                Logr.v("SUBLOCALITY", sublocality + " ");
                Logr.v("NEIGHBORHOOD", neighborhood + " ");


                // No marker is added in this branch, so the map stays as onPreExecute left it,
                // cleared.
                Toast.makeText(getActivity(), "The location is not supported",
                        Toast.LENGTH_LONG).show();
            } else {

                if (zipCode.length() == 0) {
                    // A missing postal code is stored as "00000".
                    zipCode = "00000";
                }


                newAddress = new Location();
                newAddress.setAddressLine1(address);
                newAddress.setState(stateLong);
                newAddress.setStateShort(stateShort);
                newAddress.setZipCode(zipCode);
                newAddress.setLatitude(point.latitude);
                newAddress.setLongitude(point.longitude);
                newAddress.setCity(cityLong);
                newAddress.setCityShort(cityShort);
                newAddress.setCountry(countryLong);
                newAddress.setCountryShort(countryShort);
                newAddress.setEstablishment(establishment);
                newAddress.setNeighborhood(neighborhood);
                newAddress.setSublocality(sublocality);

                Logr.v("FIELDS", "ALL FOUND");
                Logr.v("ADDRESS", address + " ");
                Logr.v("STATELONG", stateLong + " ");
                Logr.v("STATE SHORT", stateShort + " ");
                Logr.v("ZIPCODE", zipCode + " ");
                Logr.v("LAT", point.latitude + " ");
                Logr.v("LONG", point.longitude + " ");
                Logr.v("CITY LONG", cityLong + " ");
                Logr.v("CITY SHORT", cityShort + " ");
                Logr.v("COUNTRY LONG", countryLong + " ");
                Logr.v("COUNTRY SHORT", countryShort + " ");
                Logr.v("ESTABLISHMENT", establishment + " ");
                Logr.v("SUBLOCALITY", sublocality + " ");
                Logr.v("NEIGHBORHOOD", neighborhood + " ");

                // The marker title uses the address plus short city, state and country names, for
                // example "12 Main St, City, ST CC".
                String text = newAddress.getAddressLine1()
                        + ", " + newAddress.getCityShort() + ", "
                        + newAddress.getStateShort() + " "
                        + newAddress.getCountryShort();
                LatLng lat = new LatLng(newAddress.getLatitude(), newAddress
                        .getLongitude());
                if (mMap != null)
                    mMap.addMarker(new MarkerOptions().title(text).position(lat))
                            .showInfoWindow();
                if (mMap != null)
                    mMap.moveCamera(
                            CameraUpdateFactory.newLatLngZoom(lat, STREET_VIEW_ZOOM_LEVEL));
            }
            // Dismissed on both branches, so the dialog closes whether or not the point passed.
            checkingPinDialog.dismiss();
        }


    }

    /**
     * Runs a text search for the chosen suggestion and turns each result into an Address whose
     * feature name is formatted_address and whose coordinates come from geometry.location.
     * onPostExecute marks the first result and passes its point to GetLatLngLocationInfo.
     */
    public class GetGooglePlacesTask extends
            AsyncTask<String, Void, String> {

        public final String GOOGLE_REVERSE_GEOCODE_URL = AppConfig.getGoogleMapsUrl() + "/geocode/json";
        public final String GOOGLE_PLACES_AUTO_COMPLETE = AppConfig.getGoogleMapsUrl() + "/place/autocomplete/json";
        public final String GOOGLE_PLACES_URL = AppConfig.getGoogleMapsUrl() + "/place/textsearch/json";

        public static final String COUNTRY = "country";
        public static final String ADMINISTRATIVE_LEVEL_1 = "administrative_area_level_1";
        public static final String LOCALITY = "locality";
        public static final String ROUTE = "route";
        public static final String POSTAL_CODE = "postal_code";
        /**
         * Percent-encoded space, colon and vertical bar, added straight into the URL so they are
         * not encoded again.
         */
        static final String SPACE = "%20";
        static final String COLON = "%3A";
        static final String VERTICAL_BAR = "%7C";
        public static final String QUERY = "query";
        public static final String KEY = "key";

        List<Address> returnResultList;

        ProgressDialog dialog;


        @Override
        protected String doInBackground(String... params) {
            // The list is passed through a field; onPostExecute receives null.
            returnResultList = manualPlacesSearch(params[0]);
            return null;
        }

        protected List<Address> manualPlacesSearch(String query) {
            try {
                Logr.v("QUERY", "query : " + query);
                // URLEncoder encodes spaces as "+", which the next step turns into %20: "main st"
                // becomes "main+st" and then "main%20st". A literal "+" is encoded as %2B first,
                // so the replacement does not change it.
                query = URLEncoder.encode(query,
                        Charset.defaultCharset().displayName());

                Logr.v("QUERY", "query : " + query);
                query = query.replaceAll("\\+", SPACE);
                Logr.v("QUERY", "query : " + query);

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }


            // The components parameter decodes to administrative_area:FL|country:US, which limits
            // the search to that state and country.
            String path = GOOGLE_PLACES_URL
                            + "?"
                            + QUERY
                            + "="
                            + query
                            + "&"
                            + KEY
                            + "="
                            + "YOUR_GOOGLE_PLACES_API_KEY"
                            + "&"
                            + "components="
                            + "administrative_area" + COLON + "FL" + VERTICAL_BAR
                            + COUNTRY + COLON + "US" + "&sensor=true"
                            + "&language=" + Locale.getDefault().getCountry();


            // The API key is masked before logging the request path
            Logr.v("MANUAL PLACES SEARCH", "fetching path : " + path.replaceAll(KEY + "=[^&]*", KEY + "=***"));
            HttpGet getRequest = new HttpGet(path);

            getRequest.setHeader("Accept", "text/html;charset=UTF-8");
            getRequest.setHeader("Accept-Charset", "UTF-8");
            HttpResponse response;
            HttpClient client = new DefaultHttpClient();
            StringBuilder stringBuilder = new StringBuilder();
            try {
                response = client.execute(getRequest);
                HttpEntity entity = response.getEntity();
                InputStreamReader stream = new InputStreamReader(entity.getContent(), "UTF-8");
                int b;
                while ((b = stream.read()) != -1) {
                    stringBuilder.append((char) b);
                }

                JSONObject resultQueryObject = new JSONObject();
                resultQueryObject = new JSONObject(stringBuilder.toString());
                List<Address> retList = new ArrayList<Address>();
                Logr.v("MANUAL PLACES SEARCH",
                        "result " + stringBuilder);

                String status = resultQueryObject.getString("status");
                // Any status other than OK returns an empty list; null is returned only after an
                // exception.
                if ("OK".equalsIgnoreCase(status)) {
                    JSONArray results = resultQueryObject.getJSONArray("results");
                    for (int i = 0; i < results.length(); i++) {
                        JSONObject placeObj = results.getJSONObject(i);
                        Logr.v("MANUAL GEOCODING", "entry :"
                                + placeObj.toString());
                        Address resultAddress = new Address(Locale.getDefault());
                        // A result without formatted_address or geometry.location throws
                        // JSONException, which ends the whole search with null.
                        String name = placeObj.getString("formatted_address");
                        resultAddress.setFeatureName(name);

                        JSONObject loc = placeObj.getJSONObject("geometry").getJSONObject("location");
                        double lat = loc.getDouble("lat");
                        double lng = loc.getDouble("lng");
                        resultAddress.setLatitude(lat);
                        resultAddress.setLongitude(lng);
                        retList.add(resultAddress);
                    }
                }
                return retList;
            } catch (ClientProtocolException e) {
                Logr.e("MANUAL GEOCODING", "Error calling Google geocode webservice.", e);
            } catch (IOException e) {
                Logr.e("MANUAL GEOCODING", "Error calling Google geocode webservice.", e);
            } catch (JSONException e) {
                Logr.e("MANUAL GEOCODING", "Error parsing Google geocode webservice response.", e);
            }
            return null;
        }


        @Override
        protected void onPreExecute() {
            dialog = ProgressDialog.show(getActivity(), "",
                    "Loading Results", true);

        }

        @Override
        protected void onPostExecute(String finalLocation) {
            // The map is cleared even when the search failed, which removes earlier markers.
            if (mMap != null)
                mMap.clear();
            if (returnResultList != null) {
                for (Address current : returnResultList) {

                    // Creating a marker

                    LatLng point = new LatLng(current.getLatitude(), current
                            .getLongitude());
                    MarkerOptions markerOptions = new MarkerOptions().title(current.getFeatureName()).position(point);

                    if (mMap != null) {
                        mMap.clear();
                        // Placing a marker on the search result
                        mMarker = mMap.addMarker(markerOptions);
                        mMarker.showInfoWindow();
                    }
                    break; // the first result is the one the camera and the place check below take
                }
            }

            // The camera and the point check both use the first result; an empty or null list
            // leaves the camera where it was.
            if (returnResultList != null && !returnResultList.isEmpty()) {
                LatLng point = new LatLng(returnResultList.get(0).getLatitude(),
                        returnResultList.get(0).getLongitude());
                if (mMap != null)
                    mMap.moveCamera(
                            CameraUpdateFactory.newLatLngZoom(point, STARTING_ZOOM_LEVEL));
                if (getLocationInfo != null) {
                    // Cancelling the previous check keeps its onPostExecute from drawing a stale
                    // marker.
                    getLocationInfo.cancel(true);
                }
                getLocationInfo = new GetLatLngLocationInfo();
                getLocationInfo.execute(point);
            }
            // Dismissed whether or not the search produced results.
            dialog.dismiss();
        }

    }
}
