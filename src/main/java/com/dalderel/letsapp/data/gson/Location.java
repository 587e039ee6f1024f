/*
 * A location a user shared, parcelable between screens, with LocationWrapper as the body that
 * holds it under "location".
 */
package com.dalderel.letsapp.data.gson;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A location a user shared: where, a note, and when
 */
public class Location implements Parcelable {

    /**
     * Boxed so that a missing coordinate stays null instead of becoming 0.0.
     */
    public Double latitude;
    public Double longitude;
    public String details;
    public String updated_at;

    @Override public int describeContents() {
        return 0;
    }

    @Override public void writeToParcel(Parcel dest, int flags) {
        // writeValue and readValue carry null as well as a number, which writeDouble could not.
        // The constructor's read order must match this write order.
        dest.writeValue(this.latitude);
        dest.writeValue(this.longitude);
        dest.writeString(this.details);
        dest.writeString(this.updated_at);
    }

    public Location() {
    }

    private Location(Parcel in) {
        this.latitude = (Double) in.readValue(Double.class.getClassLoader());
        this.longitude = (Double) in.readValue(Double.class.getClassLoader());
        this.details = in.readString();
        this.updated_at = in.readString();
    }

    public static final Parcelable.Creator<Location> CREATOR = new Parcelable.Creator<Location>() {
        public Location createFromParcel(Parcel source) {
            return new Location(source);
        }

        public Location[] newArray(int size) {
            return new Location[size];
        }
    };

    /**
     * The body that answers a location request: {"location": {...}}
     */
    public static class LocationWrapper {
        public Location location;
    }
}
