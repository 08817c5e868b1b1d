package com.brimevan.p1.transfer;

/** Contains a P1 message transmitted over the HTTP protocol. */
public class P1HTTPMessage extends P1Message {
    private byte[] header = null;
    private int number;
    private int offset;
    private StringBuffer data;

    /**
     * The offset is the position of this message within transaction log number nr.
     */
    P1HTTPMessage(int nr, int off, StringBuffer dat) {
        number = nr;
        offset = off;
        data = dat;
    }

    /** Sets a BLOB header to be sent with the P1 message. */
    public void setHeader(byte[] h) {
        header = h;
    }

    public String toString() {
        return new String(data);
    }

    /** Data in the P1 message. */
    public StringBuffer getData() {
        return data;
    }

    /** Transaction log number and offset in &lt;number&gt;_&lt;offset&gt; format. */
    public String getRecordPosition() {
        // For example, number 3 and offset 120 give "3_120".
        return new StringBuffer().append(number).append("_").append(offset).toString();
    }

    /** Transaction log number and next offset in &lt;number&gt;:&lt;offset&gt; format. */
    public String getNextPosition() {
        StringBuffer sb = new StringBuffer();
        sb.append(number).append(":").append(offset + data.length() + 1);
        return sb.toString();
    }

    /** Global ID of the P1 message. */
    public String getGlobalID() {
        // Takes the first 31 characters of the first comma-separated field. A field shorter than
        // 31 characters throws StringIndexOutOfBoundsException.
        return getData().toString().split(",")[0].substring(0, 31);
    }

    /** Header of the P1 message BLOB. */
    public byte[] getHeader() {
        return header;
    }

    /** If the P1 message data contains a filename other than the empty one. */
    public boolean hasData() {
        // Reads the second comma-separated field the same way; data without a comma throws
        // ArrayIndexOutOfBoundsException.
        return !getData().toString().split(",")[1].substring(0, 31).equals(
                P1TransactionLog.EMPTY_FILENAME);
    }

    /** If the P1 message is 'repeat missing messages' */
    public boolean shouldRepeatMissingMessages() {
        return getGlobalID().equals(P1TransactionLog.REPEAT_MISSING_MESSAGES);
    }
}
