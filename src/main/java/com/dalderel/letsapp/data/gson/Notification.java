/*
 * Holds one notification as Gson maps it from JSON, with snake_case fields named after the JSON
 * keys. Nested types describe the related object, its event and category, and the image and icon
 * shapes. The three image types also implement Android's Parcelable. Each writes its fields in a
 * fixed order and rebuilds them in that same order through a private Parcel constructor, which its
 * CREATOR calls. User reuses UrlWrapper for its avatar.
 */
package com.dalderel.letsapp.data.gson;

import android.os.Parcel;
import android.os.Parcelable;

@SuppressWarnings("unused")
public class Notification {

    public String id;
    public String namespace;
    public String text;
    public Boolean seen;
    public String trigger;
    public String created_at;
    public User user;
    public RelatedObject related;

    public class RelatedObject {
        public Integer id;
        public String text;
        public Event event;
        public ApiImage cover;
        public User user;
    }

    public class Event {
        public Integer id;
        public String title;
        public EventCategory category;
    }

    public class EventCategory {
        public Integer id;
        public String name;
        public String verb;
        public ApiIcon icon;
    }

    public static class ApiIcon implements Parcelable {
        public String url;
        public UrlWrapper medium;
        public UrlWrapper small;

        @Override public int describeContents() {
            return 0;
        }

        /**
         * The field order here is the parcel format. The Parcel constructor must read url, medium
         * and small in exactly this order, or fields receive each other's data. A null medium or
         * small is written as a null marker and read back as null.
         */
        @Override public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(url);
            dest.writeParcelable(medium, 0);
            dest.writeParcelable(small, 0);
        }

        public ApiIcon() {
        }

        private ApiIcon(Parcel in) {
            this.url = in.readString();
            // Passing UrlWrapper's class loader lets readParcelable find its CREATOR.
            this.medium = in.readParcelable(UrlWrapper.class.getClassLoader());
            this.small = in.readParcelable(UrlWrapper.class.getClassLoader());
        }

        /**
         * Android looks up this static CREATOR field by name to unmarshal the class, and newArray
         * supports reading typed arrays.
         */
        public static final Parcelable.Creator<ApiIcon> CREATOR
                = new Parcelable.Creator<ApiIcon>() {
            public ApiIcon createFromParcel(Parcel source) {
                return new ApiIcon(source);
            }

            public ApiIcon[] newArray(int size) {
                return new ApiIcon[size];
            }
        };
    }

    public static class UrlWrapper implements Parcelable {

        public String url;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Only url is written, so the read constructor consumes exactly one string.
            dest.writeString(this.url);
        }

        public UrlWrapper() {
        }

        private UrlWrapper(Parcel in) {
            this.url = in.readString();
        }

        public static final Parcelable.Creator<UrlWrapper> CREATOR = new Parcelable.Creator<UrlWrapper>() {
            public UrlWrapper createFromParcel(Parcel source) {
                return new UrlWrapper(source);
            }

            public UrlWrapper[] newArray(int size) {
                return new UrlWrapper[size];
            }
        };
    }

    public static class ApiImage implements Parcelable {

        public String url;
        public UrlWrapper icon;
        public UrlWrapper square;
        public UrlWrapper mobile;

        @Override public int describeContents() {
            return 0;
        }

        /**
         * Written as url, icon, square, mobile; the constructor below reads the same four fields
         * in the same order.
         */
        @Override public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(url);
            dest.writeParcelable(icon, 0);
            dest.writeParcelable(square, 0);
            dest.writeParcelable(mobile, 0);
        }

        public ApiImage() {
        }

        private ApiImage(Parcel in) {
            this.url = in.readString();
            this.icon = in.readParcelable(UrlWrapper.class.getClassLoader());
            this.square = in.readParcelable(UrlWrapper.class.getClassLoader());
            this.mobile = in.readParcelable(UrlWrapper.class.getClassLoader());
        }

        public static final Parcelable.Creator<ApiImage> CREATOR
                = new Parcelable.Creator<ApiImage>() {
            public ApiImage createFromParcel(Parcel source) {
                return new ApiImage(source);
            }

            public ApiImage[] newArray(int size) {
                return new ApiImage[size];
            }
        };

    }
}
