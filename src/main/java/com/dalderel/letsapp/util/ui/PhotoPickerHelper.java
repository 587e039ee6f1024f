package com.dalderel.letsapp.util.ui;

import android.content.Context;
import android.content.Intent;

/**
 * Builds the intent that lets the user pick a photo from the device; the result's data is the photo's Uri
 */
public class PhotoPickerHelper {

    public static Intent getPhotoPickerIntent(Context context) {
        Intent pickPhoto = new Intent(Intent.ACTION_GET_CONTENT);
        pickPhoto.setType("image/*");
        pickPhoto.addCategory(Intent.CATEGORY_OPENABLE);
        return Intent.createChooser(pickPhoto, "Pick a photo");
    }
}
