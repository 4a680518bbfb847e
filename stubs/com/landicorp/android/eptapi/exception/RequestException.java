// Stand-in for the Landi EPT API: checked exception RequestException.

package com.landicorp.android.eptapi.exception;

public class RequestException extends Exception {

    public RequestException(String message) {
        super(message);
    }
}
