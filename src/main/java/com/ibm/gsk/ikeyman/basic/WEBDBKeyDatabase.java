package com.ibm.gsk.ikeyman.basic;

/**
 * A WEBDB key ring (.kyr) of the older API, kept in the CMS format.
 */
public class WEBDBKeyDatabase extends KeyDatabase {

	public WEBDBKeyDatabase(String keyDbFileName, String keyDbPwd, long expire) throws KeyDatabaseException {
		super(2, 1, keyDbFileName, keyDbPwd, expire);
	}

	public PrivateKeyInfoItem decryptPrivateKey(EncryptedPrivateKeyInfoItem epki) throws KMException {
		return CMSKeyDatabase.decryptPrivateKey(epki, getKeyDbPwd());
	}
}
