package com.brimevan.p1.transfer;

/** Abstract P1 message. */
public abstract class P1Message {

    /** If the P1 message is 'repeat missing messages' */
    public abstract boolean shouldRepeatMissingMessages();

    /** Global ID of the P1 message. */
    public abstract String getGlobalID();

    /** Header of the P1 message BLOB. */
    public abstract byte[] getHeader();

    /** Transaction log number and next offset of the P1 message. */
    public abstract String getNextPosition();

    /** If the P1 message data contains a filename other than the empty one. */
    public abstract boolean hasData();
}
