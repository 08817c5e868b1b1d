/*
 * Message-only subtype of P1APIException that adds no state.
 */
package com.brimevan.p1.transfer;

public class P1APINullException extends P1APIException {
	
    public P1APINullException(String message) {
    	super(message);
    }
}
