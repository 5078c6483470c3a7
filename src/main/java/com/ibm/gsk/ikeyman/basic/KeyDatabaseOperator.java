/*
 * The life-cycle and lookup operations of an older-API database. KeyDatabase implements them by
 * forwarding to its KeyStoreManager, and reCreate fills a database from another open one.
 */
package com.ibm.gsk.ikeyman.basic;

/**
 * The operations of an older-API key database.
 */
public interface KeyDatabaseOperator {
	void create() throws KeyDatabaseException;
	void open() throws KeyDatabaseException;
	void close() throws KeyDatabaseException;
	void save() throws KeyDatabaseException;
	void changeKeyDbPwd(String oldPwd, String newPwd, long expire) throws KeyDatabaseException;
	KeyItem getKeyItemByLabel(String keyLabel) throws KMException;
	void reCreate(KeyDatabase sourceKeyDb) throws KeyDatabaseException;
}
