/*
 * Reports native share results to AppsFlyerLib: each extra in the broadcast becomes one
 * native_share_results event, with its value as a string under activity_selected.
 */
package com.bradero.game;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.appsflyer.AppsFlyerLib;

import java.util.HashMap;
import java.util.Map;

import org.bradero.lib.GF2Activity;

public class NativeShareReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // An intent without extras reports nothing.
        if (intent.getExtras() == null)
            return;
        // Extra keys are ignored, so two extras produce two events.
        for(String value: intent.getExtras().keySet()){

            Map<String, Object> eventValue = new HashMap<String, Object>();
            eventValue.put("activity_selected", String.valueOf(intent.getExtras().get(value)));

            // Events are logged against the activity held in GF2Activity.mainActivity.
            AppsFlyerLib.getInstance().trackEvent(GF2Activity.mainActivity.get(),"native_share_results", eventValue);
        }
    }
}
