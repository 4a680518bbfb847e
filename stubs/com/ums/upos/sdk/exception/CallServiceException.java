// Stand-in for the UMS upos SDK checked exception CallServiceException (a call into the device
// service failed).
package com.ums.upos.sdk.exception;

public class CallServiceException extends Exception {
    public CallServiceException(String message) {
        super(message);
    }
}
