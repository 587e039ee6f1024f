// Stand-in for the Maps API's map options: keeps the settings given, parcelable as a fragment argument.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public final class GoogleMapOptions implements Parcelable {
    private final Bundle mValues;

    public GoogleMapOptions() {
        this(new Bundle());
    }

    private GoogleMapOptions(Bundle values) {
        mValues = values;
    }

    public GoogleMapOptions mapType(int mapType) {
        mValues.putInt("mapType", mapType);
        return this;
    }

    public GoogleMapOptions compassEnabled(boolean enabled) {
        return set("compassEnabled", enabled);
    }

    public GoogleMapOptions rotateGesturesEnabled(boolean enabled) {
        return set("rotateGesturesEnabled", enabled);
    }

    public GoogleMapOptions scrollGesturesEnabled(boolean enabled) {
        return set("scrollGesturesEnabled", enabled);
    }

    public GoogleMapOptions tiltGesturesEnabled(boolean enabled) {
        return set("tiltGesturesEnabled", enabled);
    }

    public GoogleMapOptions zoomControlsEnabled(boolean enabled) {
        return set("zoomControlsEnabled", enabled);
    }

    public GoogleMapOptions zoomGesturesEnabled(boolean enabled) {
        return set("zoomGesturesEnabled", enabled);
    }

    public GoogleMapOptions zOrderOnTop(boolean onTop) {
        return set("zOrderOnTop", onTop);
    }

    private GoogleMapOptions set(String key, boolean value) {
        mValues.putBoolean(key, value);
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeBundle(mValues);
    }

    public static final Creator<GoogleMapOptions> CREATOR = new Creator<GoogleMapOptions>() {
        @Override
        public GoogleMapOptions createFromParcel(Parcel source) {
            return new GoogleMapOptions(source.readBundle(GoogleMapOptions.class.getClassLoader()));
        }

        @Override
        public GoogleMapOptions[] newArray(int size) {
            return new GoogleMapOptions[size];
        }
    };
}
