// Stand-in for the Landi EPT API: checked exception ServiceOccupiedException.

package com.landicorp.android.eptapi.exception;

public class ServiceOccupiedException extends Exception {

    public ServiceOccupiedException(String message) {
        super(message);
    }
}
