/*
 * Wraps the exception behind a failed connection and classifies it as a socket timeout, a pool
 * lock wait or a failed integrity check. It does this by inspecting the exception's type, its HTTP
 * reason code or its message text.
 */
package com.brimevan.p1.transfer;

import java.net.SocketTimeoutException;

import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpRecoverableException;

public class P1ConnectionFailedException extends P1Exception {
	Exception reason = null;
    /**
     * reason must not be null, because its message becomes this exception's message.
     */
    public P1ConnectionFailedException(Exception reason) { 
    	super(reason.getMessage());
    	this.reason = reason;
    }
    public boolean isSocketTimeout() {
    	if(this.reason instanceof SocketTimeoutException) {
    		return true;
    	}
    	// Reason codes 504 and 408 count as timeouts; other codes fall through to the checks
    	// below.
    	if(this.reason instanceof HttpException) {
    		switch(((HttpException)this.reason).getReasonCode()) {
    			case 504: return true;
    			case 408: return true;	
    		}
    	}
    	// Counted as a timeout only when its message names SocketTimeoutException.
    	if(this.reason instanceof HttpRecoverableException) {
    		if(reason.getMessage() != null && reason.getMessage().indexOf("java.net.SocketTimeoutException") != -1) {
    			return true;
    		}
    	}
    	return false;
    }
    public boolean isPoolLockError() {
    	// Matches on the message text; a cause without a message is no pool lock error.
    	if (reason.getMessage() != null && reason.getMessage().indexOf("Quit while waiting for poolLock") != -1){
    		return true;
    	}
    	return false;
    }
    /**
     * Delegates to the wrapped P1HttpException and is false for any other cause.
     */
    public boolean isFailedIntegrity() {
    	if(this.reason instanceof P1HttpException) {
    		return ((P1HttpException)this.reason).isFailedIntegrity();
    	}
    	return false;
    }
    public Exception getReasonException() {
    	return this.reason;
    }
}
