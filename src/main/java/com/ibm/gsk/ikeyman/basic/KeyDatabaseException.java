/*
 * The exception the KeyDatabase life-cycle methods throw, carrying the manager's translated
 * message.
 */
package com.ibm.gsk.ikeyman.basic;

public class KeyDatabaseException extends KMException {

	public KeyDatabaseException(String nlsErrString) {
		super(nlsErrString);
	}

	public KeyDatabaseException(String nlsErrString, String errCodeName) {
		super(nlsErrString, errCodeName);
	}
}
