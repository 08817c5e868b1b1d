/*
 * P1Exception for refused access that can carry a numeric status; main maps it to exit code 2.
 */
package com.brimevan.p1.transfer;

public class P1AccessDeniedException extends P1Exception {
	/**
	 * Stays 0 when the message-only constructor is used.
	 */
	private int p1Status = 0;
    public P1AccessDeniedException(String message) { 
    	super(message);
    }
    public P1AccessDeniedException(String message, int p1Status) { 
    	super(message);
    	this.p1Status = p1Status;
    }
    public int getP1Status() { return p1Status; }
}
