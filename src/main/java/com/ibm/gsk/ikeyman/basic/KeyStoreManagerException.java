/*
 * Passes a key store manager error message to the KMException constructor.
 */
package com.ibm.gsk.ikeyman.basic;

public class KeyStoreManagerException extends KMException {

	public KeyStoreManagerException(String nlsErrString) {
		super(nlsErrString);
	}
}
