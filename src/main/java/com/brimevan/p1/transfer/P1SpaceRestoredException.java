/*
 * A P1Exception subtype that carries only a message and is recognised by its type.
 */
package com.brimevan.p1.transfer;

public class P1SpaceRestoredException extends P1Exception {
    public P1SpaceRestoredException(String msg) {
        super(msg);
    }
}
