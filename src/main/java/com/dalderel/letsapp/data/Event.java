/*
 * Models an event that can be passed between Android components as a Parcel and filtered by a text
 * query. writeToParcel and the private Parcel constructor form a pair that must list the same
 * fields in the same order. The nested Photo and CoverPhoto types travel inside that pair through
 * writeParcelable. Gson maps the JSON key "@context" onto the context field.
 */
package com.dalderel.letsapp.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.dalderel.letsapp.data.gson.User;

import java.util.Calendar;
import java.util.Locale;

public class Event implements Parcelable {
    /**
     * Wraps a single image url; only that url is written to and read from the parcel.
     */
    public static class Photo implements Parcelable {
        public String url;

        public Photo() {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeString(url);
        }

        public static final Parcelable.Creator<Photo> CREATOR = new Parcelable.Creator<Photo>() {
            public Photo createFromParcel(Parcel in) {
                return new Photo(in);
            }

            public Photo[] newArray(int size) {
                return new Photo[size];
            }
        };

        private Photo(Parcel in) {
            url = in.readString();
        }
    }

    /**
     * Adds a mobile-sized Photo to the inherited url; writeToParcel writes mobile before url and
     * the Parcel constructor reads them in that same order, so swapping either side would misread
     * both fields. A null mobile survives, since writeParcelable stores null and readParcelable
     * returns it.
     */
    public static class CoverPhoto extends Photo implements Parcelable {
        public Photo mobile;

        public CoverPhoto() {
            super();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeParcelable(mobile, 0);
            out.writeString(url);
        }

        public static final Parcelable.Creator<CoverPhoto> CREATOR = new Parcelable.Creator<CoverPhoto>() {
            public CoverPhoto createFromParcel(Parcel in) {
                return new CoverPhoto(in);
            }

            public CoverPhoto[] newArray(int size) {
                return new CoverPhoto[size];
            }
        };

        private CoverPhoto(Parcel in) {
            mobile = (Photo) in.readParcelable(Photo.class.getClassLoader());
            url = in.readString();
        }
    }

    public String id;

    public String title;
    public CoverPhoto cover;
    public String tag_line;
    public Integer timestamp;
    public Integer guests_count;
    public Boolean setting_guests_invite;
    public Boolean setting_chatting_enabled;

    @SerializedName("@context")
    public ObjectContext context;

    public EventCategory category;
    public Place location;
    public Calendar starts_at;

    public User user;

    /**
     * These fields, together with attendingGuestsCount, are not written to the parcel, so an
     * unparcelled Event always gets the constructor defaults for them.
     */
    public boolean IsReminderEnabled;
    public int ReminderMinutes;
    public Boolean TimeUpForVote;
    public Boolean PlaceUpForVote;

    public boolean IsPrivate;
    public boolean IsRepeatEnabled;
    public int settingRepeatEvery;

    public Integer attendingGuestsCount;

    public Event() {
        IsReminderEnabled = false;
        ReminderMinutes = 0;
        TimeUpForVote = false;
        PlaceUpForVote = false;
        attendingGuestsCount = 0;
        IsPrivate = false;
        IsRepeatEnabled = false;
        settingRepeatEvery = 0;
    }

    /**
     * Sets the same defaults as the public constructor first, since the parcel carries none of
     * those fields, then reads the rest in exactly the order writeToParcel wrote them; a new field
     * must go at the same position on both sides.
     */
    private Event(Parcel in) {
        IsReminderEnabled = false;
        ReminderMinutes = 0;
        TimeUpForVote = false;
        PlaceUpForVote = false;
        attendingGuestsCount = 0;
        IsPrivate = false;
        IsRepeatEnabled = false;
        settingRepeatEvery = 0;

        id = in.readString();
        title = in.readString();
        cover = (CoverPhoto) in.readParcelable(CoverPhoto.class.getClassLoader());
        tag_line = in.readString();
        // readValue pairs with writeValue, so a null Integer or Boolean comes back as null rather
        // than a default.
        timestamp = (Integer) in.readValue(Integer.class.getClassLoader());
        guests_count = (Integer) in.readValue(Integer.class.getClassLoader());
        setting_guests_invite = (Boolean) in.readValue(Boolean.class.getClassLoader());
        setting_chatting_enabled = (Boolean) in.readValue(Boolean.class.getClassLoader());
        location = (Place) in.readParcelable(Place.class.getClassLoader());
        category = (EventCategory) in.readParcelable(EventCategory.class.getClassLoader());
        user = (User) in.readParcelable(User.class.getClassLoader());
        context = (ObjectContext) in.readParcelable(ObjectContext.class.getClassLoader());
        starts_at = (Calendar) in.readSerializable();
    }

    /**
     * Lower-cases the query with Locale.US and trims it, then matches if the title, tag line, host
     * name or category name contains it; since && binds tighter than ||, each null check guards
     * only its own field. Example: " Party " becomes "party" and matches the title "Friday PARTY".
     * An empty query matches any event with one of these fields set, and a null query throws
     * NullPointerException.
     */
    public boolean matches(String query) {
        String q = query.toLowerCase(Locale.US).trim();
        return this.title != null && this.title.toLowerCase(Locale.US).contains(q) ||
                this.tag_line != null && this.tag_line.toLowerCase(Locale.US).contains(q) ||
                this.user != null && this.user.name != null && this.user.name.toLowerCase(Locale.US).contains(q) ||
                this.category != null && this.category.name != null && this.category.name.toLowerCase(Locale.US).contains(q);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(id);
        out.writeString(title);
        out.writeParcelable(cover, 0);
        out.writeString(tag_line);
        out.writeValue(timestamp);
        out.writeValue(guests_count);
        out.writeValue(setting_guests_invite);
        out.writeValue(setting_chatting_enabled);
        out.writeParcelable(location, 0);
        out.writeParcelable(category, flags);
        out.writeParcelable(user, flags);
        out.writeParcelable(context, flags);
        out.writeSerializable(starts_at);
    }

    public static final Parcelable.Creator<Event> CREATOR = new Parcelable.Creator<Event>() {
        public Event createFromParcel(Parcel in) {
            return new Event(in);
        }

        public Event[] newArray(int size) {
            return new Event[size];
        }
    };
}
