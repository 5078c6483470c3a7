/*
 * Extends the JDK KeyStore with extra keystore operations, each forwarded to the IBMKeyStoreSpi
 * behind it. getInstance builds one only for types that IBMCMSProvider reports as supported. The
 * load methods first call the inherited load(null, null) so the base KeyStore counts as loaded,
 * then hand the real input to the SPI. Some forwarders first require the SPI's isInitialized to be
 * true and throw KeyStoreException otherwise; the rest call the SPI directly.
 */
package com.ibm.spi;

import com.ibm.gsk.ikeyman.basic.DNItem;
import com.ibm.security.pkcs10.CertificationRequest;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Vector;

public class IBMKeyStore extends KeyStore {

	private IBMKeyStoreSpi keyStoreSpi;
	private Provider provider;
	private String type;

	protected IBMKeyStore(KeyStoreSpi keyStoreSpi, Provider provider, String type) {
		super(keyStoreSpi, provider, type);
		// The same SPI given to super, kept under its IBM type; the cast throws ClassCastException
		// if it does not implement IBMKeyStoreSpi.
		this.keyStoreSpi = (IBMKeyStoreSpi)keyStoreSpi;
		this.provider = provider;
		this.type = type;
	}

	public static KeyStore getInstance(String type)
	throws KeyStoreException {
		// Any other type falls through to the standard lookup, whose result is a plain KeyStore,
		// not an IBMKeyStore, so casting it fails.
		if (IBMCMSProvider.isSupportedType(type)){
			// Security.getProvider returns null if no provider named IBMCMS is registered, and
			// that null is passed on to the base KeyStore.
			return new IBMKeyStore(IBMCMSProvider.getSpi(type), 
					Security.getProvider("IBMCMS"), type);
		} else return KeyStore.getInstance(type);
	}

	public final boolean isDefaultKeyEntry(String alias) throws KeyStoreException {
		if (keyStoreSpi.isInitialized()) {
			return keyStoreSpi.engineIsDefaultKeyEntry(alias);
		} else throw new KeyStoreException("Uninitialized keystore");      
	}

	public final String getDefaultKeyEntry() throws KeyStoreException {
		if (keyStoreSpi.isInitialized()) {
			return keyStoreSpi.engineGetDefaultKeyEntry();
		} else throw new KeyStoreException("Uninitialized keystore");      
	}

	public final void setDefaultKeyEntry(String alias) throws KeyStoreException {
		if (keyStoreSpi.isInitialized()) {
			keyStoreSpi.engineSetDefaultKeyEntry(alias);
		} else throw new KeyStoreException("Uninitialized keystore");      
	}

	public final boolean isSiteCertificateEntry(String alias) throws KeyStoreException {
		if (keyStoreSpi.isInitialized()) {
			// Initialization is checked before type, so an unloaded store of any type reports
			// uninitialized rather than unsupported.
			if (!type.equals("SSLight")) { 
				throw new KeyStoreException("Unsupported type:" + type);
			}
			return keyStoreSpi.engineIsSiteCertificateEntry(alias);
		} else throw new KeyStoreException("Uninitialized keystore");      
	}

	public final void setSiteCertificateEntry(String alias, Certificate cert) throws KeyStoreException{
		if (keyStoreSpi.isInitialized()) {
			if (!type.equals("SSLight")) { 
				throw new KeyStoreException("Unsupported type:" + type);
			}
			keyStoreSpi.engineSetSiteCertificateEntry(alias, cert);
		} else throw new KeyStoreException("Uninitialized keystore");      
	}

	// Loads the keystore from a file name and password
	public void load(String filename, String type_passwd) 
	throws IOException{
		try {
			// The inherited load with a null stream runs the SPI's engineLoad and marks the base
			// KeyStore loaded, so inherited calls such as aliases() stop throwing; any failure is
			// rewrapped as IOException with the original's toString text.
			super.load(null,null);
		} catch (Exception e) {
			throw new IOException(e.toString());
		}

		// An IOException here leaves the base KeyStore already marked loaded.
		keyStoreSpi.engineLoad(filename, type_passwd);
	}

	public final void loadFromClass(InputStream is, char[] password) throws IOException,
	CertificateException, NoSuchAlgorithmException {
		// Unlike load(String, String), exceptions from the inherited load keep their own types
		// here and in loadCMS.
		super.load(null,null);
		keyStoreSpi.engineLoadFromClass(is, password);
	}

	public final void storeAsClass(OutputStream os, char[] password, String type)  throws IOException,
	CertificateException, NoSuchAlgorithmException, KeyStoreException{
		if (keyStoreSpi.isInitialized()) {
			keyStoreSpi.engineStoreAsClass(os, password, type);
		} else throw new KeyStoreException("Uninitialized keystore");

	}      

	public final void loadCMS(InputStream key, InputStream cert,
			InputStream crl,char[] password) throws IOException, 
			NoSuchAlgorithmException, CertificateException {
		super.load(null,null);
		keyStoreSpi.engineLoadCMS(key, cert, crl, password);
	}

	public final void storeCMS(String key, String cert,
			String crl, char[] password) throws IOException, 
			NoSuchAlgorithmException, CertificateException {
		// No isInitialized check here or in the forwarders below; whatever precondition applies is
		// left to the SPI.
		keyStoreSpi.engineStoreCMS(key, cert, crl, password);
	}

	public final void setExpireTime(long expiredTime) throws KeyStoreException, NoSuchAlgorithmException {
		keyStoreSpi.engineSetExpireTime(expiredTime);
	}

	public final boolean isCertReqEntry(String alias) {
		return keyStoreSpi.engineIsCertReqEntry(alias);
	}

	/**
	 * Assign the certification request and private key to the alias.
	 */
	public final void setCertReqEntry(String alias, CertificationRequest req, Key pri)
	throws KeyStoreException {
		keyStoreSpi.engineSetCertReqEntry(alias, req, pri);
	}

	public final CertificationRequest getCertReqEntry(String alias)
	throws KeyStoreException {
		return keyStoreSpi.engineGetCertReqEntry(alias);
	}

	public final boolean isTrusted(String alias) {
		return keyStoreSpi.engineIsTrusted(alias);
	}

	public final void setTrusted(String alias, boolean trusted) {
		keyStoreSpi.engineSetTrusted(alias, trusted);
	}

	public final void stashKeydbPwd(OutputStream os)
	throws IOException, NoSuchAlgorithmException {
		keyStoreSpi.engineStashKeydbPwd(os);
	}

	public final void createNewSelfSignedCertificate(int version, String sigAlg, int keySize, DNItem subject,
			int validDays, int isCA, Vector crlUrls)  throws KeyStoreException {
		keyStoreSpi.engineCreateNewSelfSignedCertificate(version,sigAlg,keySize,subject,validDays,isCA,crlUrls);
	}

}
