/*
 * Checked P1Exception that carries only a message and is used for P1 API failures.
 */
package com.brimevan.p1.transfer;

public class P1APIException extends P1Exception {
	
    public P1APIException(String message) {
    	super(message);
    }
}
