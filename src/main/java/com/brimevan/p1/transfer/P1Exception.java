/*
 * A checked exception that carries only a message; several transfer exceptions extend it.
 */
package com.brimevan.p1.transfer;

public class P1Exception extends Exception {
    public P1Exception(String msg) {
        super(msg);
    }
}
