// Stand-in for the UMS upos SDK checked exception SdkException.
package com.ums.upos.sdk.exception;

public class SdkException extends Exception {
    public SdkException(String message) {
        super(message);
    }
}
