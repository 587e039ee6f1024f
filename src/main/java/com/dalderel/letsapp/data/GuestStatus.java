/*
 * A guest status passed between screens as a Parcelable, with an empty constructor and a two-field
 * one.
 */
package com.dalderel.letsapp.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A guest's status for an event ({"id", "name"})
 */
public class GuestStatus implements Parcelable {

    public String id;
    public String name;

    @Override public int describeContents() {
        return 0;
    }

    /**
     * Writes id then name, and the Parcel constructor reads them back in that same order. Null
     * strings survive the round trip.
     */
    @Override public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
    }

    public GuestStatus() {
    }

    public GuestStatus(String id, String name) {
        this.id = id;
        this.name = name;
    }

    private GuestStatus(Parcel in) {
        this.id = in.readString();
        this.name = in.readString();
    }

    public static final Parcelable.Creator<GuestStatus> CREATOR
            = new Parcelable.Creator<GuestStatus>() {
        public GuestStatus createFromParcel(Parcel source) {
            return new GuestStatus(source);
        }

        public GuestStatus[] newArray(int size) {
            return new GuestStatus[size];
        }
    };
}
