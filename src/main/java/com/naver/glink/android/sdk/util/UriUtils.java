/*
 * Parses a string into a Uri through android.net.Uri.parse.
 */
package com.naver.glink.android.sdk.util;

import android.net.Uri;

public class UriUtils {
    public static Uri parse(String uriString) {
        return Uri.parse(uriString);
    }
}
