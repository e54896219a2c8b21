/*
 * Decodes an image file at reduced resolution. A bounds-only pass reads the size, then a sample
 * factor is chosen so the result roughly fits the target.
 */
package com.taltetro.mshkeeper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;

public class PictureUtils {

    // 按给定路径解码 bitmap

    public static Bitmap getScaledBitmap(String path) {
        // A new Point is 0 by 0, so this overload skips sampling and decodes at full size.
        Point mSize = new Point();
        return getScaledBitmap(path, mSize.x, mSize.y);
    }

    public static Bitmap getScaledBitmap(String path, int destWidth, int destHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int srcWidth = options.outWidth;
        int srcHeight = options.outHeight;
        int inSampleSize = 1;
        if (destWidth > 0 && destHeight > 0 && (srcWidth > destWidth || srcHeight > destHeight)) {
            // The factor is the larger ratio, rounded. For example, 4000x3000 into 1000x1000 gives
            // max(4.0, 3.0) = 4. The decoder may round it down to a power of two.
            inSampleSize = Math.round(Math.max((float) srcWidth / destWidth, (float) srcHeight / destHeight));
        }
        // Fresh options turn inJustDecodeBounds off, so this pass decodes pixels.
        options = new BitmapFactory.Options();
        options.inSampleSize = inSampleSize;
        return BitmapFactory.decodeFile(path, options);
    }
}
