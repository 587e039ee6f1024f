package com.dalderel.letsapp.util;

import android.content.Context;
import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

/**
 * Blurs a bitmap, for the blurred cover behind a profile: it is shrunk and scaled back up with filtering,
 * by a factor that gives the same blur on every screen density
 */
public class BlurTransform implements Transformation {

    private static final int BLUR_RADIUS_DP = 8;

    private final int mFactor;

    public BlurTransform(Context context) {
        mFactor = Math.max(2, Math.round(BLUR_RADIUS_DP * context.getResources().getDisplayMetrics().density));
    }

    @Override
    public Bitmap transform(Bitmap source) {
        int width = source.getWidth();
        int height = source.getHeight();
        Bitmap small = Bitmap.createScaledBitmap(source, Math.max(1, width / mFactor), Math.max(1, height / mFactor), true);
        Bitmap blurred = Bitmap.createScaledBitmap(small, width, height, true);
        if (small != source) {
            small.recycle();
        }
        if (blurred != source) {
            source.recycle();
        }
        return blurred;
    }

    @Override
    public String key() {
        return "blur_" + mFactor;
    }
}
