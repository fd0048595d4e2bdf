package com.dalvavex.szt.util;

import java.util.Base64;

public class Base64ImgUtil {

    /** The image bytes as Base64 text. */
    public static String GetImageStr(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }
}
