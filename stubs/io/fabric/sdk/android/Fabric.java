// Stand-in for Fabric, the crash-reporting SDK's host, which no registry serves: it starts the
// kits it is given, and they report nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    public static Fabric with(Context context, Object... kits) {
        return new Fabric();
    }
}
