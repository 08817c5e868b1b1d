package com.brimevan.p1.transfer;

/** Indicates that a message does not contain data */
public class P1NoDataException extends P1Exception {
    /**
     * Checked P1 error carrying only a message.
     */
    public P1NoDataException(String msg) {
        super(msg);
    }
}
