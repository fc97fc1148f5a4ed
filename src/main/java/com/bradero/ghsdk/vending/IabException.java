package com.bradero.ghsdk.vending;

/**
 * Thrown by the blocking billing calls when the store answers with an error.
 */
public class IabException extends Exception {
    private final IabResult mResult;

    public IabException(int response, String message) {
        super(message);
        mResult = new IabResult(response, message);
    }

    public IabResult getResult() {
        return mResult;
    }
}
