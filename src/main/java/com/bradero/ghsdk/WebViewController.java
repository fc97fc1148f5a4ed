/*
 * Shows a full-screen WebView overlay with a floating close button on top of an activity, and
 * connects it to native code and to page scripts. The constructor, navigate, display and clear
 * only post messages to a main-looper Handler, which then creates, shows, loads and removes the
 * views in the order the messages were posted. Page scripts call back through a JavaScript
 * interface and through requests to GH_SDK_HOST. The WebViewClient answers those requests
 * in-process with callback-wrapped JSON for purchases and development helpers; other URLs may be
 * served from a static URL-to-file cache that _syncCacheDataFromJni fills. Closing removes the
 * views and passes the status, code, message and collected id map to the CompletionEvent given to
 * display.
 */
package com.bradero.ghsdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class WebViewController {

    /**
     * Status values passed as the first argument of onFinished: kSucceeded comes from done,
     * kFailed from failed, and kCancelled from cancel or the close button.
     */
    public static final int kSucceeded = 0;
    public static final int kCancelled = 1;
    public static final int kFailed = 2;

    ///////////////////////////////////////////////////////////////////////////////////////////////////////
    // Callbacks
    public interface CompletionEvent {
        /**
         * Runs on the main looper after the overlay is detached; ids is the controller's live
         * concurrent map itself, filled since the last navigate, not a snapshot.
         */
        void onFinished(int status, int code, String message, Map<String, String> ids);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////
    // Inner classes
    final class GhSdkJsInterface {
        /**
         * Controller whose _close, handler and id map these callbacks use; _initLayout passes the
         * enclosing instance.
         */
        private WebViewController _wvCtrl;

        GhSdkJsInterface(WebViewController wv) {
            _wvCtrl = wv;
        }

        @JavascriptInterface
        public void done(String message) {
            // The page's message becomes the completion message, with code 0.
            _wvCtrl._close(kSucceeded, 0, message);
        }

        @JavascriptInterface
        public void failed(int errorCode) {
            // The page-supplied error code is reported with an empty message.
            _wvCtrl._close(kFailed, errorCode, "");
        }

        @JavascriptInterface
        public void cancel() {
            _wvCtrl._close(kCancelled, 0, "");
        }
        
        /**
         * Only the exact strings "hide" and "show" have an effect; other values are posted but
         * _changeCloseButton ignores them.
         */
        @JavascriptInterface
        public void closeButton(String conf) {
            Bundle b = new Bundle();
            b.putString("conf", conf);
            // Posted to the main thread because the button is a view and this method runs off the
            // UI thread.
            _wvCtrl._handler.sendMessage(_handler.obtainMessage(CHANGE_CLOSE_BUTTON, b));
        }

        @JavascriptInterface
        public void setGlobalIdConfiguration(String conf) {
            // Expects a JSON array of { "name": ..., "value": ... } entries; malformed input is ignored.
            try {
                // Example: '[{"name":"a","value":"1"}]' stores a→1. A malformed entry stops the
                // loop, but pairs stored before it remain.
                JSONArray json = new JSONArray(conf);
                for (int i = 0; i < json.length(); ++i) {
                    JSONObject next = json.getJSONObject(i);
                    // A repeated name overwrites the earlier value, so the last entry with that
                    // name wins.
                    _wvCtrl._idsForGlobalId.put(next.getString("name"), next.getString("value"));
                }
            }
            catch (JSONException e) {}
        }
    }

    /**
     * Replaces the page's alert() with a native dialog that cannot be dismissed by back or outside
     * taps, titled with the app name.
     */
    private class GhSdkWebChromeClient extends WebChromeClient {

        private String _title = null;

        public GhSdkWebChromeClient(String title) {
            _title = title;
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            new AlertDialog.Builder(_activity) 
                .setTitle(_title)
                .setMessage(message)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() { 
                    public void onClick(DialogInterface dialog, int which) { 
                        result.confirm();               
                    }               
                })
                .setCancelable(false)
                .create()
                .show();

            // Returning true tells the WebView the alert is handled; the page script stays paused
            // until result.confirm() runs from the Ok button.
            return true;
        }
    }
 
    private class GhSdkWebViewClient extends WebViewClient {
        /**
         * The request-based and string-based overloads both feed the single handler below, so
         * behaviour is the same on old and new API levels.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return _shouldOverrideUrlLoading(view, request.getUrl().toString());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return _shouldOverrideUrlLoading(view, url);
        }

        private boolean _shouldOverrideUrlLoading(WebView view, String url) {
            // Handles special URLs like market, youtube, tel, etc. by launching
            // a system VIEW intent for their corresponding URI scheme.
            // intent: links are parsed as intents, opened only by browsable activities; a link
            // that no app handles is logged and left.
            if (url.startsWith("market://") ||
                url.startsWith("vnd.youtube:") ||
                url.startsWith("tel:") ||
                url.startsWith("mailto:") ||
                url.startsWith("intent://")
            ) {
                try {
                    // For the non-intent schemes the URL itself is the VIEW data; for example
                    // "tel:123" is handed to whatever app handles tel links.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    if (url.startsWith("intent://")) {
                        // parseUri replaces the plain VIEW intent entirely. Clearing the component
                        // and selector forces resolution through intent filters, so the link
                        // cannot pick a named activity.
                        intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setComponent(null);
                        intent.setSelector(null);
                    }
                    _activity.startActivity(intent);
                }
                catch (ActivityNotFoundException | URISyntaxException e) {
                    Logger.exception(TAG, e);
                }
            }
            else {
                // Every other URL is loaded into this same WebView. Because the method returns
                // true for all URLs, the WebView never navigates on its own.
                view.loadUrl(url);
            }
            return true;
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            Logger.log(TAG, error.toString());
            // Any certificate error aborts the load; no error is ever allowed to proceed.
            handler.cancel();
        }

        private WebResourceResponse _createJsonResponse(
            int reason,
            String message,
            String jsonpCallback
        ) {
            // Builds the body as "callback (json)", encoded as UTF-8. For example, callback "cb7"
            // and message { "result": true } give cb7 ({ "result": true }).
            String localLoc = String.format("%s (%s)", jsonpCallback, message);

            InputStream data = new ByteArrayInputStream(
                localLoc.getBytes(Charset.forName("UTF-8"))
            );

            return new WebResourceResponse(
                "application/json",
                "utf-8",
                data
            );
        }

        private WebResourceResponse _createErrorResponse(int reason, String error, String callback) {
            // Example: error "Inventory error" becomes { "result": false, "message": "Inventory
            // error" } before it is wrapped in the callback.
            String msg = String.format("{ \"result\": false, \"message\": \"%s\" }", error);
            return _createJsonResponse(reason, msg, callback);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest message) {
            // This runs on a WebView worker thread, which is why the cache lookup below takes
            // _mutex.
            return shouldInterceptRequest(view, message.getUrl().toString());
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String urlString) {
            // Schemes that java.net.URL does not know, such as data:, throw MalformedURLException
            // here; they are logged and left to the WebView.
            try {
                // Requests to the SDK's local host over http or https are answered here;
                // any other request may be served from the local resource cache.
                URL url = new URL(urlString);
                // Protocol and host must match exactly. A GH_SDK_HOST request whose path matches
                // none of the prefixes falls through to null and is never looked up in the cache.
                if ((url.getProtocol().compareTo("http") == 0 || url.getProtocol().compareTo("https") == 0)
                        && url.getHost().compareTo(GH_SDK_HOST) == 0) {
                    if (url.getPath().startsWith("/iap/getproductinfo")) {
                        return _productInformation(Uri.parse(urlString));
                    }

                    if (url.getPath().startsWith("/iap/purchase")) {
                        return _purchaseProduct(Uri.parse(urlString));
                    }

                    // The development helpers answer only once native has turned developer mode on.
                    if (DevMode._callback != 0 && url.getPath().startsWith("/dev/set")) {
                        return _devMode(Uri.parse(urlString), true);
                    }

                    if (DevMode._callback != 0 && url.getPath().startsWith("/dev/get")) {
                        return _devMode(Uri.parse(urlString), false);
                    }
                }
                else {
                    synchronized(_mutex) {
                        try {
                            // Entries are keyed by the full URL string, so the query string must
                            // match character for character.
                            JSONObject entry = _cacheData.get(urlString);
                            if (entry != null) {
                                String encoding = entry.getString("encoding");
                                String mimeType = entry.getString("mimeType");
                                File file = new File(_cachePath, entry.getString("fileName"));
                                // If an entry exists but its file is missing, the method falls
                                // through to null and the WebView loads from the network as usual.
                                if (file.exists()) {
                                    FileInputStream source = new FileInputStream(file);
                                    // The whole file is read into one array sized by its length,
                                    // then served from memory.
                                    byte[] buffer = new byte[(int)file.length()];
                                    source.read(buffer);
                                    source.close();

                                    Logger.log(TAG, "Serving cached resource: " + urlString);
                                    // The MIME type and encoding come from the native-supplied
                                    // entry, not from the file itself.
                                    return new WebResourceResponse(
                                        mimeType,
                                        encoding,
                                        new ByteArrayInputStream(buffer)
                                    );
                                }
                            }
                        }
                        catch(JSONException e) {
                            // An entry missing one of its keys is logged, and the request proceeds
                            // normally.
                            Logger.exception(TAG, e);
                        }
                        catch(IOException e) {
                            Logger.exception(TAG, e);
                        }
                    }
                }
            }
            catch(MalformedURLException e) {
                Logger.exception(TAG, e);
            }

            // We return null since we only hook certain URLs.
            return null;
        }
 
        /*
         * Handles /iap/getproductinfo?id=[JSON array of product ids]&callback=[Id]
         * and answers with "[Id] ([product information])".
         */
        private WebResourceResponse _productInformation(Uri uri) {
            WebResourceResponse ret = null;
            String callback = uri.getQueryParameter("callback");

            try {
                String id = uri.getQueryParameter("id");
                // A missing id is treated as an empty array and gets a 422. A value that is not a
                // JSON array throws and gets the "Not well-formed" 422. Example: id=["a","b"]
                // gives the list [a, b].
                JSONArray ids = id == null ? new JSONArray() : new JSONArray(id);
                if (ids.length() > 0) {
                    List<String> list = new ArrayList<String>();
                    for (int i = 0; i < ids.length(); ++i) {
                        list.add(ids.getString(i));
                    }

                    // A null result from the purchase layer is reported as an inventory error.
                    JSONArray prices = InAppPurchase.instance().getProductInformation(list);
                    if (prices != null) {
                        // Example body: cb1 ([ ...product objects... ]).
                        String localLoc = String.format("%s (%s)", callback, prices.toString());
                        InputStream data = new ByteArrayInputStream(
                            localLoc.getBytes(Charset.forName("UTF-8"))
                        );

                        ret = new WebResourceResponse("application/json", "utf-8", data);
                    } else {
                        ret = _createErrorResponse(500, "Inventory error", callback);
                    }
                } else {
                    ret = _createErrorResponse(422, "Missing 'ids' parameter", callback);
                }
            } catch (JSONException e) {
                Logger.log(TAG, e.toString());
                ret = _createErrorResponse(422, "Not well-formed request", callback);
            }

            return ret;
        }

        /*
         * Handles /iap/purchase?id=[ProductID]&callback=[Id]
         *
         * On success:
         *   [Id] ({ "result": true, "receipt": "[Receipt]" })
         *
         * On error:
         *   [Id] ({ "result": false, "receipt": "", "error": { "code": Code, "description": "error description" } })
         */
        private WebResourceResponse _purchaseProduct(Uri uri) {
            WebResourceResponse ret = null;
            String callback = uri.getQueryParameter("callback");
            String id = uri.getQueryParameter("id");

            if (id != null && id.length() > 0) {
                // A latch with count 1 is released by the single listener call. The result holder
                // is final so the anonymous listener can fill it in.
                final CountDownLatch doneSignal = new CountDownLatch(1);
                final InAppPurchase.IapResult result = new InAppPurchase.IapResult();

                // Due to the callback, our caller is blocked until the action is completed,
                // both the success and error scenarios.
                if (InAppPurchase.instance().purchaseProduct(id,
                    new InAppPurchase.OnPurchaseFinishedListener() {
                        @Override
                        public void onPurchaseFinished(InAppPurchase.IapResult iapResult) {
                            // Copies the fields into the shared holder before counting down, so
                            // the waiting thread sees a complete result.
                            result.copy(iapResult);
                            doneSignal.countDown();
                        }
                    }
                )) {
                    try {
                        // Waits only when purchaseProduct returned true, and with no timeout; the
                        // WebView request thread stays blocked until the listener fires.
                        doneSignal.await();
                    }
                    catch (InterruptedException e) {
                        Logger.exception(TAG, e);
                        // An interrupted wait is reported as a 500 "Purchase error".
                        return _createErrorResponse(500, "Purchase error", callback);
                    }

                    try {
                        JSONObject error = null;
                        JSONObject json = new JSONObject();
                        json.put("result", result.success);

                        if (result.success) {
                            json.put("receipt", result.token);
                            // In org.json, putting null removes the key, so a successful body has
                            // no "error" field at all.
                            json.put("error", null);
                        } else {
                            error = new JSONObject();
                            error.put("code", result.errorCode);
                            error.put("description", result.message);
                            json.put("receipt", "");
                            json.put("error", error);
                        }

                        String localLoc = String.format("%s (%s)", callback, json.toString());
                        InputStream data = new ByteArrayInputStream(
                            localLoc.getBytes(Charset.forName("UTF-8"))
                        );

                        ret = new WebResourceResponse("application/json", "utf-8", data);
                    }
                    catch (JSONException e) {
                        Logger.exception(TAG, e);
                        // A failure building the JSON is reported as 500 "Purchase data error"
                        // rather than an empty response.
                        ret = _createErrorResponse(500, "Purchase data error", callback);
                    }
                } else {
                    ret = _createErrorResponse(500, "Purchase error", callback);
                }
            } else {
                // Both a missing id and an empty id give this 422.
                ret = _createErrorResponse(422, "Missing 'id' parameter", callback);
            }

            return ret;
        }

        /*
         * Development helpers:
         *   /dev/set?action=cache&callback=[Id]       Clear cache
         *   /dev/get?action=cache&callback=[Id]       Get cached resources
         *   /dev/*?action=logs&callback=[Id]          Get written logs
         *   /dev/*?action=purchases&callback=[Id]     Reset purchases
         */
        private WebResourceResponse _devMode(Uri uri, boolean setOp) {
            WebResourceResponse ret = null;
            String callback = uri.getQueryParameter("callback");
            String action = uri.getQueryParameter("action");

            // Example: a request with no action parameter returns callback ({ "result": false,
            // "message": "Missing 'action' parameter" }).
            if (action == null || action.length() == 0) {
                ret = _createErrorResponse(422, "Missing 'action' parameter", callback);
            } else if (action.equals("cache")) {
                if (setOp) {
                    // A set request asks native code to clear the cache and always replies true.
                    BradeRoSdkLib.UrlCacheManagerClear();
                    ret = _createJsonResponse(200, "{ \"result\": true }", callback);
                } else {
                    // The lock is needed because _cacheData is a plain HashMap, rebuilt by
                    // _syncCacheDataFromJni and read by request threads.
                    synchronized(_mutex) {
                        ret = _createJsonResponse(
                            200,
                            new JSONArray(_cacheData.values()).toString(),
                            callback
                        );
                    }
                }
                
            } else if (action.equals("logs")) {
                // The logs text is inserted as-is in the JSON position of the callback body.
                ret = _createJsonResponse(
                    200,
                    BradeRoSdkLib.LoggerGetLogs(),
                    callback
                );
            } else if (action.equals("purchases")) {
                // setOp is not checked here, so both /dev/get and /dev/set reset purchases.
                InAppPurchase.instance().resetPurchases();
                ret = _createJsonResponse(200, "{ \"result\": true }", callback);
            } else {
                // Example: action=foo gives the message "Unknown action foo".
                ret = _createErrorResponse(422, String.format("Unknown action %s", action), callback);
            }

            return ret;
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////
    // Constants
    private static final String TAG = "webview";
    /**
     * Host whose http or https requests are answered in-process instead of going to the network.
     */
    private static final String GH_SDK_HOST = "bridge.appsdk.example";
    /**
     * Black page that clear() loads, so the view shows black instead of the previous page.
     */
    private static final String ABOUT_BLANK = "<html><body style='background-color:black'></body></html>";
    /**
     * Message codes for _handler.what; each value only needs to be distinct.
     */
    private static final int CREATE_WEBVIEW = 1;
    private static final int NAVIGATE = 2;
    private static final int CLOSE = 3;
    private static final int CHANGE_CLOSE_BUTTON = 4;
    private static final int DISPLAY = 5;
    private static final int LOAD_DATA = 6;

    ///////////////////////////////////////////////////////////////////////////////////////////////////////
    // Variables
    private Activity            _activity;
    /**
     * Root container for the WebView; it is attached to the activity on DISPLAY and detached on
     * CLOSE.
     */
    private LinearLayout        _linLayout = null;
    private WebView             _webView = null;
    /**
     * Overlay close button; it is built on CREATE_WEBVIEW but only attached on DISPLAY.
     */
    private FloatingActionButton _closeButton = null;
    /**
     * Main-looper handler; every view change goes through it.
     */
    private Handler             _handler = null;
    private CompletionEvent     _completionEvent = null;
    /**
     * Concurrent because page scripts write to it on a WebView thread while the main thread clears
     * and reports it.
     */
    private Map<String, String> _idsForGlobalId = new ConcurrentHashMap<String, String>();

    ///////////////////////////////////////////////////////////////////////////////////////////////////////
    // Cache data
    private static Map<String, JSONObject> _cacheData = new HashMap<String, JSONObject>();
    /**
     * Directory in which each cache entry's fileName is resolved; static, so every controller
     * shares it.
     */
    private static String       _cachePath = null;
    /**
     * Guards both _cacheData and _cachePath across request threads and sync calls.
     */
    private static final Object _mutex = new Object();

    ///////////////////////////////////////////////////////////////////////////////////////////////////////
    // Methods
    public WebViewController(Activity activity) {
        this._activity = activity;

        // WebView work has to run on the main thread, so the constructor just
        // schedules it there.
        this._handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                // Messages run one at a time on the main looper in posting order, so
                // CREATE_WEBVIEW runs before any message posted after the constructor returns.
                switch (message.what) {
                    case CREATE_WEBVIEW:
                        _createWebView();
                        break;
                    case NAVIGATE:
                        // Cleared on each navigation, so the ids reported at close belong only to
                        // the current page visit.
                        _idsForGlobalId.clear();
                        _webView.loadUrl(((Bundle)message.obj).getString("url"));
                        break;
                    case CLOSE:
                        // Views are removed only if attached, so a CLOSE without a DISPLAY, or a
                        // repeated CLOSE, leaves the views alone; the completion event still fires
                        // each time.
                        if (_linLayout != null && _linLayout.getParent() != null) {
                            ((ViewGroup)_linLayout.getParent()).removeView(_linLayout);
                        }
                        if (_closeButton != null) {
                            _closeButton.removeFromView();
                        }
                        // After webview is closed report back the event
                        if (_completionEvent != null) {
                            Bundle bundle = (Bundle)message.obj;
                            _completionEvent.onFinished(
                                bundle.getInt("status"),
                                bundle.getInt("code"),
                                bundle.getString("msg"),
                                _idsForGlobalId
                            );
                        }
                        break;
                    case DISPLAY:
                        // Adds the layout full-size over the activity content. Because a view
                        // cannot have two parents, each display must be followed by a close before
                        // the next one.
                        _activity.addContentView(_linLayout, new LayoutParams(
                            LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
                        );
                        _closeButton.addToView();
                        break;
                    case LOAD_DATA:
                        // Loads the posted string as UTF-8 HTML instead of fetching a URL.
                        _webView.loadData(((Bundle)message.obj).getString("data"), "text/html", "UTF-8");
                        break;
                    case CHANGE_CLOSE_BUTTON:
                        _changeCloseButton(((Bundle)message.obj).getString("conf"));
                        break;
                    default:
                        break;
                }
            }
        };
        // We put this call in the main handler queue.
        this._handler.sendMessage(this._handler.obtainMessage(CREATE_WEBVIEW));
    }

    /**
     * Does nothing if the button has not been created yet, or if conf is neither "hide" nor
     * "show".
     */
    private void _changeCloseButton(String conf) {
        if (_closeButton != null) {
            if (conf.equals("hide")) {
                _closeButton.hideFloatingActionButton();
            } else if (conf.equals("show")) {
                _closeButton.showFloatingActionButton();
            }
        }
    }

    /**
     * Safe to call from any thread. It packs the status, code and message under the keys that the
     * CLOSE case reads back.
     */
    private void _close(int status, int code, String msg) {
        Bundle bundle = new Bundle();
        bundle.putInt("status", status);
        bundle.putInt("code", code);
        bundle.putString("msg", msg);

        _handler.sendMessage(_handler.obtainMessage(CLOSE, bundle));
    }

    private static WebViewController _createObjectFromJni() {
        // Static factory that binds a new controller to Util.getMainActivity().
        return new WebViewController(Util.getMainActivity());
    }

    private void _createWebView() {
        // Runs on the main thread from CREATE_WEBVIEW; the layout is built before the button that
        // sits over it.
        _initLayout();

        _closeButton = new FloatingActionButton.Builder(this._activity)
            .withDrawable(_activity.getResources().getDrawable(R.drawable.ghsdk_abc_ic_clear_mtrl_alpha))
            .withButtonColor(Color.BLACK)
            .withGravity(Gravity.TOP | Gravity.RIGHT)
            .withButtonSize(32)
            .withMargins(0, 20, 25, 0)
            .create();

        final WebViewController self = this;
        _closeButton.setOnClickListener(new View.OnClickListener() {    
            @Override
            public void onClick(View v) {
                // Clicks on a hidden button are ignored, so a page that sends "hide" fully
                // disables closing from the button.
                if (!_closeButton.isHidden()) {
                    self._close(kCancelled, 0, "");
                }
            }
        });
    }

    /**
     * Both native pointers are passed back unchanged with the outcome. ids is serialized as a JSON
     * object, for example {"a":"1"}.
     */
    private void _displayFromJni(final long failedCbPtr, final long succeededCbPtr) {
        this.display(new CompletionEvent() {
            @Override
            public void onFinished(int status, int code, String message, Map<String, String> ids) {
                BradeRoSdkLib.WebViewOnClosed(
                    status,
                    code,
                    message,
                    (new JSONObject(ids)).toString(),
                    failedCbPtr,
                    succeededCbPtr
                );
            }
        });
    }

    private String _getApplicationName() {
        String ret = "";
        try {
            // When the label is given as plain text, labelRes is 0 and getString throws, which
            // sends control to the package-manager fallback.
            int stringId = _activity.getApplicationInfo().labelRes;
            ret = _activity.getString(stringId);
        }
        catch (Exception e) {
            // If it fails we then try to get the label from the package manager.
            PackageManager packMan = _activity.getPackageManager();
            try {
                ApplicationInfo packInfo = packMan.getApplicationInfo(
                    _activity.getApplicationInfo().packageName,
                    0
                );
                if (packInfo != null) {
                    // getApplicationLabel returns a CharSequence. If the cast fails, the exception
                    // is caught and the name stays empty.
                    ret = (String)packMan.getApplicationLabel(packInfo);
                }
            }
            catch (Exception e2) {}
        }
        // Returns an empty string if both lookups fail; the alert dialog then has an empty title.
        return ret;
    }

    private void _initLayout() {
        // Builds the layout and WebView only once; later calls keep the existing views.
        if (_linLayout == null || _webView == null) {
            String appTitle = _getApplicationName();

            this._linLayout = new LinearLayout(this._activity);
            this._linLayout.setOrientation(LinearLayout.VERTICAL);
            this._linLayout.setBackgroundColor(Color.BLACK);

            this._webView = new WebView(this._activity);
            this._webView.getSettings().setLoadsImagesAutomatically(true);
            this._webView.getSettings().setJavaScriptEnabled(true);
            // Bypasses the WebView's own HTTP cache, so local copies come only from
            // shouldInterceptRequest.
            this._webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            this._webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
            this._webView.setWebViewClient(new GhSdkWebViewClient());
            // Exposes the interface to page scripts as a global object named by the second
            // argument.
            this._webView.addJavascriptInterface(new GhSdkJsInterface(this), "bradero");
            this._webView.setWebChromeClient(new GhSdkWebChromeClient(appTitle));
            this._webView.setBackgroundColor(Color.BLACK);

            this._linLayout.addView(
                this._webView,
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
            );
        }
    }

    private void _setGlobalIdConf(String conf) {
    }

    private static void _syncCacheDataFromJni(String data, String cachePath) {
        synchronized(_mutex) {
            try {
                // Expects {"cache":[{"url","fileName","mimeType","encoding"}, ...]}, with entries
                // keyed by "url".
                JSONObject dataJson = new JSONObject(data);
                JSONArray json = dataJson.getJSONArray("cache");
                // The old map is cleared only after the "cache" array parses. A bad entry mid-loop
                // leaves a partial map and _cachePath unchanged.
                _cacheData.clear();
                for (int i = 0; i < json.length(); ++i) {
                    JSONObject entry = json.getJSONObject(i);
                    _cacheData.put(entry.getString("url"), entry);
                }
                _cachePath = cachePath;
            }
            catch (JSONException e) {
                Logger.exception(TAG, e);
            }
        }
    }

    public void clear() {
        // Loads the black placeholder page through the handler, so it runs after any earlier
        // navigate.
        Bundle b = new Bundle();
        b.putString("data", ABOUT_BLANK);
        _handler.sendMessage(_handler.obtainMessage(LOAD_DATA, b));
    }

    public void display(CompletionEvent cb) {
        // Set on the caller's thread before DISPLAY is posted; a later call replaces the callback
        // that the next CLOSE will use.
        _completionEvent = cb;
        _handler.sendMessage(_handler.obtainMessage(DISPLAY));
    }

    public void navigate(String url) {
        // Queued in order with the other messages; the NAVIGATE case clears the id map before
        // loading the URL.
        Bundle b = new Bundle();
        b.putString("url", url);
        _handler.sendMessage(_handler.obtainMessage(NAVIGATE, b));
    }
}
