/*
 * A KeyDatabaseException for SSLight databases, built from one message string.
 */
package com.ibm.gsk.ikeyman.basic;

public class SSLightKeyDatabaseException extends KeyDatabaseException {

	public SSLightKeyDatabaseException(String nlsErrString) {
		super(nlsErrString);
	}
}
