/*
 * Carries an FTP message's global ID, header bytes, next position and data flag in public fields;
 * missing messages are never repeated.
 */
package com.brimevan.p1.transfer;

public class FTPMessage extends P1Message {
	public String globalID;
	public byte[] header;
	public String nextPosition;
	public boolean hasData;

	public boolean shouldRepeatMissingMessages() {
		return false;
	}

	public String getGlobalID() {
		return globalID;
	}

	public byte [] getHeader() {
		return header;
	}

	public String getNextPosition() {
		return nextPosition;
	}

	public boolean hasData() {
		return hasData;
	}
}
