/*
 * Flags and counts attached to other objects, such as an Event or PlaceSuggestion under the JSON
 * key "@context", and parcelable. The Parcel constructor and writeToParcel must list the same
 * seventeen fields in the same order: eleven Booleans, a GuestStatus, a String and four Integers.
 * Every field is a boxed type, so absent values stay null rather than false or 0.
 */
package com.dalderel.letsapp.data;

import android.os.Parcel;
import android.os.Parcelable;

public class ObjectContext implements Parcelable{
	public Boolean is_host;
	public Boolean is_self;
	public Boolean is_guest;
	public Boolean is_silent;
    public Boolean IsMutual;
	public Boolean is_network;
	public Boolean rsvp;
	public Boolean has_liked;
	public Boolean has_started;
    public Boolean has_voted;
    public Boolean HasReported;
    public GuestStatus Status;
    public String Relation;
    public Integer FriendCount;
    public Integer MutualFriendCount;
    public Integer EventCount;
	public Integer unseen_notifications_count;

	/**
	 * Reads back in exactly writeToParcel's order; a field moved or added on one side only would
	 * shift every value read after it.
	 */
	private ObjectContext(Parcel in) {
        is_host = (Boolean) in.readValue(Boolean.class.getClassLoader());
		is_self = (Boolean) in.readValue(Boolean.class.getClassLoader());
		is_guest = (Boolean) in.readValue(Boolean.class.getClassLoader());
		is_silent = (Boolean) in.readValue(Boolean.class.getClassLoader());
        IsMutual = (Boolean) in.readValue(Boolean.class.getClassLoader());
		is_network = (Boolean) in.readValue(Boolean.class.getClassLoader());
		rsvp = (Boolean) in.readValue(Boolean.class.getClassLoader());
		has_liked = (Boolean) in.readValue(Boolean.class.getClassLoader());
		has_started = (Boolean) in.readValue(Boolean.class.getClassLoader());
        has_voted = (Boolean) in.readValue(Boolean.class.getClassLoader());
        HasReported = (Boolean) in.readValue(Boolean.class.getClassLoader());
        // Status sits between the Booleans and Relation; readParcelable returns null when
        // writeParcelable was given null.
        Status = in.readParcelable(GuestStatus.class.getClassLoader());
        Relation = in.readString();
        FriendCount = (Integer) in.readValue(Integer.class.getClassLoader());
        MutualFriendCount = (Integer) in.readValue(Integer.class.getClassLoader());
        EventCount = (Integer) in.readValue(Integer.class.getClassLoader());
		unseen_notifications_count = (Integer) in.readValue(Integer.class.getClassLoader());
	}

    /**
     * Leaves every field null.
     */
    public ObjectContext() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue tags each value with its type, so null Booleans and Integers round-trip as
        // null.
        dest.writeValue(is_host);
        dest.writeValue(is_self);
        dest.writeValue(is_guest);
        dest.writeValue(is_silent);
        dest.writeValue(IsMutual);
        dest.writeValue(is_network);
        dest.writeValue(rsvp);
        dest.writeValue(has_liked);
        dest.writeValue(has_started);
        dest.writeValue(has_voted);
        dest.writeValue(HasReported);
        dest.writeParcelable(Status, flags);
        dest.writeString(Relation);
        dest.writeValue(FriendCount);
        dest.writeValue(MutualFriendCount);
        dest.writeValue(EventCount);
        dest.writeValue(unseen_notifications_count);
    }

    /**
     * Creator that Android uses to rebuild instances through the private Parcel constructor.
     */
    public static final Parcelable.Creator<ObjectContext> CREATOR
            = new Parcelable.Creator<ObjectContext>() {
        public ObjectContext createFromParcel(Parcel in) {
            return new ObjectContext(in);
        }

        public ObjectContext[] newArray(int size) {
            return new ObjectContext[size];
        }
    };
}
