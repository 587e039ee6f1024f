/*
 * Shows where an event takes place: a small map with a marker on the event's place, the place's
 * name and address, and one button. The button opens navigation to the place or, when no place is
 * set, opens the location voting screen. onCreateView reads the "event" argument, inflates the
 * layout and adds a CustomMapFragment to the map container; onViewCreated then calls
 * activateWithEvent, which copies the event's location into mPlace and fills the views. The marker
 * can be drawn from fillView or from initMap, which the map fragment calls once its own view
 * exists, so setPlaceMarker waits until both mMap and mPlace are known. The map fragment holds
 * this fragment only through a weak reference.
 */
package com.dalderel.letsapp.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.dalderel.letsapp.AppConfig;
import com.dalderel.letsapp.LocationVotingActivity;
import com.dalderel.letsapp.R;
import com.dalderel.letsapp.data.Event;
import com.dalderel.letsapp.data.Place;
import com.dalderel.letsapp.util.Logr;

import java.lang.ref.WeakReference;

public class EventLocationFragment extends android.support.v4.app.Fragment implements View.OnClickListener {
    /**
     * Event being shown; set from the arguments and replaced whenever activateWithEvent is called.
     */
    Event mEvent;
    View mView;
    /**
     * The event's location; null means no place has been chosen yet, which switches the button to
     * voting.
     */
    Place mPlace;
    CustomMapFragment mMapFragment;
    /**
     * Stays null until the map fragment's view exists; initMap fetches it again at that point.
     */
    GoogleMap mMap;
    boolean mIsActivated = false;
    /**
     * The one marker on the map, kept so setPlaceMarker can remove it before adding a new one.
     */
    Marker mPlaceMarker;
    String foursquareVenueUrl = "http://foursquare.com/v/"; //+venueID

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The fragment must be created with an arguments Bundle holding an Event under "event";
        // later steps read mEvent.context and mEvent.location without checks.
        Bundle args = getArguments();
        mEvent = args.getParcelable("event");
        mView = inflater.inflate(R.layout.frgmt_event_location, container, false);
        // Runs after inflating because initializeMap looks up views in mView.
        initializeMap();
        return mView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activateWithEvent(this.mEvent);
    }


    private void initializeMap() {
        // The options travel in the map fragment's arguments; setParent lets it call initMap back
        // once its view is created.
        mMapFragment = CustomMapFragment.newInstance(getDefaultGoogleMapOptions());
        mMapFragment.setParent(this);
        // The map is added through the activity's fragment manager, so an old map in the same
        // container is found and replaced by id.
        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment oldMap = fm.findFragmentById(R.id.lyt_place_map_container);
        if (oldMap != null) {
            ft.remove(oldMap); // the map of an earlier view of this fragment: a recreated view gets a new one
        }
        ft.add(R.id.lyt_place_map_container, mMapFragment);

        ft.commit();
        // commit only schedules the transaction, so the map view may not exist yet and this can
        // return null; initMap fetches the map again later.
        mMap = mMapFragment.getMap();

        ViewGroup mapContainer = (ViewGroup) mView.findViewById(R.id.lyt_place_map_container);
        mapContainer.requestTransparentRegion(mapContainer);
        // One button serves both navigation and voting; onClick chooses by whether mPlace is set.
        mView.findViewById(R.id.btn_event_place_navigate).setOnClickListener(this);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        mIsActivated = false;
        Logr.d("ERROR", "Event Location Fragment onCreate");
        super.onCreate(savedInstanceState);
    }

    /**
     * Builds a static preview: all gestures and the compass are off and only the zoom buttons
     * remain, and the map surface is placed on top of the window.
     */
    private GoogleMapOptions getDefaultGoogleMapOptions() {
        GoogleMapOptions res = new GoogleMapOptions()
                .compassEnabled(false)
                .mapType(GoogleMap.MAP_TYPE_NORMAL)
                .rotateGesturesEnabled(false)
                .scrollGesturesEnabled(false)
                .tiltGesturesEnabled(false)
                .zoomControlsEnabled(true)
                .zoomGesturesEnabled(false)
                .zOrderOnTop(true);
        return res;
    }

    void fillView() {
        // Before the view exists there is nothing to fill; onViewCreated calls activateWithEvent,
        // and with it this method, again.
        if (getView() == null) return;
        if (mPlace != null) {
            TextView txt = (TextView) getView().findViewById(R.id.txt_event_place_name);
            txt.setText(mPlace.name);
            TextView txtAddress = (TextView) mView.findViewById(R.id.txt_event_place_address);
            txtAddress.setText(mPlace.address);
            ((Button) mView.findViewById(R.id.btn_event_place_navigate)).setText(R.string.msg_navigate_to_loc);
            ImageButton btnFourSquare = (ImageButton) mView.findViewById(R.id.btn_foursquare);
            // Venues without a Foursquare id get no button, because there would be no page to link
            // to.
            if (mPlace.foursquare_id == null) {
                btnFourSquare.setVisibility(View.GONE);
            } else {
                btnFourSquare.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The link is built at click time from the current mPlace, so it follows a
                        // later activateWithEvent.
                        Intent viewFourSquare = new Intent(Intent.ACTION_VIEW, Uri.parse(foursquareVenueUrl + mPlace.foursquare_id));
                        startActivity(viewFourSquare);
                    }
                });
            }
            // Draws the marker now if the map is ready; otherwise initMap draws it once the map
            // view exists.
            setPlaceMarker();

        } else {
            if (mMap != null) {
                // With no place set, the map shows the user's own location instead of a marker.
                mMap.setMyLocationEnabled(true);
            }
            if (mView != null) {
                ((TextView) mView.findViewById(R.id.txt_event_place_name)).setText(R.string.msg_place_pending);
                // Only guests and the host may vote, so everyone else loses the button entirely.
                if (!mEvent.context.is_guest && !mEvent.context.is_host) {
                    mView.findViewById(R.id.btn_event_place_navigate).setVisibility(View.GONE);
                } else {
                    ((Button) mView.findViewById(R.id.btn_event_place_navigate)).setText(R.string.msg_vote_for_place);
                }
            }
        }
    }

    /**
     * Called from CustomMapFragment.onViewCreated, when getMap can return the map that
     * initializeMap may have missed.
     */
    void initMap() {
        mMap = mMapFragment.getMap();
        setPlaceMarker();
    }


    void navigateToPlace() {
        // The %f fields give six decimals, so a latitude of 41.38 becomes "41.380000"; the locale
        // from AppConfig sets the decimal separator.
        String geoUri = String.format(AppConfig.getDefaultLocale(), "http://maps.google.com/maps?daddr=%f,%f (%s)", mPlace.latitude, mPlace.longitude, "Event Location");
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(geoUri));
        // Sends the intent to the Maps app's activity rather than letting the system pick a
        // handler.
        intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
        startActivity(intent);
    }

    @Override
    public void onClick(View view) {
        if (mPlace != null) {
            navigateToPlace();
        } else {
            Intent locationVotingActivity = new Intent(getActivity(), LocationVotingActivity.class);
            // The voting screen gets the event id and whether the user hosts it.
            locationVotingActivity.putExtra("event_id", mEvent.id);
            locationVotingActivity.putExtra("is_host", mEvent.context.is_host);
            startActivity(locationVotingActivity);
        }
    }

    private void setPlaceMarker() {
        // Either piece may still be missing on the first call; the other path, fillView or
        // initMap, calls again later.
        if (mMap == null || mPlace == null) return;
        if (mPlaceMarker != null) {
            mPlaceMarker.remove();
        }
        LatLng latLng = new LatLng(mPlace.latitude, mPlace.longitude);
        // The camera is centred on the place at zoom level 14 before the marker is added.
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 14.0f));
        MarkerOptions mos = new MarkerOptions();
        mos.position(latLng);
        mPlaceMarker = mMap.addMarker(mos);
    }

    /**
     * Public so the view can be refreshed with a newer copy of the event after creation.
     */
    public void activateWithEvent(Event event) {
        this.mEvent = event;
        mPlace = event.location;
        Logr.v("onCreateView", String.valueOf(mEvent == null));
        mPlace = mEvent.location;
        Logr.v("onCreateView", String.valueOf(mPlace == null));
        fillView();
    }


    /**
     * SupportMapFragment that tells its parent when its view is ready, so the parent can take the
     * map.
     */
    public static class CustomMapFragment extends SupportMapFragment {
        /**
         * Same key SupportMapFragment reads its options from, so newInstance(options) applies
         * them.
         */
        private static final String SUPPORT_MAP_BUNDLE_KEY = "MapOptions";

        public static CustomMapFragment newInstance() {
            Logr.d("ERROR", "Event Custom Map Fragment newInstance");
            return new CustomMapFragment();
        }

        public static CustomMapFragment newInstance(GoogleMapOptions mapOptions) {
            Logr.d("ERROR", "Event Custom Map Fragment newInstance(options)");
            Bundle args = new Bundle();
            args.putParcelable(SUPPORT_MAP_BUNDLE_KEY, mapOptions);
            CustomMapFragment fragment = new CustomMapFragment();
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * Weak because this fragment is attached at activity level and may outlive the parent.
         */
        WeakReference<EventLocationFragment> parentFragment;

        public void setParent(EventLocationFragment pParentFragment) {
            this.parentFragment = new WeakReference<EventLocationFragment>(pParentFragment);
        }


        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = super.onCreateView(inflater, container, savedInstanceState);
            return v;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            // A map fragment that the system recreated never had setParent called, so it sends no
            // callback.
            if (parentFragment != null
                    && parentFragment.get() != null) {
                parentFragment.get().initMap();
            }
            super.onViewCreated(view, savedInstanceState);
        }
    }


}
