/*
 * A P1Exception subtype with no extra state, caught by its type alone.
 */
package com.brimevan.p1.transfer;

public class P1SpaceExistsException extends P1Exception {
    public P1SpaceExistsException(String msg) {
        super(msg);
    }
}
