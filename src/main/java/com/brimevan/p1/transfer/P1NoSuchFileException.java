/*
 * A P1Exception subtype distinguished only by its type; it holds just the message.
 */
package com.brimevan.p1.transfer;

public class P1NoSuchFileException extends P1Exception {
    public P1NoSuchFileException(String msg) {
        super(msg);
    }
}
