package com.brimevan.p1.transfer;

/** Indicates that a space has been disabled */
public class P1SpaceDisabledException extends P1Exception {
    private int p1Status = 0;

    /**
     * The status is kept as given; it is 0 only when 0 is passed.
     */
    public P1SpaceDisabledException(String msg, int status) {
        super(msg);
        p1Status = status;
    }

    public int getP1Status() {
        return p1Status;
    }
}
