/*
 * Static helpers the SDK uses to read device and app details, to read streams fully into memory
 * and to send HTTP requests. Most lookups go through the Activity stored by setMainActivity, so it
 * must be set before getAppId, getAppVersion or Reachability's polling run; only getDeviceId
 * returns an empty string when it is unset. sendHttpRequest opens the connection and, for POST,
 * writes the body. It then collects the reply through readConnectionData and readStreamData into
 * an HttpResponse, and tags each log line with a number taken from a shared counter.
 */
package com.bradero.ghsdk;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.Locale;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

class Util {

    private static Activity _mainActivity = null;

    /**
     * Holds the next request number. It is incremented under _mutex so that concurrent requests
     * get distinct numbers, starting at 0.
     */
    private static long _count = 0;
    private static final Object _mutex = new Object();

    public static String convertStreamToString(InputStream inputStream) {
        Scanner s = new Scanner(inputStream);
        // The \A delimiter matches only the start of input, so next() returns the whole stream as
        // one token; an empty stream gives "".
        s.useDelimiter("\\A");
        String result = s.hasNext() ? s.next() : "";
        s.close();
        return result;
    }

    public static String getAdId() {
        return Platform.getAdId();
    }

    public static String getAppId() {
        return _mainActivity.getApplicationContext().getPackageName();
    }

    /**
     * Returns the integer versionCode as text, or "" when the package lookup fails or yields null.
     */
    public static String getAppVersion() {
        try {
            PackageInfo info = _mainActivity.getApplicationContext().getPackageManager()
                .getPackageInfo(_mainActivity.getApplicationContext().getPackageName(), 0);

            if (info != null) {
                return String.valueOf(info.versionCode);
            }
        } catch (PackageManager.NameNotFoundException e) {}

        return "";
    }

    public static String getCurrentCountryCode() {
        return Locale.getDefault().getCountry().toLowerCase();
    }

    public static String getCurrentLanguageCode() {
        return Locale.getDefault().getLanguage().toLowerCase();
    }

    public static String getDeviceBrand() {
        return android.os.Build.BRAND;
    }

    public static String getDeviceId() {
        // Returns "" when no Activity has been set.
        if (_mainActivity != null) {
            return android.provider.Settings.Secure.getString(_mainActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
        }

        return "";
    }

    public static String getDeviceModel() {
        return android.os.Build.MODEL;
    }

    public static String getBradeRoSdkVersion() {
        String fullVersionStr = "2.0.136";

        // Keeps everything before the last dot, so "2.0.136" becomes "2.0".
        return fullVersionStr.substring(0, fullVersionStr.lastIndexOf("."));
    }

    public static Activity getMainActivity() {
        return _mainActivity;
    }

    public static String getOsVersion() {
        return String.valueOf(android.os.Build.VERSION.RELEASE);
    }

    public static byte[] readConnectionData(HttpURLConnection connection) {
        byte[] data = null;

        // Attempt to read the normal input stream; if that fails, fall back to the error stream
        try {
            // For HTTP error statuses getInputStream throws, so the error body is read instead;
            // null is returned when neither stream yields data.
            data = readStreamData(connection.getInputStream());
        }
        catch (Exception e1) {
            try {
                data = readStreamData(connection.getErrorStream());
            }
            catch (Exception e2) {
                // Do nothing with the exception
            }
        }

        return data;
    }

    public static byte[] readStreamData(InputStream inputStream) {
        byte[] responseData = null;

        // Any read failure throws away the bytes already buffered and returns null rather than a
        // partial body.
        try {
            ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
            // Copies in 16 KB chunks until read returns -1 at the end of the stream.
            byte[] buffer = new byte[16 * 1024];
            int length = 0;

            while ((length = inputStream.read(buffer, 0, buffer.length)) != -1) {
                byteBuffer.write(buffer, 0, length);
            }

            byteBuffer.flush();
            responseData = byteBuffer.toByteArray();
        } catch (Exception e) {
            // Do nothing with the exception
        }

        return responseData;
    }

    public static HttpResponse sendHttpRequest(final String url, final String data, final int method, final String headers, final long timeout) {
        // Check which HTTP method to use
        String methodStr = null;
        // Codes other than 0, 1 and 2 map to kUnknown, so the method returns null before any
        // connection is opened.
        final Types.HttpMethod httpMethod = Types.HttpMethod.fromInt(method);

        switch (httpMethod) {
            case kHttpPost:
                methodStr = "HTTP POST request";
                break;
            case kHttpGet:
                methodStr = "HTTP GET request";
                break;
            case kHttpHead:
                methodStr = "HTTP HEAD request";
                break;
            default:
                return null;
        }

        // Each request has a unique ID
        HttpResponse response = null;
        long count = 0;
        int code = 0;

        synchronized (_mutex) {
            count = Util._count++;
        }

        try {
            URL myurl = new URL(url);
            HttpURLConnection con = (HttpURLConnection)myurl.openConnection();

            // Setup timeout if necessary
            if (timeout >= 0) {
                // Timeouts are in milliseconds, and both are cast to int. A negative value skips
                // this step and keeps the connection's defaults, while zero means no timeout.
                con.setConnectTimeout((int)timeout);
                con.setReadTimeout((int)timeout);
            }

            // Setup the JSON MIME types
            if (httpMethod == Types.HttpMethod.kHttpPost) {
                con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                con.setRequestProperty("Accept", "application/json");
            }

            // Extract the headers data
            if (!"".equals(headers)) {
                try {
                    // headers must be a JSON object string, and each key becomes a request header.
                    // Malformed JSON is logged, and the request goes on without the extra headers.
                    JSONObject headersObj = new JSONObject(headers);
                    Iterator<?> keys = headersObj.keys();

                    while (keys.hasNext()) {
                        String key = (String)keys.next();
                        con.setRequestProperty(key, headersObj.getString(key));
                    }
                }
                catch (JSONException e) {
                    Logger.exception("http-request", e);
                }
            }

            // Configure the request according to the HTTP method being used
            if (httpMethod == Types.HttpMethod.kHttpGet) {
                // GET needs no setRequestMethod call because it is the connection's default
                // method.
                Logger.log("http-request", methodStr + " (" + count + "): " + url);
            }
            else if (httpMethod == Types.HttpMethod.kHttpPost) {
                Logger.log("http-request", methodStr + " (" + count + "): url=" + url + ", data=" + data);

                con.setDoOutput(true);
                con.setRequestMethod("POST");
                // The body is written after connect, and getResponseCode below then completes the
                // exchange.
                con.connect();

                // Send request
                // The body is sent as UTF-8, as its content type says.
                try (DataOutputStream wr = new DataOutputStream(con.getOutputStream())) {
                    wr.write(data.getBytes("UTF-8"));
                    wr.flush();
                }
            }
            else {
                con.setRequestMethod("HEAD");
            }

            // Get response code
            code = con.getResponseCode();

            // The code logged here came from getResponseCode, which sends GET and HEAD requests
            // and blocks until the status line arrives.
            Logger.log("http-request", methodStr + " response code (" + count + "): " + code);

            // Read response data
            byte[] bytes = readConnectionData(con);
            String bytesStr = null;

            if (bytes != null) {
                String contentType = con.getContentType();

                // Only text or JSON content types are decoded as UTF-8, and only for logging;
                // other types go through Logger.binaryToString. In both cases the response keeps
                // the raw bytes.
                if (contentType != null && (contentType.indexOf("text") != -1 || (contentType.indexOf("json") != -1))) {
                    bytesStr = new String(bytes, "UTF-8");

                    Logger.log("http-request", methodStr + " response data (" + count + "): " + bytesStr);
                }
                else {
                    Logger.log("http-request", methodStr + " response data (" + count + "):\n" + Logger.binaryToString(bytes));
                }
            }

            // Create the response object based on the response data we received
            response = new HttpResponse(code, con.getHeaderFields(), bytes);
            con.disconnect();
        }
        catch (Exception e) {
            Logger.log("http-request", methodStr + " error (" + count + "): " + e.getMessage());

            // code stays 0 if the failure happened before a status was read, for example with a
            // malformed URL or a refused connection; headers and body are null.
            response = new HttpResponse(code, null, null);
        }

        return response;
    }

    /**
     * Stores the Activity used by the device and app lookups in this class and by Reachability;
     * nothing in this class clears it.
     */
    public static void setMainActivity(Activity mainActivity) {
        _mainActivity = mainActivity;
    }

}
