/*
 * Returns the advertising id, or "" when there is no main activity or the lookup throws. The
 * library throws when called on the main thread, which also yields "".
 */
package com.bradero.ghsdk;

import android.app.Activity;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

class Platform {
  public static String getAdId() {
    Activity activity = Util.getMainActivity();

    String adId = "";
    if (activity != null) {
      try {
        AdvertisingIdClient.Info aii = AdvertisingIdClient.getAdvertisingIdInfo(activity.getApplicationContext());
        adId = aii.getId();
      } catch (Exception e) {
        Logger.exception("platform", e);
      }
    }

    return adId;
  }
}
