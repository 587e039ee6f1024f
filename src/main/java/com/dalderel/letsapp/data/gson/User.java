/*
 * Models a user as Gson reads it from the API and as it is written to and read from Android
 * Parcels. JSON keys map to the snake_case fields, and @SerializedName renames @context and the
 * UserSource wire values. Identity rests on id and source together, which both equals and hashCode
 * use. writeToParcel and the private Parcel constructor must list the fields in the same order.
 * Each nested Parcelable type follows the same mirrored pattern.
 */
package com.dalderel.letsapp.data.gson;

import android.os.Parcel;
import android.os.Parcelable;

import com.dalderel.letsapp.data.GuestStatus;
import com.google.gson.annotations.SerializedName;

import java.util.Arrays;

@SuppressWarnings("unused")
public class User implements Parcelable {

    public String id;
    public String uid;
    public String name;
    public String first_name;
    public String last_name;
    public String phone_number;
    public Location location;
    public String email;
    /**
     * The JSON key starts with @, which is not a valid Java name, so the annotation maps it to
     * this field.
     */
    @SerializedName("@context")
    public Context context;
    /**
     * Gson builds User through its no-arg constructor, so this default stays when the JSON has no
     * source key.
     */
    public UserSource source = UserSource.MATEEGY;
    public AvatarPhoto avatar;
    public CoverPhoto cover;
    public Network[] networks;

    //Settings
    public Boolean setting_hide_search;
    public Boolean setting_hide_friends;
    public Boolean setting_hide_events;
    public Boolean setting_sound;

    public Boolean app_installed;
    /**
     * Context also has an rsvp field. The two are separate, and Gson fills each from its own JSON
     * key.
     */
    public Boolean rsvp;

    //Event guest specific
    public GuestStatus status;

    @Override
    public boolean equals(Object o) {
        // Two users are equal only when id and source both match, so the same id from facebook and
        // from a phone contact counts as two users. For any other type of object, it falls back to
        // identity. The receiver's id must be non-null.
        return o instanceof User
                ? id.equals(((User) o).id) && source == ((User) o).source
                : super.equals(o);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal users share a hash.
        // Arrays.hashCode also accepts null entries.
        return Arrays.hashCode(new Object[] { id, source });
    }

    public String getAvatarPhotoUrl() {
        // A facebook user with no avatar gets a Graph picture URL built from uid, or from id if
        // uid is null, with a fixed 100 by 100 size. Otherwise the avatar's url is used, or null
        // when there is no avatar, whatever the source.
        if (source == UserSource.FACEBOOK && avatar == null)
            return "http://graph.facebook.com/" + (uid == null ? id : uid) + "/picture?type=normal&width=100&height=100";
        else
            return avatar != null ? avatar.url : null;
    }

    /**
     * Turns the Parcelable[] that Android returns for a parcelable array into a User[]. Null
     * becomes an empty array, so callers need no null check. Every element must be a User, or
     * arraycopy throws ArrayStoreException.
     */
    public static User[] fromParcelableArray(Parcelable[] parcelables) {
        User[] result;

        if (parcelables == null)
            result = new User[0];
        else {
            result = new User[parcelables.length];
            System.arraycopy(parcelables, 0, result, 0, parcelables.length);
        }

        return result;
    }

    /**
     * square and icon are nested CoverPhotos, so parceling recurses until a null child ends it.
     */
    public static class CoverPhoto implements Parcelable {

        public String url;
        public CoverPhoto square;
        public CoverPhoto icon;

        @Override public int describeContents() {
            return 0;
        }

        /**
         * The order url, square, icon must match the constructor. Flags are passed down to the
         * children unchanged.
         */
        @Override public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.url);
            dest.writeParcelable(this.square, flags);
            dest.writeParcelable(this.icon, flags);
        }

        public CoverPhoto() {
        }

        private CoverPhoto(Parcel in) {
            this.url = in.readString();
            this.square = in.readParcelable(CoverPhoto.class.getClassLoader());
            this.icon = in.readParcelable(CoverPhoto.class.getClassLoader());
        }

        public static final Parcelable.Creator<CoverPhoto> CREATOR
                = new Parcelable.Creator<CoverPhoto>() {
            public CoverPhoto createFromParcel(Parcel source) {
                return new CoverPhoto(source);
            }

            public CoverPhoto[] newArray(int size) {
                return new CoverPhoto[size];
            }
        };
    }

    /**
     * Same shape as Notification.ApiImage, reusing its UrlWrapper for the three sizes.
     */
    public static class AvatarPhoto implements Parcelable {

        public String url;
        public Notification.UrlWrapper icon;
        public Notification.UrlWrapper square;
        public Notification.UrlWrapper mobile;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.url);
            dest.writeParcelable(this.icon, 0);
            dest.writeParcelable(this.square, 0);
            dest.writeParcelable(this.mobile, 0);
        }

        public AvatarPhoto() {
        }

        /**
         * Reads url, icon, square and mobile in writeToParcel's order; each child may come back
         * null.
         */
        private AvatarPhoto(Parcel in) {
            this.url = in.readString();
            this.icon = in.readParcelable(Notification.UrlWrapper.class.getClassLoader());
            this.square = in.readParcelable(Notification.UrlWrapper.class.getClassLoader());
            this.mobile = in.readParcelable(Notification.UrlWrapper.class.getClassLoader());
        }

        public static final Parcelable.Creator<AvatarPhoto> CREATOR
                = new Parcelable.Creator<AvatarPhoto>() {
            public AvatarPhoto createFromParcel(Parcel source) {
                return new AvatarPhoto(source);
            }

            public AvatarPhoto[] newArray(int size) {
                return new AvatarPhoto[size];
            }
        };
    }

    public static class Context implements Parcelable {

        public Boolean is_host;
        public Boolean is_self;
        public Boolean is_guest;
        public Boolean is_mutual;
        public Boolean is_network;

        public String relation;

        public Boolean rsvp;
        public Boolean has_liked;
        public Boolean has_voted;

        public Integer events_count;
        public Integer unseen_notifications_count;

        public FriendsCount friends_count;

        @Override public int describeContents() {
            return 0;
        }

        @Override public void writeToParcel(Parcel dest, int flags) {
            // writeValue tags each boxed value with its type, so nulls round-trip. relation is
            // written between has_voted and events_count, not in declaration order, and the
            // constructor reads it in the same place.
            dest.writeValue(this.is_host);
            dest.writeValue(this.is_self);
            dest.writeValue(this.is_guest);
            dest.writeValue(this.is_mutual);
            dest.writeValue(this.is_network);
            dest.writeValue(this.rsvp);
            dest.writeValue(this.has_liked);
            dest.writeValue(this.has_voted);
            dest.writeString(this.relation);
            dest.writeValue(this.events_count);
            dest.writeValue(this.unseen_notifications_count);
            dest.writeParcelable(this.friends_count, flags);
        }

        public Context() {
        }

        private Context(Parcel in) {
            // Each cast must match what writeValue stored in that slot. Changing the order here
            // without changing writeToParcel gives a ClassCastException or wrong values.
            this.is_host = (Boolean) in.readValue(Boolean.class.getClassLoader());
            this.is_self = (Boolean) in.readValue(Boolean.class.getClassLoader());
            this.is_guest = (Boolean) in.readValue(Boolean.class.getClassLoader());
            this.is_mutual = (Boolean) in.readValue(Boolean.class.getClassLoader());
            this.is_network = (Boolean) in.readValue(Boolean.class.getClassLoader());
            this.rsvp = (Boolean) in.readValue(Boolean.class.getClassLoader());
            this.has_liked = (Boolean) in.readValue(Boolean.class.getClassLoader());
            this.has_voted = (Boolean) in.readValue(Boolean.class.getClassLoader());
            this.relation = in.readString();
            this.events_count = (Integer) in.readValue(Integer.class.getClassLoader());
            this.unseen_notifications_count = (Integer) in.readValue(Integer.class.getClassLoader());
            this.friends_count = in.readParcelable(FriendsCount.class.getClassLoader());
        }

        public static final Parcelable.Creator<Context> CREATOR
                = new Parcelable.Creator<Context>() {
            public Context createFromParcel(Parcel source) {
                return new Context(source);
            }

            public Context[] newArray(int size) {
                return new Context[size];
            }
        };

        /**
         * Friend totals, all and mutual, written and read as nullable values in that order.
         */
        public static class FriendsCount implements Parcelable {

            public Integer all;
            public Integer mutual;

            @Override public int describeContents() {
                return 0;
            }

            @Override public void writeToParcel(Parcel dest, int flags) {
                dest.writeValue(this.all);
                dest.writeValue(this.mutual);
            }

            public FriendsCount() {
            }

            private FriendsCount(Parcel in) {
                this.all = (Integer) in.readValue(Integer.class.getClassLoader());
                this.mutual = (Integer) in.readValue(Integer.class.getClassLoader());
            }

            public static final Parcelable.Creator<FriendsCount> CREATOR
                    = new Parcelable.Creator<FriendsCount>() {
                public FriendsCount createFromParcel(Parcel source) {
                    return new FriendsCount(source);
                }

                public FriendsCount[] newArray(int size) {
                    return new FriendsCount[size];
                }
            };
        }
    }

    public static class Network implements Parcelable {

        public String provider;
        public String identifier;

        @Override public int describeContents() {
            return 0;
        }

        @Override public void writeToParcel(Parcel dest, int flags) {
            dest.writeValue(this.provider);
            dest.writeValue(this.identifier);
        }
    }

    /**
     * Each constant maps to an API string; for example, "phone_contact" reads as CONTACT. The
     * parcel stores the ordinal, so reordering or inserting constants changes what parcels written
     * under the old order decode to.
     */
    public enum UserSource {
        @SerializedName("mateegy")      MATEEGY,
        @SerializedName("facebook")     FACEBOOK,
        @SerializedName("phone_contact")CONTACT,
        @SerializedName("email_contact")EMAIL,
        @SerializedName("group")        FAKEGROUP
    }

    public User() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them, so the two must change
     * together.
     */
    private User(Parcel in) {
        this.id = in.readString();
        this.uid = in.readString();
        this.name = in.readString();
        this.first_name = in.readString();
        this.last_name = in.readString();
        this.phone_number = in.readString();
        this.location = in.readParcelable(Location.class.getClassLoader());
        this.email = in.readString();
        this.context = in.readParcelable(Context.class.getClassLoader());
        // -1 marks a null source. Any other value indexes values(); for example, 1 gives FACEBOOK.
        int tmpSource = in.readInt();
        this.source = tmpSource == -1 ? null : UserSource.values()[tmpSource];
        this.avatar = in.readParcelable(AvatarPhoto.class.getClassLoader());
        this.cover = in.readParcelable(CoverPhoto.class.getClassLoader());
        this.setting_hide_search = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.setting_hide_friends = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.setting_hide_events = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.setting_sound = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.app_installed = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.rsvp = (Boolean) in.readValue(Boolean.class.getClassLoader());
        // GuestStatus is read with its own class loader so that its CREATOR is found.
        this.status = in.readParcelable(GuestStatus.class.getClassLoader());
    }

    @Override public int describeContents() {
        return 0;
    }

    @Override public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.uid);
        dest.writeString(this.name);
        dest.writeString(this.first_name);
        dest.writeString(this.last_name);
        dest.writeString(this.phone_number);
        dest.writeParcelable(this.location, 0);
        dest.writeString(this.email);
        dest.writeParcelable(this.context, 0);
        // The enum is written as its ordinal, with -1 standing for null, because Parcel has no
        // direct way to write an enum.
        dest.writeInt(this.source == null ? -1 : this.source.ordinal());
        dest.writeParcelable(this.avatar, 0);
        dest.writeParcelable(this.cover, 0);
        dest.writeValue(this.setting_hide_search);
        dest.writeValue(this.setting_hide_friends);
        dest.writeValue(this.setting_hide_events);
        dest.writeValue(this.setting_sound);
        dest.writeValue(this.app_installed);
        dest.writeValue(this.rsvp);
        dest.writeParcelable(this.status, 0);
    }

    /**
     * Android rebuilds Users from a Parcel through this required static field, including arrays
     * through newArray.
     */
    public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
        public User createFromParcel(Parcel source) {
            return new User(source);
        }

        public User[] newArray(int size) {
            return new User[size];
        }
    };
}
