// Stand-in for the maker's utility library com.valdetra.utils (not served by any registry): small bitmap helpers
// (drawable to bitmap, rounded corners, solid colour, shader fill, load from file).
package com.valdetra.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public final class BitmapUtils {
    private BitmapUtils() {}

    private static Bitmap blank(float width, float height) {
        return Bitmap.createBitmap(Math.max(1, Math.round(width)), Math.max(1, Math.round(height)), Bitmap.Config.ARGB_8888);
    }

    /** Draws the drawable at its intrinsic size (1 px where it has none) into a new bitmap. */
    public static Bitmap drawable2Bitmap(Drawable drawable) {
        Bitmap bitmap = blank(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /** The source scaled to width x height with corners rounded by radius; null for a null source. */
    public static Bitmap filletBitmap(Bitmap src, float width, float height, float radius) {
        if (src == null) return null;
        Bitmap out = blank(width, height);
        Canvas canvas = new Canvas(out);
        RectF rect = new RectF(0, 0, out.getWidth(), out.getHeight());
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        canvas.drawRoundRect(rect, radius, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(src, null, rect, paint);
        return out;
    }

    public static Bitmap createColorBitmap(float width, float height, int color) {
        Bitmap out = blank(width, height);
        out.eraseColor(color);
        return out;
    }

    public static Bitmap createBitmap(float width, float height, Shader shader) {
        Bitmap out = blank(width, height);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(shader);
        new Canvas(out).drawRect(0, 0, out.getWidth(), out.getHeight(), paint);
        return out;
    }

    /** Decodes an image file; null when it is missing or unreadable. */
    public static Bitmap loadBitmap(String path) {
        return BitmapFactory.decodeFile(path);
    }
}
