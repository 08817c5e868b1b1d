/*
 * A P1Exception subtype that adds nothing but its type, so callers can catch it separately.
 */
package com.brimevan.p1.transfer;

public class P1FileExistsException extends P1Exception {
    public P1FileExistsException(String msg) {
        super(msg);
    }
}
