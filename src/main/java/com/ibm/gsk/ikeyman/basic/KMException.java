package com.ibm.gsk.ikeyman.basic;

/**
 * Root of the key manager's exceptions: a translated message and, where one is known, the name of
 * the message key or error code that caused it.
 */
public class KMException extends Exception {

	private String nlsErrString;
	private String errCodeName;

	public KMException(String nlsErrString) {
		this(nlsErrString, null);
	}

	public KMException(String nlsErrString, String errCodeName) {
		super(nlsErrString);
		this.nlsErrString = nlsErrString;
		this.errCodeName = errCodeName;
	}

	public String getNLSErrString() {
		return nlsErrString;
	}

	public void setNLSErrString(String nlsErrString) {
		this.nlsErrString = nlsErrString;
	}

	public String getErrCodeName() {
		return errCodeName;
	}

	/**
	 * The message follows setNLSErrString, so a reformatted text reaches every reader.
	 */
	public String getMessage() {
		return nlsErrString;
	}
}
