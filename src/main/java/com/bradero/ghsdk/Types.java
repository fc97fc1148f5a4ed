package com.bradero.ghsdk;

/**
 * Enums shared with the native library. Each entry crosses the boundary as its integer code, so
 * existing codes must not change.
 */
public class Types {

    public static enum LogLevel {
        /**
         * Disable message logging
         */
        kLogLevelNone(0),

        /**
         * Enable message logging
         */
        kLogLevelAll(1);

        private int _code;

        LogLevel(int code) {
            _code = code;
        }

        public int toInt() {
            return _code;
        }
    }

    public static enum ErrorCode {
        /**
         * Unknown error (procedure has not been called, result undetermined)
         */
        kUnknown(-1),

        /**
         * Call was successful
         */
        kNoError(0),

        /**
         * Cannot call a method until BradeRoSdkLib::initialize has returned with kNoError
         */
        kUninitialized(1),

        /**
         * URL does not exist at that moment
         */
        kTargetNotReachable(2),

        /**
         * For some reason, the download cannot start
         */
        kCannotStartDownload(3),

        /**
         * One of the aliases does already exist
         */
        kAliasAlreadyExists(4),

        /**
         * User attempt to download something while there is already a download active
         */
        kDownloadActive(5),

        /**
         * At least one id does not exist in the database
         */
        kIdDoesNotExist(6);

        private int _code;

        ErrorCode(int code) {
            _code = code;
        }

        /**
         * Any code with no matching entry, including -1, maps to kUnknown, so callers never
         * receive null.
         */
        public static ErrorCode fromInt(int code) {
            for (ErrorCode entry : ErrorCode.values()) {
                if (entry.toInt() == code)
                    return entry;
            }

            return kUnknown;
        }

        public int toInt() {
            return _code;
        }
    }

    public static class Error
    {
        public ErrorCode code;
    }

    public static enum NetworkStatus {
        /**
         * Network status not determined
         */
        kUnknown(-1),

        /**
         * 0: No active network connection
         */
        kNotReachable(0),

        /**
         * 1: Connected through a Wi-Fi network
         */
        kReachableViaWiFi(1),

        /**
         * 2: Connected through a network other than Wi-Fi
         */
        kReachableViaWWAN(2);

        private int _code;

        NetworkStatus(int code) {
            _code = code;
        }

        /**
         * Unmatched codes give kUnknown. Reachability itself only ever produces 0, 1 or 2.
         */
        public static NetworkStatus fromInt(int code) {
            for (NetworkStatus entry : NetworkStatus.values()) {
                if (entry.toInt() == code)
                    return entry;
            }

            return kUnknown;
        }

        public int toInt() {
            return _code;
        }
    }

    public static enum HttpMethod {
        kUnknown(-1),
        kHttpPost(0),
        kHttpGet(1),
        kHttpHead(2);

        private int _code;

        HttpMethod(int code) {
            _code = code;
        }

        /**
         * Unmatched codes give kUnknown, which sendHttpRequest rejects by returning null.
         */
        public static HttpMethod fromInt(int code) {
            for (HttpMethod entry : HttpMethod.values()) {
                if (entry.toInt() == code)
                    return entry;
            }

            return kUnknown;
        }

        public int toInt() {
            return _code;
        }
    }

    public interface InAppPurchaseEventCallback {

        void onPurchaseStarted(String sku, double price, String currencyIsoCode);

        void onPurchaseSucceeded(String sku, double price, String currencyIsoCode);

        void onPurchaseFailed(String sku, double price, String currencyIsoCode, int errorCode);

        void onPurchaseProductRestored(String sku, double price, String currencyIsoCode, String receipt);

        void onPurchaseRestoreCompleted();

        void onPurchaseRestoreFailed(int errorCode);
    }

}
