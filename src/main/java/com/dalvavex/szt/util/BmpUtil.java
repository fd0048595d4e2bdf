/*
 * Compresses a Bitmap into in-memory JPEG bytes at quality 100, the highest setting.
 */
package com.dalvavex.szt.util;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class BmpUtil {

    /** The bitmap as JPEG bytes. */
    public static byte[] Bitmap2Bytes(Bitmap bm) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
        return out.toByteArray();
    }
}
