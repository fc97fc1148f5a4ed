/*
 * Wraps an in-app billing helper in a shared instance and reports purchase and restore events back
 * to a native callback. initialize starts the helper's asynchronous setup, and product queries and
 * purchases throw until that setup reports success. Product lookups go through _getInventory,
 * which answers from a merged inventory cache when every requested id is already known and
 * otherwise queries the helper and merges the results in. The static FromJNI methods are entry
 * points that act on that instance. Events go to the current handler, which by default forwards to
 * the registered callback pair and drops events while no callback is set. _mutex guards the setup
 * flag, the cache and the callback pair.
 */
package com.bradero.ghsdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.bradero.ghsdk.vending.IabException;
import com.bradero.ghsdk.vending.IabHelper;
import com.bradero.ghsdk.vending.IabResult;
import com.bradero.ghsdk.vending.Inventory;
import com.bradero.ghsdk.vending.Purchase;
import com.bradero.ghsdk.vending.SkuDetails;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class InAppPurchase {
    /**
     * Request code given to both purchase flows; the result comes back through onActivityResult,
     * which passes it to the helper.
     */
    static final int RC_REQUEST = 10001;
    private static final String _tag = "iap";
    /**
     * Set by every constructor call, so the most recently built instance wins. Most static entry
     * points read it directly rather than through instance(), so it must exist before they are
     * called.
     */
    protected static InAppPurchase _instance = null;
    private boolean _inited = false;
    private boolean _iabInited = false;
    /**
     * Native callback handle; 0 means none is registered, and the default handler then drops every
     * event.
     */
    private long _callback = 0;
    private long _callbackParam = 0;
    /**
     * Holds purchases and details merged across queries, and callers only get copies of it. It is
     * cleared after a successful purchase so the next refresh rebuilds it.
     */
    private Inventory _inventoryCache = null;
    /**
     * Set after a successful purchase and cleared only by _resetPurchasesChangedFromJNI.
     */
    private boolean _purchasesChanged = false;
    private boolean _anyPurchase = false;
    private final Object _mutex = new Object();
    protected IabHelper _iabHelper = null;
    /**
     * Each method reads _callback under the lock and then calls the native side outside it. The
     * lock is not held during a callback, which may run for some time.
     */
    private Types.InAppPurchaseEventCallback _eventHandlerDefault = new Types.InAppPurchaseEventCallback() {
        @Override
        public void onPurchaseFailed(String sku, double price, String currencyIsoCode, int errorCode) {
            synchronized (_mutex) {
                if (_callback == 0)
                    return;
            }

            BradeRoSdkLib.InAppPurchaseOnPurchaseFailed(_callback, _callbackParam, sku, price, currencyIsoCode, errorCode);
        }

        @Override
        public void onPurchaseProductRestored(String sku, double price, String currencyIsoCode, String receipt) {
            synchronized (_mutex) {
                if (_callback == 0)
                    return;
            }

            BradeRoSdkLib.InAppPurchaseOnProductRestored(_callback, _callbackParam, sku, price, currencyIsoCode, receipt);
        }

        @Override
        public void onPurchaseRestoreCompleted() {
            synchronized (_mutex) {
                if (_callback == 0)
                    return;
            }

            BradeRoSdkLib.InAppPurchaseOnRestoreCompleted(_callback, _callbackParam);
        }

        @Override
        public void onPurchaseRestoreFailed(int errorCode) {
            synchronized (_mutex) {
                if (_callback == 0)
                    return;
            }

            BradeRoSdkLib.InAppPurchaseOnRestoreFailed(_callback, _callbackParam, errorCode);
        }

        @Override
        public void onPurchaseStarted(String sku, double price, String currencyIsoCode) {
            synchronized (_mutex) {
                if (_callback == 0)
                    return;
            }

            BradeRoSdkLib.InAppPurchaseOnPurchaseStarted(_callback, _callbackParam, sku, price, currencyIsoCode);
        }

        @Override
        public void onPurchaseSucceeded(String sku, double price, String currencyIsoCode) {
            synchronized (_mutex) {
                if (_callback == 0)
                    return;
            }

            BradeRoSdkLib.InAppPurchaseOnPurchaseSucceeded(_callback, _callbackParam, sku, price, currencyIsoCode);
        }
    };
    /**
     * Swappable through setInternalInAppPurchaseEventHandler;
     * restoreInternalInAppPurchaseEventHandler puts this default back.
     */
    private Types.InAppPurchaseEventCallback _eventHandler = _eventHandlerDefault;

    /**
     * Outcome handed to OnPurchaseFinishedListener. token is empty when the helper returned no
     * purchase.
     */
    public static class IapResult {
        public String token;
        public boolean success;
        public int errorCode;
        public String message;

        /**
         * A null source leaves every field unchanged.
         */
        void copy(IapResult result) {
            if (result != null) {
                this.token = result.token;
                this.success = result.success;
                this.errorCode = result.errorCode;
                this.message = result.message;
            }
        }
    }

    public interface OnPurchaseFinishedListener {
        public void onPurchaseFinished(IapResult result);
    }

    public InAppPurchase() {
        super();
        _instance = this;
    }

    /**
     * Creates the instance lazily on the first call.
     */
    public static InAppPurchase instance() {
        if (_instance == null) {
            _instance = new InAppPurchase();
        }
        return _instance;
    }

    /**
     * Serves the cache only when every requested id has either a purchase or details in it. The
     * count stops at the first unknown id, so for ["a","b","c"] with "b" unknown it reaches 1, not
     * 3, and both queries run. The first query asks for the ids through the second argument. Any
     * id that still lacks details is asked again through the third argument. Both results are
     * merged, and the answer is a copy of the whole cache, so it can hold more ids than were
     * requested.
     */
    private Inventory _getInventory(List<String> productIdentifiers) throws Exception {
        if (!_isReady()) {
            Logger.log(_tag, "_getInventory error: In App Billing not initialized");
            throw new Exception("In App billing not initialized");
        }

        int cachedProducts = 0;
        synchronized (_mutex) {
            if (_inventoryCache != null) {
                for (int i = 0; i < productIdentifiers.size(); i++) {
                    String productId = productIdentifiers.get(i);
                    if (!_inventoryCache.hasPurchase(productId) && !_inventoryCache.hasDetails(productId))
                        break;
                    cachedProducts++;
                }
            }

            if (cachedProducts == productIdentifiers.size()) {
                return _inventoryCache.copy();
            }
        }

        Inventory inventory = _iabHelper.queryInventory(true, productIdentifiers, null);
        _mergeInventoryCache(inventory);

        // query the products without details again as subscriptions
        List<String> inAppProducts = new ArrayList<String>();
        for (String itemSku : productIdentifiers) {
            if (inventory.getSkuDetails(itemSku) == null) {
                inAppProducts.add(itemSku);
            }
        }

        if (inAppProducts.size() > 0) {
            inventory = _iabHelper.queryInventory(true, null, inAppProducts);
            _mergeInventoryCache(inventory);
        }

        synchronized (_mutex) {
            if (_inventoryCache != null) {
                return _inventoryCache.copy();
            }
        }

        return null;
    }

    /**
     * Returns null when billing is not ready, a query throws or the product has no details;
     * exceptions are logged, not thrown.
     */
    private SkuDetails _getProductDetails(String productIdentifier) {
        List<String> productIdentifiers = new ArrayList<String>();
        productIdentifiers.add(productIdentifier);
        SkuDetails detail = null;
        try {
            Inventory inventory = _getInventory(productIdentifiers);
            if (inventory != null) {
                detail = inventory.getSkuDetails(productIdentifier);
            }
        } catch (Exception e) {
            Logger.exception(_tag, e);
        }
        return detail;
    }

    /**
     * Builds one object per requested id, in order. An id without details gets only its "id" key.
     * Returns null if _getInventory returns null.
     */
    private JSONArray _getProductInformation(List<String> productIdentifiers) throws Exception {
        Inventory inventory = _getInventory(productIdentifiers);
        JSONArray products = null;
        if (inventory != null) {
            products = new JSONArray();
            for (int i = 0; i < productIdentifiers.size(); i++) {
                JSONObject product = new JSONObject();
                SkuDetails detail = inventory.getSkuDetails(productIdentifiers.get(i));

                product.put("id", productIdentifiers.get(i));
                if (detail != null) {
                    product.put("title", detail.getTitle());
                    product.put("description", detail.getDescription());
                    product.put("localizedPrice", detail.getPrice());
                    // Converts micro-units to a decimal amount: 990000 micros becomes 0.99.
                    product.put("price", (double)detail.getPriceAmountMicros() / 1000000);
                    product.put("currencyCode", detail.getPriceCurrencyCode());
                }
                products.put(product);
            }
        }
        return products;
    }

    /**
     * Takes a JSON array of id strings and returns {"products":[...],"error":""}. Any failure,
     * including malformed input or billing not being ready, returns a fixed error object instead.
     */
    private static String _getProductInformationFromJNI(String identifiers) {
        String productsString = "";
        try {
            JSONObject result = new JSONObject();
            JSONArray array = new JSONArray(identifiers);

            List<String> productIdentifiers = new ArrayList<String>();
            for (int i = 0; i < array.length(); i++) {
                productIdentifiers.add(array.getString(i));
            }

            result.put("products", _instance._getProductInformation(productIdentifiers));
            result.put("error", "");

            productsString = result.toString();
        } catch (Exception e) {
            Logger.exception(_tag, e);
            productsString = "{\"error\":\"IAP error\"}";
        }

        return productsString;
    }

    /**
     * Initializes against the activity that Util reports as main.
     */
    private static boolean _initializeFromJNI(String publicKey) {
        Activity mainActivity = Util.getMainActivity();
        return instance().initialize(mainActivity, publicKey);
    }

    private boolean _isReady() {
        synchronized (_mutex) {
            return _iabInited;
        }
    }

    private static boolean _isReadyFromJNI() {
        return _instance._isReady();
    }

    /**
     * The first merged inventory seeds the cache; later ones are merged into it. Null results are
     * ignored.
     */
    private void _mergeInventoryCache(Inventory inventory) {
        if (inventory != null) {
            synchronized (_mutex) {
                if (_inventoryCache == null) {
                    _inventoryCache = inventory.copy();
                } else {
                    _inventoryCache.merge(inventory);
                }
            }
        }
    }

    /**
     * Throws when billing is not ready or the product has no details. If it returns normally, the
     * flow has launched and the outcome comes through the helper's callback. The started event
     * fires before launch. Items of type "inapp" use the normal flow, and every other type uses
     * the subscription flow.
     */
    private void _purchaseProduct(final String productIdentifier, final OnPurchaseFinishedListener listener) throws Exception {
        if (!_isReady()) {
            throw new Exception("In App Billing not initialized");
        }

        final List<String> productIdentifiers = new ArrayList<String>();
        productIdentifiers.add(productIdentifier);
        final SkuDetails productInfo = _getProductDetails(productIdentifier);

        if (productInfo == null) {
            throw new Exception("The product " + productIdentifier + " does not exist");
        }

        // On success the handler reports the purchased sku, drops the cache and refreshes the
        // inventory, so restore events follow the success event. On failure it reports the
        // requested id with the helper's response code. The listener is called in both cases,
        // after the events.
        IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
            @Override
            public void onIabPurchaseFinished(IabResult result, Purchase info) {
                double price = 0.0;
                String currency = "";
                if (result.isSuccess() && info != null) {
                    _purchasesChanged = true;
                    if (_eventHandler != null) {
                        price = productInfo != null ? (double) productInfo.getPriceAmountMicros() / 1000000 : 0.0;
                        currency = productInfo != null ? productInfo.getPriceCurrencyCode() : "";
                        _eventHandler.onPurchaseSucceeded(info.getSku(), price, currency);
                    }
                    // Clearing the cache first means the refresh builds a new cache instead of
                    // merging into the old one.
                    synchronized (_mutex) {
                        _inventoryCache = null;
                    }
                    _refreshInventory();
                } else {
                    String productIdentifier = productIdentifiers.get(0);

                    price = productInfo != null ? (double) productInfo.getPriceAmountMicros() / 1000000 : 0.0;
                    currency = productInfo != null ? productInfo.getPriceCurrencyCode() : "";
                    if (_eventHandler != null) {
                        _eventHandler.onPurchaseFailed(productIdentifier, price, currency, result.getResponse());
                    }
                }

                if (listener != null) {
                    IapResult iapResult = new IapResult();
                    iapResult.success = result.isSuccess();
                    iapResult.token = info != null ? info.getToken() : "";
                    iapResult.errorCode = result.getResponse();
                    iapResult.message = result.getMessage();
                    listener.onPurchaseFinished(iapResult);
                }
            }
        };

        double price = 0.0;
        String currency = "";

        if (_eventHandler != null) {
            price = productInfo != null ? (double) productInfo.getPriceAmountMicros() / 1000000 : 0.0;
            currency = productInfo != null ? productInfo.getPriceCurrencyCode() : "";
            _eventHandler.onPurchaseStarted(productIdentifier, price, currency);
        }

        // Reports the checkout start for the product id before the flow launches.
        AppsFlyer.trackInitiatedCheckout(productIdentifier);

        Activity mainActivity = Util.getMainActivity();
        if (productInfo.getType().equals("inapp")) {
            _iabHelper.launchPurchaseFlow(mainActivity, productIdentifier, RC_REQUEST, purchaseFinishedListener, "");
        } else {
            _iabHelper.launchSubscriptionPurchaseFlow(mainActivity, productIdentifier, RC_REQUEST, purchaseFinishedListener, "");
        }
    }

    /**
     * Returns true once the flow has been launched, not when the purchase succeeds. The final
     * success, code and message arrive later through the native callback pair; the token is not
     * passed on. An unknown product returns false.
     */
    private static boolean _purchaseProductFromJNI(final String productIdentifier, final long fCallback, final long fCallbackData) {
        boolean didOperationSucceed = false;
        try {
            SkuDetails productInfo = _instance._getProductDetails(productIdentifier);
            if (productInfo != null) {
                _instance._purchaseProduct(productIdentifier, new OnPurchaseFinishedListener() {
                    @Override
                    public void onPurchaseFinished(IapResult result) {
                        BradeRoSdkLib.InAppPurchasePurchasedProductCallback(fCallback, fCallbackData, result.success, result.errorCode, result.message);
                    }
                });
                didOperationSucceed = true;
            }
        } catch (Exception e) {
            Logger.exception(_tag, e);
        }
        return didOperationSucceed;
    }

    private static boolean _purchasesChangedFromJNI() {
        return _instance._purchasesChanged;
    }

    /**
     * Asynchronously queries every owned item. On success it merges the result, fires a restored
     * event per purchase with its token and then a completed event. Fixed codes separate the
     * not-ready case from a query that is already in progress.
     */
    private void _refreshInventory() {
        if (!_isReady()) {
            Logger.log(_tag, "Inventory refresh aborted because IAP has not been initialized yet");

            if (_eventHandler != null) {
                _eventHandler.onPurchaseRestoreFailed(268435456);
            }
            return;
        }

        try {
            IabHelper.QueryInventoryFinishedListener listener = new IabHelper.QueryInventoryFinishedListener() {
                @Override
                public void onQueryInventoryFinished(IabResult result, final Inventory inventory) {
                    if (result.isSuccess()) {
                        _mergeInventoryCache(inventory);

                        List<Purchase> purchases = inventory.getAllPurchases();
                        for (int i = 0; i < purchases.size(); i++) {
                            String productIdentifier = purchases.get(i).getSku();
                            // Owned items are already in the cache from the merge above, so this
                            // usually needs no new query. If the cache has no details for the
                            // item, price is 0.0 and currency is "".
                            SkuDetails productInfo = _getProductDetails(productIdentifier);
                            double price = productInfo != null ? (double) productInfo.getPriceAmountMicros() / 1000000 : 0.0;
                            String currency = productInfo != null ? productInfo.getPriceCurrencyCode() : "";
                            if (_eventHandler != null) {
                                _eventHandler.onPurchaseProductRestored(productIdentifier, price, currency, purchases.get(i).getToken());
                            }
                        }

                        if (_eventHandler != null) {
                            _eventHandler.onPurchaseRestoreCompleted();
                        }
                    } else {
                        if (_eventHandler != null) {
                            _eventHandler.onPurchaseRestoreFailed(result.getResponse());
                        }
                    }
                }
            };

            _iabHelper.queryInventoryAsync(true, null, null, listener);
        } catch (IabHelper.IabAsyncInProgressException e) {
            Logger.exception(_tag, e);
            if (_eventHandler != null) {
                _eventHandler.onPurchaseRestoreFailed(268435457);
            }
        }
    }

    /**
     * Checks only that initialize was called, not that setup succeeded. A refresh before setup
     * finishes therefore reports the not-ready restore failure through the handler. The refresh
     * runs on the main looper.
     */
    private static int _refreshInventoryFromJNI() {
        if (!instance()._inited) {
            return Types.ErrorCode.kUninitialized.toInt();
        }

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                _instance._refreshInventory();
            }
        });

        return Types.ErrorCode.kNoError.toInt();
    }

    private static void _resetPurchasesChangedFromJNI() {
        _instance._purchasesChanged = false;
    }

    private static int _resetPurchasesFromJNI() {
        _instance.resetPurchases();
        return Types.ErrorCode.kNoError.toInt();
    }

    /**
     * Stores the callback pair and, if billing is already ready, refreshes so the new callback
     * receives current purchases. If setup is still running, its completion handler performs that
     * refresh instead.
     */
    private static void _setInAppPurchaseEventHandlerFromJNI(long callback, long callbackParam) {
        synchronized (_instance._mutex) {
            _instance._callback = callback;
            _instance._callbackParam = callbackParam;
        }

        if (_instance._isReady()) {
            _refreshInventoryFromJNI();
        }
    }

    public JSONArray getProductInformation(List<String> identifiers) {
        JSONArray array = null;
        try {
            array = _getProductInformation(identifiers);
        } catch (Exception e) {
            Logger.exception(_tag, e);
        }
        return array;
    }

    /**
     * Only the first call has an effect. The return value shows only that initialize was called;
     * setup success arrives later and sets _iabInited. A helper that already exists is reused, and
     * an IllegalStateException from startSetup is only logged.
     */
    public boolean initialize(Activity mainActivity, String publicKey) {
        if (!_inited) {
            _inited = true;

            if (_iabHelper == null) {
                _iabHelper = new IabHelper(mainActivity, publicKey);
            }

            // Helper debug logging is turned off only when the SDK log level is none.
            if (Logger.getLogLevel() == Types.LogLevel.kLogLevelNone) {
                _iabHelper.enableDebugLogging(false);
            }

            try {
                _iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                    @Override
                    public void onIabSetupFinished(IabResult result) {
                        Logger.log(_tag, "startSetup result: " + result.getMessage());
                        boolean should_refresh_inventory = false;

                        // Reading the callback under the same lock means a callback registered
                        // during setup is still served: either here or through its own refresh.
                        synchronized (_mutex) {
                            _iabInited = result.isSuccess();
                            if (_callback != 0 && _iabInited) {
                                should_refresh_inventory = true;
                            }
                        }

                        if (should_refresh_inventory) {
                            _refreshInventory();
                        }
                    }
                });
            } catch (IllegalStateException e) {
                Logger.log(_tag, e.toString());
            }
        }

        return _inited;
    }

    /**
     * After disposal, onActivityResult returns false until a helper exists again.
     */
    public void onActivityDestroy() {
        if (_iabHelper != null) {
            _iabHelper.disposeWhenFinished();
            _iabHelper = null;
        }
    }

    /**
     * Returns whether the helper consumed this activity result.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (_iabHelper == null) return false;

        // Pass on the activity result to the helper for handling
        return _iabHelper.handleActivityResult(requestCode, resultCode, intent);
    }

    /**
     * True means the flow was launched; the outcome comes through the listener.
     */
    public boolean purchaseProduct(String productIdentifier, OnPurchaseFinishedListener listener) {
        boolean didOperationSucceed = false;
        try {
            _purchaseProduct(productIdentifier, listener);
            didOperationSucceed = true;
        } catch (Exception e) {
            Logger.exception(_tag, e);
        }
        return didOperationSucceed;
    }

    /**
     * Consumes every owned item. Does nothing if initialize was never called. The synchronous
     * query runs in a task posted to the main looper, and any error is logged.
     */
    public void resetPurchases() {
        if (_inited) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        Inventory inv = _iabHelper.queryInventory(true, null, null);

                        final List<String> productIDs = inv.getAllOwnedSkus();
                        final List<Purchase> products = new ArrayList<Purchase>();
                        for (int i = 0; i < productIDs.size(); i++) {
                            products.add(inv.getPurchase(productIDs.get(i)));
                        }

                        try {
                            _iabHelper.consumeAsync(products, new IabHelper.OnConsumeMultiFinishedListener() {
                                @Override
                                public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
                                    Logger.log(_tag, "Consume finished");

                                    synchronized (_mutex) {
                                        if (_inventoryCache != null) {
                                            for (String productID : productIDs) {
                                                _inventoryCache.erasePurchase(productID);
                                            }
                                        }
                                    }

                                    try {
                                        Inventory inv = _iabHelper.queryInventory(true, productIDs, null);
                                        _mergeInventoryCache(inv);
                                    } catch (IabException iabException) {
                                        Logger.exception(_tag, iabException);
                                    }
                                }
                            });
                        } catch (Exception e) {
                            Logger.exception(_tag, e);
                        }
                    } catch (Exception e) {
                        Logger.exception(_tag, e);
                    }
                }
            });
        }
    }

    /**
     * Returns events to the native-forwarding default.
     */
    protected void restoreInternalInAppPurchaseEventHandler() {
        _eventHandler = _eventHandlerDefault;
    }

    protected void setInternalInAppPurchaseEventHandler(Types.InAppPurchaseEventCallback eventHandler) {
        _eventHandler = eventHandler;
    }
}
