package org.bradero.lib;

import android.content.Context;

/**
 * Holds the context that image construction outside OpenGL works with.
 */
public class GF2Bitmap {
    private static Context sContext;

    public static void setContext(Context context) {
        sContext = context;
    }
}
