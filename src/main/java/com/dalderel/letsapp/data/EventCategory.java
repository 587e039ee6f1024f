/*
 * An event category passed between screens as a Parcelable, with its icon carried as a nested
 * Parcelable.
 */
package com.dalderel.letsapp.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.dalderel.letsapp.data.gson.Notification;

/**
 * An event category of the app settings
 */
public class EventCategory implements Parcelable {

    public String id;
    public String name;
    public Notification.ApiIcon icon;

    @Override public int describeContents() {
        return 0;
    }

    /**
     * The write order id, name, icon must match the read order of the Parcel constructor. A
     * mismatch shifts every later field.
     */
    @Override public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeParcelable(icon, flags);
    }

    public EventCategory() {
    }

    private EventCategory(Parcel in) {
        this.id = in.readString();
        this.name = in.readString();
        // The icon's class loader is needed to rebuild the nested Parcelable.
        this.icon = in.readParcelable(Notification.ApiIcon.class.getClassLoader());
    }

    public static final Parcelable.Creator<EventCategory> CREATOR
            = new Parcelable.Creator<EventCategory>() {
        public EventCategory createFromParcel(Parcel source) {
            return new EventCategory(source);
        }

        public EventCategory[] newArray(int size) {
            return new EventCategory[size];
        }
    };
}
