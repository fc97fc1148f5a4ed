/*
 * Public entry point: it loads the native library, registers the host activity, starts
 * reachability and, when a key is given, in-app purchases, then forwards activity lifecycle calls
 * to the purchase code.
 */
package com.bradero.ghsdk;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

public class BradeRoSdk {

    public static void sdkInitialize(Activity activity, String strIAPKey) {

        BradeRoSdkLib.initialize();
        // Must run before anything calls Util.getMainActivity, such as AppsFlyer tracking or
        // DevMode setup.
        Util.setMainActivity(activity);

        Reachability.instance().initialize();

        // A null or empty key skips purchase setup.
        if (strIAPKey != null && !strIAPKey.isEmpty()) {
            InAppPurchase.instance().initialize(activity, strIAPKey);
        }
    }

    public static void enableDebugMode(View v) {
        DevMode.enable(v);
    }

    public static void onActivityDestroy() {
        InAppPurchase.instance().onActivityDestroy();
    }

    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return InAppPurchase.instance().onActivityResult(requestCode, resultCode, data);
    }
}
