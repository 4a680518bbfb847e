// Stand-in for the Landi EPT API: checked exception ReloginException.

package com.landicorp.android.eptapi.exception;

public class ReloginException extends Exception {

    public ReloginException(String message) {
        super(message);
    }
}
