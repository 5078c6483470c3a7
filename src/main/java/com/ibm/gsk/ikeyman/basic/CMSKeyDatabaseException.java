package com.ibm.gsk.ikeyman.basic;

/**
 * Errors of the CMS key database and of the native token and certificate store layer, whose
 * return codes getErrKey turns into message keys.
 */
public class CMSKeyDatabaseException extends KeyDatabaseException {

	/** Return codes of the native layer; 0 is success. */
	public static final int RC_LIBRARY_NOT_LOADED = 1;
	public static final int RC_LABEL_NOT_EXIST = 2;
	public static final int RC_OPEN_FAILED = 3;
	public static final int RC_KEY_NOT_FOUND = 4;
	public static final int RC_DUPLICATE_KEY_LABEL = 5;
	public static final int RC_FILE_NOT_FOUND = 6;
	public static final int RC_INVALID_DATA = 7;
	public static final int RC_DUPLICATE_KEY = 8;
	public static final int RC_ISSUER_NOT_FOUND = 146;

	public CMSKeyDatabaseException(String nlsErrString, String errCodeName) {
		super(nlsErrString, errCodeName);
	}

	public static String getErrKey(int returnCode) {
		switch (returnCode) {
			case RC_LIBRARY_NOT_LOADED:
				return "GSKKM_ERR_CRYPTOGRAPHIC_TOKEN_LIBRARY_NOT_LOADED";
			case RC_LABEL_NOT_EXIST:
				return "GSKKM_ERR_CRYPTOGRAPHIC_TOKEN_LABEL_NOT_EXIST";
			case RC_OPEN_FAILED:
				return "GSKKM_ERR_CRYPTOGRAPHIC_TOKEN_OPEN_FAILED";
			case RC_KEY_NOT_FOUND:
				return "GSKKM_ERR_CMN_KEYDB_GET_KEY_BY_LABEL";
			case RC_DUPLICATE_KEY_LABEL:
				return "GSKKM_ERR_DATABASE_DUPLICATE_KEY_LABEL";
			case RC_FILE_NOT_FOUND:
				return "GSKKM_ERR_CMN_FILE_NOT_FOUND";
			case RC_INVALID_DATA:
				return "GSKKM_ERR_ASN";
			case RC_DUPLICATE_KEY:
				return "GSKKM_ERR_DATABASE_DUPLICATE_KEY";
			case RC_ISSUER_NOT_FOUND:
				return "GSKKM_ERR_ADD_ROOTCA_FIRST_RECEIVE";
			default:
				return "GSKKM_ERR_DATABASE";
		}
	}
}
