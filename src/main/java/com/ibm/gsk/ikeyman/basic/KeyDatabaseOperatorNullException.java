package com.ibm.gsk.ikeyman.basic;

/**
 * Thrown when a key database has no operator to carry out its work.
 */
public class KeyDatabaseOperatorNullException extends KMException {

	public KeyDatabaseOperatorNullException(String nlsErrString) {
		super(nlsErrString);
	}
}
