/*
 * Holds an error as two numeric codes and three messages, filled either directly or by reading
 * five consecutive field items from a jDALSession; jDALException turns it into a chain of
 * SQLExceptions.
 */
package com.brimevan.jdbc;

import java.io.IOException;
import java.sql.SQLException;

/**
 * jDAL error
 */
class jDALError {
	/**
	* Primary error
	*/
	int primaryError;
	/**
	 * Secondary error
	 */
	int secondaryError;
	/**
	 * Human readable primary error SQL Message
	 */
	String errorMessage1;
	/**
	 * Human readable secondary error SQL Message
	 */
	String errorMessage2;
	/**
	 * Human readable jDAL Message
	 */
	String errorMessage;
	
	public jDALError(int eP, int eS, String msg) {
		primaryError = eP;
		secondaryError = eS;
		errorMessage = msg;
	}
	
	/**
	 * Reads in a fixed order that must match what the session delivers: primary code, secondary
	 * code, errorMessage1, errorMessage2, then errorMessage. Each item is freed after its value is
	 * copied.
	 */
	public jDALError(jDALSession errSess) throws IOException, SQLException {
		jDALFieldItem nextError = jDALFieldItem.newjDALFieldItem(errSess);
		primaryError = nextError.toInteger(0);
		nextError.free();
		nextError = jDALFieldItem.newjDALFieldItem(errSess);
		secondaryError = nextError.toInteger(0);		
		nextError.free();
		nextError = jDALFieldItem.newjDALFieldItem(errSess);
		errorMessage1 = nextError.toString();
		nextError.free();
		nextError = jDALFieldItem.newjDALFieldItem(errSess);
		errorMessage2 = nextError.toString();
		nextError.free();
		nextError = jDALFieldItem.newjDALFieldItem(errSess);
		errorMessage = nextError.toString();
 		nextError.free();
	}

	public jDALError(int pe,int se,String message1,String message2,String message) {
		primaryError = pe;
		secondaryError = se;
		errorMessage1 = message1;
		errorMessage2 = message2;
		errorMessage = message;
	}

	/**
	 * Example: codes 5 and 7 with errorMessage "x" give "err: 5 (7): x"; errorMessage1 and
	 * errorMessage2 are not included.
	 */
	public String toString() {
		String eString = new String("err: " +  primaryError + " (" + secondaryError + "): ");
		if (errorMessage.length() > 0) {
			eString += errorMessage;
		}
		return eString;
	}
}
