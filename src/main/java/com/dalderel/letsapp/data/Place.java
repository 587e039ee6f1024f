/*
 * A named place with address, coordinates and source ids, parcelable for passing between Android
 * components.
 */
package com.dalderel.letsapp.data;

import android.os.Parcel;
import android.os.Parcelable;

public class Place implements Parcelable {
    public String id;
    public String name;
    public String address;
    public String Source;
    public Double latitude;
    public Double longitude;
    public String foursquare_id;

    /**
     * Returns an empty string instead of null, so callers can use the name without a null check.
     */
    public String getName() {
        return this.name == null ? "" : this.name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(id);
        out.writeString(name);
        out.writeString(address);
        out.writeString(Source);
        // writeValue keeps a null latitude or longitude null after unparcelling, which writeDouble
        // could not.
        out.writeValue(latitude);
        out.writeValue(longitude);
        out.writeString(foursquare_id);
    }

    public static final Parcelable.Creator<Place> CREATOR = new Parcelable.Creator<Place>() {
        public Place createFromParcel(Parcel in) {
            // Builds with the default constructor and fills fields in writeToParcel's order: id,
            // name, address, Source, latitude, longitude, foursquare_id.
            Place item = new Place();
            item.id = in.readString();
            item.name = in.readString();
            item.address = in.readString();
            item.Source = in.readString();
            item.latitude = (Double) in.readValue(Double.class.getClassLoader());
            item.longitude = (Double) in.readValue(Double.class.getClassLoader());
            item.foursquare_id = in.readString();
            return item;
        }

        public Place[] newArray(int size) {
            return new Place[size];
        }
    };
}
