// Stand-in for the Maps API's marker: a point that a GoogleMap stand-in keeps until it is removed or the map is cleared.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Marker {
    private final Collection<Marker> mOwner;
    private final String mTitle;
    private LatLng mPosition;
    private BitmapDescriptor mIcon;
    private boolean mInfoWindowShown;

    public Marker(Collection<Marker> owner, MarkerOptions options) {
        mOwner = owner;
        mTitle = options.getTitle();
        mPosition = options.getPosition();
        mIcon = options.getIcon();
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setPosition(LatLng position) {
        mPosition = position;
    }

    public String getTitle() {
        return mTitle;
    }

    public BitmapDescriptor getIcon() {
        return mIcon;
    }

    public void setIcon(BitmapDescriptor icon) {
        mIcon = icon;
    }

    public void showInfoWindow() {
        mInfoWindowShown = true;
    }

    public boolean isInfoWindowShown() {
        return mInfoWindowShown;
    }

    public void remove() {
        mOwner.remove(this);
    }
}
