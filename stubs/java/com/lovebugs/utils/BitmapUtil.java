// A stand-in for the lovebugs bitmap utilities (com.lovebugs.utils.BitmapUtil): called members only.
package com.lovebugs.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

/** Converts between encoded image bytes and bitmaps. */
public class BitmapUtil {

    /** Decodes image bytes; null for no bytes or undecodable data. */
    public static Bitmap Bytes2Bimap(byte[] bytes) {
        return bytes == null || bytes.length == 0 ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /** Encodes the bitmap as PNG bytes. */
    public static byte[] Bitmap2Bytes(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
