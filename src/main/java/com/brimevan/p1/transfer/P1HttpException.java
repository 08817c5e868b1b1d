/*
 * Extends the HTTP client's HttpException with a reason code, passed to setReasonCode, plus an
 * optional P1 status, P1 error code and new location. These default to 0, 0 and null when a
 * shorter constructor is used. The negative constants are values for the P1 error code, and
 * isFailedIntegrity is true only for MD5_CHECK_FAILED or DOWNLOAD_SIZE_INCORRECT.
 */
package com.brimevan.p1.transfer;

import org.apache.commons.httpclient.HttpException;

public class P1HttpException extends HttpException {
    public final static int SPACE_ERR_RESTORED = -1;
    public final static int MD5_CHECK_FAILED = -2;
    public final static int DOWNLOAD_SIZE_INCORRECT = -3;

    private int p1Status = 0;
    private int p1ErrorCode = 0;
    private String newLocation = null;

    public P1HttpException(int reasonCode, String reason) {
        super(reason);
        setReasonCode(reasonCode);
    }

    public P1HttpException(int reasonCode, String reason, int status, int errorCode) {
        this(reasonCode, reason);
        p1Status = status;
        p1ErrorCode = errorCode;
    }

    public P1HttpException(int reasonCode, String reason, int status, int errorCode, String newLoc) {
        this(reasonCode, reason);
        p1Status = status;
        p1ErrorCode = errorCode;
        newLocation = newLoc;
    }

    public int getP1Status() {
        return p1Status;
    }

    public int getP1ErrorCode() {
        return p1ErrorCode;
    }

    public String getNewLocation() {
        return newLocation;
    }

    public boolean isFailedIntegrity() {
        return (p1ErrorCode == P1HttpException.MD5_CHECK_FAILED || p1ErrorCode == P1HttpException.DOWNLOAD_SIZE_INCORRECT);
    }
}
