/*
 * Holds GDPR consent logic. validate reports whether GDPRStorage already holds consent, and
 * gdprUpdateBackend posts the player's choice to a consent endpoint keyed by profile id. The
 * instance comes from a lazily created singleton rather than from the platform. The post is
 * asynchronous, and its outcome is only logged.
 */
package com.bradero.gdpr;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class BraderoGDPR extends Application {
    public static final int GDPR_ACTIVITY_CODE = 1;

    public BraderoGDPR() {
    }

    private static final String TAG = BraderoGDPR.class.getSimpleName();
    private static BraderoGDPR ourInstance = null;
    private static String urlGDPR = "https://api.test.profiles.example/playerprofile/consent/";

    public static BraderoGDPR getInstance() {
        if(ourInstance == null)
            ourInstance = new BraderoGDPR();
        return ourInstance;
    }

    /**
     * Returns true only when GDPRStorage holds stored consent for the app context; false means the
     * caller should show the consent dialog.
     */
    public Boolean validate(Activity activity){
        if(GDPRStorage.getGdprConsent(activity.getApplicationContext())) {
            Log.d(TAG, "[GDPR][BraderoGDPR] Had the consent before, so nothing to do here...");
            return true;
        }
        Log.d(TAG, "[GDPR][BraderoGDPR] Consent not found, so asking the user for consent");
        return false;
    }

    public void gdprUpdateBackend(Boolean choice, String profileId) throws JSONException, UnsupportedEncodingException {
        AsyncHttpClient client = new AsyncHttpClient();
        client.addHeader("Content-Type", "application/json");

        JSONObject body = new JSONObject();
        // The body carries consent plus one timestamp: consentDate when choice is true, optOutDate
        // when false; choice is unboxed, so it must not be null.
        body.put("consent", choice);
        if(choice)
            body.put("consentDate", getFormatedDate());
        else
            body.put("optOutDate", getFormatedDate());

        StringEntity entity = new StringEntity(body.toString());
        // The profile id is appended directly to the base URL path; the handler runs later, so
        // this method returns before the server answers and callers never see the result.
        client.post(this, (urlGDPR + profileId), entity, "application/json", new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Log.d(TAG, "[GDPR][BraderoGDPR] Response sucessfull from the server: " + statusCode);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Log.d(TAG, "[GDPR][BraderoGDPR] Response failed with code : " + statusCode + " Err desc: " + error.getLocalizedMessage());
            }
        });
    }

    /**
     * Uses the device's default time zone, with milliseconds after a colon rather than a dot, as
     * in HH:mm:ss:SSS.
     */
    private String getFormatedDate(){
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
        return dateFormat.format(Calendar.getInstance().getTime());
    }
}
