/*
 * Adapts a KeyStoreManager to the older key database API. Each life-cycle operation forwards to
 * the manager built in the constructor and turns any KeyStoreManagerException into a
 * KeyDatabaseException with the same message. The older-API type number is kept apart from the key
 * store type, so callers choose both.
 */
package com.ibm.gsk.ikeyman.basic;

/**
 * The older key database API (1 CMS, 2 WEBDB, 3 SSLight). A key database is its own operator and
 * does its work through a KeyStoreManager.
 */
public abstract class KeyDatabase implements KeyDatabaseOperator {

	/**
	 * The older-API type number returned by getType; it is independent of the key store type given
	 * to the manager.
	 */
	private int type;
	protected KeyStoreManager keyStoreManager;

	protected KeyDatabase(int type, int keyStoreType, String keyDbFileName, String keyDbPwd, long expire)
			throws KeyDatabaseException {
		this.type = type;
		try {
			// The last argument is always true here. Failure to build the manager, for example
			// with a store type outside 1 to 8, surfaces as a KeyDatabaseException.
			keyStoreManager = new KeyStoreManager(keyStoreType, keyDbFileName, keyDbPwd, expire, true);
		} catch (KeyStoreManagerException e) {
			throw new KeyDatabaseException(e.getMessage());
		}
	}

	public int getType() {
		return type;
	}

	public String getKeyDbFileName() {
		return keyStoreManager.getKeyDbFileName();
	}

	public String getKeyDbPwd() {
		return keyStoreManager.getKeyDbPwd();
	}

	public KeyDatabaseOperator getKeyDatabaseOperator() throws KeyDatabaseOperatorNullException {
		// The database is its own operator, so this returns this and never throws, despite the
		// declared exception.
		return this;
	}

	public void delete() throws KeyDatabaseException {
		try {
			keyStoreManager.delete();
		} catch (KeyStoreManagerException e) {
			throw new KeyDatabaseException(e.getMessage());
		}
	}

	public void create() throws KeyDatabaseException {
		try {
			keyStoreManager.create();
		} catch (KeyStoreManagerException e) {
			throw new KeyDatabaseException(e.getMessage());
		}
	}

	public void open() throws KeyDatabaseException {
		try {
			keyStoreManager.open();
		} catch (KeyStoreManagerException e) {
			throw new KeyDatabaseException(e.getMessage());
		}
	}

	public void close() throws KeyDatabaseException {
		try {
			keyStoreManager.close();
		} catch (KeyStoreManagerException e) {
			throw new KeyDatabaseException(e.getMessage());
		}
	}

	public void save() throws KeyDatabaseException {
		try {
			keyStoreManager.save();
		} catch (KeyStoreManagerException e) {
			throw new KeyDatabaseException(e.getMessage());
		}
	}

	public void changeKeyDbPwd(String oldPwd, String newPwd, long expire) throws KeyDatabaseException {
		try {
			keyStoreManager.changeKeyDbPwd(oldPwd, newPwd, expire);
		} catch (KeyStoreManagerException e) {
			throw new KeyDatabaseException(e.getMessage());
		}
	}

	public KeyItem getKeyItemByLabel(String keyLabel) throws KMException {
		// Label lookups are not wrapped, so a KMException from the manager passes through
		// unchanged.
		return keyStoreManager.getKeyItemByLabel(keyLabel);
	}

	/**
	 * Writes this database anew with every entry of the open source database.
	 */
	public void reCreate(KeyDatabase sourceKeyDb) throws KeyDatabaseException {
		try {
			// Copies from the source's manager into this one and then saves. The source must
			// already be open, and a failure in either step is rethrown as a KeyDatabaseException.
			keyStoreManager.reCreate(sourceKeyDb.keyStoreManager);
			keyStoreManager.save();
		} catch (KeyStoreManagerException e) {
			throw new KeyDatabaseException(e.getMessage());
		}
	}
}
