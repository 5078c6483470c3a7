/*
 * Declares the extra engine operations that IBMKeyStore forwards to, covering default key and site
 * certificate entries, loading and storing in file, class and CMS forms, certificate requests,
 * trust flags, password stashing and self-signed certificate creation. IBMKeyStore consults
 * isInitialized before some of these calls and reaches the others without that check.
 */
package com.ibm.spi;

import com.ibm.gsk.ikeyman.basic.DNItem;
import com.ibm.security.pkcs10.CertificationRequest;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Vector;

interface IBMKeyStoreSpi {
	//---- classic key entry management
	String engineGetDefaultKeyEntry() throws KeyStoreException;
	boolean engineIsDefaultKeyEntry(String aliase);
	void engineSetDefaultKeyEntry(String aliase) throws KeyStoreException;

	//---- site certificate entry management (only supported by SSLight type)
	boolean engineIsSiteCertificateEntry(String aliase) throws KeyStoreException;      
	void engineSetSiteCertificateEntry(String aliase, Certificate cert) throws KeyStoreException;

	//---- loading/storing keystores
	void engineLoad(String keyfname, String keyfpwd) throws IOException;      
	/**
	 * IBMKeyStore calls this and engineLoadCMS only after the inherited load(null, null) has
	 * returned.
	 */
	void engineLoadFromClass(InputStream is, char[] password)  throws IOException,
	CertificateException, NoSuchAlgorithmException;
	void engineStoreAsClass(OutputStream os, char[] password, String type)  throws IOException,
	CertificateException, NoSuchAlgorithmException;

	//---- other utilities
	public boolean isInitialized();      
	void engineLoadCMS(InputStream key, InputStream cert, InputStream crl, 
			char[] password) throws IOException, NoSuchAlgorithmException, CertificateException;
	/**
	 * IBMKeyStore calls this with no isInitialized check, unlike engineStoreAsClass.
	 */
	void engineStoreCMS(String key, String cert, String crl,char[] password)
	throws IOException, NoSuchAlgorithmException, CertificateException;
	void engineSetExpireTime(long expiredTime)
	throws KeyStoreException, NoSuchAlgorithmException;

	boolean engineIsCertReqEntry(String alias);
	void engineSetCertReqEntry(String alias, CertificationRequest req, Key pri)
	throws KeyStoreException;
	CertificationRequest engineGetCertReqEntry(String alias)
	throws KeyStoreException;
	/**
	 * The trust methods declare no checked exceptions, so IBMKeyStore exposes them without a
	 * throws clause.
	 */
	boolean engineIsTrusted(String aliase);
	void engineSetTrusted(String aliase, boolean trusted);
	void engineStashKeydbPwd(OutputStream os)
	throws IOException, NoSuchAlgorithmException;
	/**
	 * Parameter order matches IBMKeyStore.createNewSelfSignedCertificate.
	 */
	void engineCreateNewSelfSignedCertificate(int version, String sigAlg, int keySize, DNItem subject, int validDays, int isCA, Vector  crlUrls)
	throws  KeyStoreException;
}
