/*
 * SQLException subclass that defines the vendor codes used across the driver and converts a
 * jDALError into a chain of exceptions.
 */
package com.brimevan.jdbc;

import java.sql.SQLException;

class jDALException extends SQLException {
	
	/**
	 * Vendor codes passed as the third SQLException argument in this package; for example, the
	 * unimplemented jDALConnection methods use 1.
	 */
	static final int ERROR_METHOD_NOT_IMPLEMENTED = 1;
	static final int ERROR_PASSWORD_WITHOUT_USERNAME = 2;
	
	static final int ERROR_EOFEXCEPTION_WHILE_ACCESSING_SESSION = 3; 
	static final int ERROR_IOEXCEPTION_WHILE_ACCESSING_SESSION = 4; 

	static final int ERROR_INVALID_PORT_IN_URL = 1001;
	static final int ERROR_COLUMN_NOT_FOUND = 1002;
	static final int ERROR_UNSUPPORTED_DATA_TYPE = 1003;

	public jDALException(String reason, String sqlstate, int vendorcode) {
		super(reason, sqlstate, vendorcode);
	}

	/**
	 * Constucts a basic exception.
	 */
	public jDALException(String reason) {
		super(reason);
	}

	/**
	 * The head exception carries errorMessage with the primary code. setNextException appends
	 * errorMessage1 with the secondary code, then errorMessage2 with vendor code 0 when that
	 * message is non-empty.
	 */
	public jDALException(jDALError error) {
		super(error.errorMessage, "", error.primaryError);
		setNextException(new jDALException(error.errorMessage1, "", error.secondaryError));
		if (error.errorMessage2.length() > 0) {
			setNextException(new jDALException(error.errorMessage2));			
		}
	}

}
