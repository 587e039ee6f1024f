/*
 * Carries loading-UI options (spinner, progress dialog, a blocking view id and extras) across a
 * Parcel.
 */
package com.dalderel.letsapp.data;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class LoadingTaskUiParams implements Parcelable {
    public Boolean HasLoadingSpinner;
    public Boolean HasProgressDialog;
    public int BlockingViewId;
    public Bundle Extras;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Both flags go into one two-element boolean array; Boolean.TRUE.equals turns null into
        // false, so a null flag comes back as Boolean.FALSE, never null.
        out.writeBooleanArray(new boolean[] { Boolean.TRUE.equals(this.HasLoadingSpinner), Boolean.TRUE.equals(this.HasProgressDialog) });
        out.writeInt(BlockingViewId);
        out.writeBundle(Extras);
    }

    public static final Parcelable.Creator<LoadingTaskUiParams> CREATOR = new Parcelable.Creator<LoadingTaskUiParams>() {
        public LoadingTaskUiParams createFromParcel(Parcel in) {
            LoadingTaskUiParams item = new LoadingTaskUiParams();
            // The array must have length 2 to match the two values written; reading follows
            // writeToParcel's order: flags, BlockingViewId, then Extras.
            boolean[] arr = new boolean[2];
            in.readBooleanArray(arr);
            item.HasLoadingSpinner = arr[0];
            item.HasProgressDialog = arr[1];
            item.BlockingViewId = in.readInt();
            item.Extras = in.readBundle();
            return item;
        }

        public LoadingTaskUiParams[] newArray(int size) {
            return new LoadingTaskUiParams[size];
        }
    };
}
