package com.ibm.gsk.ikeyman.basic;

/**
 * An SSLight key ring (.class) of the older API.
 */
public class SSLightKeyDatabase extends KeyDatabase {

	public SSLightKeyDatabase(String keyDbFileName, String keyDbPwd, long expire) throws KeyDatabaseException {
		super(3, 8, keyDbFileName, keyDbPwd, expire);
	}
}
