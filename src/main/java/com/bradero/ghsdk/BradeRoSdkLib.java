/*
 * Declares the JNI bridge into the "gamehousesdk" native library for logging, developer mode,
 * purchase results, reachability, URL cache and web view results.
 */
package com.bradero.ghsdk;

class BradeRoSdkLib {

    static {
        // Loading in the static initializer binds the native methods on first use of the class,
        // before any of them can be called.
        initialize();
    }

    /**
     * Also called explicitly by BradeRoSdk.sdkInitialize; later System.loadLibrary calls with the
     * same name are ignored, so loading twice has no further effect.
     */
    static void initialize() {
        System.loadLibrary("gamehousesdk");
    }

    public static native void LoggerSetLogLevel(int logLevel);
    public static native void LoggerLog(String file, String log);
    public static native String LoggerGetLogs();
    public static native int LoggerGetLogLevel();
    public static native void DevModeEnable();
    /**
     * callback is the value native code handed to DevMode._initializeFromJNI, passed back
     * unchanged when the gesture is recognized.
     */
    public static native void DevModeOnGestureRecognized(long callback);

    public static native void InAppPurchaseOnPurchaseStarted(long callback, long userData, String itemId, double price, String currencyCode);
    public static native void InAppPurchaseOnPurchaseSucceeded(long callback, long userData, String itemId, double unitPrice, String currencyCode);
    public static native void InAppPurchaseOnPurchaseFailed(long callback, long userData, String itemId, double unitPrice, String currencyCode, int errorCode);
    public static native void InAppPurchaseOnRestoreCompleted(long callback, long userData);
    public static native void InAppPurchaseOnRestoreFailed(long callback, long userData, int errorCode);
    public static native void InAppPurchaseOnProductRestored(long callback, long userData, String itemId, double unitPrice, String currencyCode, String cachedReceipt);
    public static native void InAppPurchasePurchasedProductCallback(long callback, long userData, boolean success, int errorCode, String message);

    public static native void ReachabilityUpdateStatus(int status);

    public static native void UrlCacheManagerClear();

    public static native void WebViewOnClosed(int status, int code, String message, String ids, long failedCallback, long succeededCallback);

}
