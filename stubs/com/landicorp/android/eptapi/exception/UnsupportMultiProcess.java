// Stand-in for the Landi EPT API: checked exception UnsupportMultiProcess.

package com.landicorp.android.eptapi.exception;

public class UnsupportMultiProcess extends Exception {

    public UnsupportMultiProcess(String message) {
        super(message);
    }
}
