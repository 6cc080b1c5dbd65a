// Stand-in for the data SDK's context holder: keeps the context it is given.
package com.baitian.datasdk.util;

import android.content.Context;

public class ContextUtil {
    private static Context context;

    public static void init(Context ctx) {
        context = ctx;
    }
}
