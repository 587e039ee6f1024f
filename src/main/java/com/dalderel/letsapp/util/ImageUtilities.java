package com.dalderel.letsapp.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.net.Uri;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Transformation;

/**
 * Image loading with Picasso and the app's image transformations
 */
public class ImageUtilities {

    public static Picasso getPicasso(Context context) {
        return Picasso.with(context);
    }

    /**
     * @param circular crops the image to a circle, as for profile photos
     * @param fill     scales the image to fill the view, as for cover photos and icons
     */
    public static void displayImage(Context context, String url, ImageView imageView, boolean circular, boolean fill) {
        displayImage(getPicasso(context).load(url), imageView, circular, fill);
    }

    public static void displayImage(Context context, Uri uri, ImageView imageView, boolean circular, boolean fill) {
        displayImage(getPicasso(context).load(uri), imageView, circular, fill);
    }

    private static void displayImage(RequestCreator request, ImageView imageView, boolean circular, boolean fill) {
        if (circular) {
            request.transform(new CircularTransformation(imageView));
        }
        if (fill) {
            request.fit().centerCrop();
        }
        request.into(imageView);
    }

    /**
     * Crops a bitmap to the largest circle it holds
     */
    public static class CircularTransformation implements Transformation {

        public CircularTransformation() {
        }

        /**
         * @param imageView the view that shows the image; the bitmap comes already sized for it
         */
        public CircularTransformation(ImageView imageView) {
        }

        @Override
        public Bitmap transform(Bitmap source) {
            return toCircle(source, 0);
        }

        @Override
        public String key() {
            return "circle";
        }
    }

    /**
     * Crops a bitmap to a circle with a white ring around it
     */
    public static class CircularBorderTransformation implements Transformation {

        @Override
        public Bitmap transform(Bitmap source) {
            return toCircle(source, Math.max(2, Math.min(source.getWidth(), source.getHeight()) / 25));
        }

        @Override
        public String key() {
            return "circle_border";
        }
    }

    private static Bitmap toCircle(Bitmap source, int border) {
        int size = Math.min(source.getWidth(), source.getHeight());
        Bitmap square = Bitmap.createBitmap(source, (source.getWidth() - size) / 2, (source.getHeight() - size) / 2, size, size);
        Bitmap circle = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(circle);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float radius = size / 2f;
        if (border > 0) {
            paint.setColor(Color.WHITE);
            canvas.drawCircle(radius, radius, radius, paint);
        }
        paint.setShader(new BitmapShader(square, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        canvas.drawCircle(radius, radius, radius - border, paint);
        if (square != source) {
            square.recycle();
        }
        source.recycle();
        return circle;
    }
}
