/*
 * Both public methods choose a source rectangle and an output size, then pass them to one masking
 * routine. That routine draws the shape first and then paints the chosen pixels only where the
 * shape is opaque.
 */
package com.alronix.comlib;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Crops of a bitmap. Each returns a new bitmap, transparent outside the shape, and leaves the one
 * given unchanged.
 */
public class TBitmapUtility {

    /**
     * The largest centred circle, on a square of the shorter side.
     */
    public static Bitmap getCircleBitmap(Bitmap bitmap) {
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        // For a 40×20 bitmap, size is 20, so left is 10 and top is 0. The source square is
        // (10,0)-(30,20), the middle of the wider side.
        int left = (bitmap.getWidth() - size) / 2;
        int top = (bitmap.getHeight() - size) / 2;
        Rect src = new Rect(left, top, left + size, top + size);
        // A corner radius of half the side turns the rounded square into a full circle.
        return clip(bitmap, src, size, size, size / 2f);
    }

    /**
     * The same size, its corners rounded by radiusInPixels.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, float radiusInPixels) {
        Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        return clip(bitmap, src, bitmap.getWidth(), bitmap.getHeight(), radiusInPixels);
    }

    // Draws the rounded rectangle as a mask, then the source part of the bitmap inside it only.
    private static Bitmap clip(Bitmap bitmap, Rect src, int width, int height, float radius) {
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Rect dst = new Rect(0, 0, width, height);
        canvas.drawRoundRect(new RectF(dst), radius, radius, paint);
        // SRC_IN keeps the bitmap's pixels only where the mask is already drawn, so the mask has
        // to be drawn before this mode is set.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, src, dst, paint);
        return output;
    }
}
