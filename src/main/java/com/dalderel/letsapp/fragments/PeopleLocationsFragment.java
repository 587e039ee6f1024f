/*
 * Shows one user's location on a Google map as a marker drawn from their avatar, and offers
 * navigation when a marker is tapped. onCreateView installs a nested CustomMapFragment. Once that
 * fragment's view exists, it calls back into initMap, which runs fillView to obtain the map, clear
 * it, and place the marker and camera from the "user" argument. The avatar is loaded
 * asynchronously with Picasso into a Target held in mTargets. When the bitmap arrives, it is drawn
 * onto a speech-bubble background and the plain marker is replaced by one with that icon.
 */
package com.dalderel.letsapp.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.dalderel.letsapp.AppConfig;
import com.dalderel.letsapp.R;
import com.dalderel.letsapp.data.gson.Location;
import com.dalderel.letsapp.data.gson.User;
import com.dalderel.letsapp.util.Logr;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;

public class PeopleLocationsFragment extends Fragment implements View.OnClickListener, GoogleMap.OnMarkerClickListener {

    /**
     * Null until fillView obtains it from the map fragment; addMarker and centerMapOnLocation
     * return early while it is null.
     */
    GoogleMap mMap;
    View mView;
    CustomMapFragment mMapFragment;
    /**
     * Picasso keeps only weak references to Targets, so this list holds them strongly until their
     * bitmaps arrive; fillView empties it on each run.
     */
    private List<Target> mTargets = new LinkedList<>();

    /**
     * The user is stored under "user", the key fillView reads back.
     */
    public static PeopleLocationsFragment newInstance(User person) {
        PeopleLocationsFragment fragment = new PeopleLocationsFragment();
        Bundle args = new Bundle();
        args.putParcelable("user", person);
        fragment.setArguments(args);
        return fragment;
    }

    public PeopleLocationsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mView = inflater.inflate(R.layout.frgmt_people_locations, container, false);
        // Rotation and tilt gestures are disabled, so the map can't be turned or tilted by touch;
        // only scrolling and zoom stay enabled.
        GoogleMapOptions options = new GoogleMapOptions()
                .compassEnabled(false)
                .mapType(GoogleMap.MAP_TYPE_NORMAL)
                .rotateGesturesEnabled(false)
                .scrollGesturesEnabled(true)
                .tiltGesturesEnabled(false)
                .zoomControlsEnabled(true)
                .zoomGesturesEnabled(true)
                .zOrderOnTop(false);
        // Passing this lets the map fragment call initMap once its view exists; until then the map
        // isn't available.
        mMapFragment = CustomMapFragment.newInstance(options, this);
        FragmentManager fm = getActivity().getSupportFragmentManager();
        // The commit is asynchronous, so the map fragment has no view when onCreateView returns;
        // map setup waits for the onViewCreated callback instead.
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.lyt_place_map_container, mMapFragment);
        ft.commit();
        ViewGroup g = (ViewGroup) mView.findViewById(R.id.lyt_place_map_container);
        g.requestTransparentRegion(g);

        return mView;
    }


    /**
     * A marker and camera move happen only when the user has an avatar URL and both coordinates
     * are non-null and non-zero; for example, (0, 12.5) is skipped because latitude equals 0. A
     * user without an avatar gets neither a marker nor a camera move.
     */
    void fillView() {

        // If the map isn't ready this stays null, and the later addMarker and centerMapOnLocation
        // calls do nothing.
        mMap = mMapFragment.getMap();
        if (mMap != null) {
            mMap.clear();
            mMap.setOnMarkerClickListener(this);
        }
        mTargets.clear();

        if (getArguments().containsKey("user")) {
            User person = getArguments().getParcelable("user");
            if (person.location != null && person.location.latitude != null) {
                Logr.d("Locations", person.location.latitude.toString());
            }
            if (person.getAvatarPhotoUrl() != null) {
                if(person.location!=null){
                    if(person.location.latitude!= null && person.location.longitude!= null){
                        // Coordinates of exactly zero are treated as no known location.
                        if(person.location.latitude != 0 && person.location.longitude != 0){
                            double lat = person.location.latitude;
                            double lng= person.location.longitude;
                            addMarker(lat,lng,person.getAvatarPhotoUrl());
                            centerMapOnLocation(person.location);
                        }
                    }
                }
            }
        }
    }


    /**
     * Adds a default marker immediately, then loads the image at 100x100 and swaps in a custom
     * icon when it arrives.
     */
    public void addMarker(double lat, double lng, String imagePathUri) {
        if (getActivity() == null || mMap == null)
            return; //return if the fragment is not attached or its map is not ready

        final LatLng location = new LatLng(lat, lng);
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(location);
        final Marker marker = mMap.addMarker(markerOptions);


        Target target = new Target() {
            @Override
            public void onPrepareLoad(Drawable drawable) {

            }

            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                // The load finishes later, possibly after the fragment has left its activity, so
                // getActivity and getResources would not be usable.
                if (getActivity() == null)
                    return; //return if the fragment is not attached

                // Builds an offscreen ImageView with the bubble background and avatar. It is
                // measured and laid out by hand because it is never attached to a window, then
                // drawn into an ARGB_8888 bitmap sized from its measured dimensions.
                final ImageView img = new ImageView(getActivity());
                img.setScaleType(ImageView.ScaleType.FIT_XY);
                img.setBackgroundDrawable(getResources().getDrawable(R.drawable.white_speech_bubbles));

                img.setImageBitmap(bitmap);
                img.setLayoutParams(new ViewGroup.LayoutParams(120, 120));
                img.measure(120, 120);
                img.layout(0, 0, 120, 120);
                img.buildDrawingCache();
                final Bitmap bm = Bitmap.createBitmap(img.getMeasuredWidth(), img.getMeasuredHeight(), Bitmap.Config.ARGB_8888);

                Canvas c = new Canvas(bm);
                img.draw(c);

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (marker != null) {

                            // The original marker is removed and a new one is added with the same
                            // position and icon. The new marker isn't kept in a field, so only
                            // mMap.clear in a later fillView removes it.
                            marker.setIcon(BitmapDescriptorFactory.fromBitmap(bm));
                            MarkerOptions options = new MarkerOptions();
                            options.position(location);
                            options.icon(BitmapDescriptorFactory.fromBitmap(bm));
                            marker.remove();
                            mMap.addMarker(options);
                        }
                    }
                });
            }

            @Override
            public void onBitmapFailed(Drawable drawable) {

            }
        };

        // The Target is registered before loading starts, so it is strongly held for the whole
        // request.
        mTargets.add(target);
        Picasso.with(getActivity()).load(imagePathUri).resize(100, 100).into(target);

    }


    void navigateToPlace(double destinationLocationLatitude, double destinationLocationLongitude) {
        // Formatting with a fixed locale keeps %f output predictable; for example, 40.5 and -3.25
        // become "daddr=40.500000,-3.250000 (Destination)".
        String uri = String.format(AppConfig.getDefaultLocale(), "http://maps.google.com/maps?daddr=%f,%f (%s)", destinationLocationLatitude, destinationLocationLongitude, "Destination");

        Intent googleMaps = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));

        // The chooser lets the user pick which app handles the maps link.
        Intent chooser = Intent.createChooser(googleMaps, "Navigate to location?");
        startActivity(chooser);
    }


    @Override
    public void onClick(View v) {

    }

    /**
     * A SupportMapFragment that tells its parent when its view is ready. It holds the parent
     * through a WeakReference so it doesn't keep the parent alive. An instance made with the
     * no-argument newInstance has no parent and makes no callback.
     */
    public static class CustomMapFragment extends SupportMapFragment {


        private static final String SUPPORT_MAP_BUNDLE_KEY = "MapOptions";

        WeakReference<PeopleLocationsFragment> parentFragment;


        public static CustomMapFragment newInstance() {
            return new CustomMapFragment();
        }

        public static CustomMapFragment newInstance(GoogleMapOptions options, PeopleLocationsFragment parent) {
            Bundle args = new Bundle();
            args.putParcelable(SUPPORT_MAP_BUNDLE_KEY, options);
            CustomMapFragment f = new CustomMapFragment();
            f.parentFragment = new WeakReference<>(parent);
            f.setArguments(args);
            return f;
        }

        @Override
        public void onViewCreated(View v, Bundle savedInstance) {
            // The super call runs first so the map view exists before the parent starts using the
            // map.
            super.onViewCreated(v, savedInstance);
            if (parentFragment != null) {
                if (parentFragment.get() != null) {
                    parentFragment.get().initMap();
                }
            }

        }

    }


    /**
     * Any exception from starting navigation, such as no activity to handle the chooser, is logged
     * rather than thrown. Returning true consumes the click, so the map's default marker-click
     * handling does not run.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        try {
            navigateToPlace(marker.getPosition().latitude, marker.getPosition().longitude);
        } catch (Exception ex) {
            Crashlytics.logException(ex);
        }

        return true;
    }

    public void centerMapOnLocation(Location location) {
        if (mMap == null)
            return;

        if (location == null)
            return;

        CameraPosition cameraPosition = null;
        if(location.latitude!= null && location.longitude!=null){
            // Zoom 13, bearing 90 so the camera faces east, and a 30-degree tilt; the move is
            // animated.
            cameraPosition = new CameraPosition.Builder().target(new LatLng(location.latitude, location.longitude)).zoom(13).bearing(90).tilt(30).build(); // Creates a CameraPosition from the builder
            mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }

    }

    /**
     * Entry point from CustomMapFragment once the map view exists.
     */
    private void initMap() {
        fillView();
    }
}
