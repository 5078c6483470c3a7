/*
 * Manages one key database of any supported type through a single object. The type number picks an
 * IBM CMS or SSLight key store, a JCA key store, a SunPKCS11 provider, a native cryptographic
 * token or a certificate store, and most operations branch on it. File-backed stores must be
 * opened or created before entries are read or written. Changes reach disk through save, which
 * writes a temporary file and copies it over the database. Requests live as entries in CMS and
 * SSLight stores, and in request and key files beside JKS, JCEKS and PKCS12 databases.
 */
package com.ibm.gsk.ikeyman.basic;

import com.ibm.security.pkcs10.CertificationRequest;
import com.ibm.spi.CMSKeyStoreSpi;
import com.ibm.spi.CopyFileFactory;
import com.ibm.spi.IBMCMSProvider;
import com.ibm.spi.IBMKeyStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

/**
 * The key database hub of the key manager. Type numbers: 1 CMS (.kdb), 2 certificate store
 * (MSCertificateStore, no file), 3 Java cryptographic token (PKCS#11 module path through
 * SunPKCS11), 4 CMS cryptographic token (CryptographicToken; the file name is the module path),
 * 5 JKS, 6 JCEKS (.jck), 7 PKCS12 (.p12), 8 SSLight (.class). Every key entry is protected with
 * the database password.
 */
public class KeyStoreManager {

	/**
	 * Indexed by type number, with slot 0 null so a type indexes the table directly. These strings
	 * serve both as display names and, for JKS, JCEKS and PKCS12, as the names passed to
	 * KeyStore.getInstance.
	 */
	private static final String[] NAMES = { null, "CMS", "Microsoft Certificate Store", "Java Cryptographic Token",
			"CMS Cryptographic Token", "JKS", "JCEKS", "PKCS12", "SSLight" };
	/**
	 * Extensions by type number, without the dot. The entry is empty for types that have no file
	 * of their own.
	 */
	private static final String[] EXTENSIONS = { null, "kdb", "", "", "", "jks", "jck", "p12", "class" };
	/**
	 * Used for requests and self-signed certificates, and by createSelfSignedCertificate when its
	 * caller passes no algorithm.
	 */
	private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";

	/** The provider of the RSA key factory that rebuilds PKCS#12 keys. */
	public static String JCEProvider = "SunRsaSign";
	/**
	 * These flags are static, so they reflect the last token opened or closed by any manager, not
	 * by this instance; openDevice sets them and close clears them.
	 */
	public static boolean isCMSCryptokiOpened = false;
	public static boolean isJSSECryptokiOpened = false;
	public static final String DEFAULT_CERTREQ_NAME = "certreq.arm";
	/** The types offered; the CMS provider adds its own when it is loaded. */
	public static int[] dbTypes = { 5, 6, 7, 3 };

	/** Set when the database has changes that close() must save. */
	public boolean keyDbChanged = false;

	private int keyDbType;
	private String keyDbFileName;
	private String keyDbPwd;
	private long expireDays;
	/**
	 * Read by openDevice, so for type 4 it must be set before open.
	 */
	private String tokenLabel = null;
	/**
	 * Null until open, create, reCreate or a type 3 device open loads it; close resets it. Types 2
	 * and 4 never set it and use certStore or cryptoToken instead.
	 */
	private KeyStore keyStore = null;
	private CryptographicToken cryptoToken = null;
	private MSCertificateStore certStore = null;

	/**
	 * The final flag is not read. The constructor only checks the type; nothing is opened. CMS and
	 * SSLight first register the IBM CMS provider so that their key stores can be found.
	 */
	public KeyStoreManager(int keyDbType, String keyDbFileName, String keyDbPwd, long expireDays, boolean flag)
			throws KeyStoreManagerException {
		// Rejects 0, negative numbers and numbers past the table, for example 9, before anything
		// indexes NAMES.
		if (keyDbType < 1 || keyDbType >= NAMES.length) {
			throw new KeyStoreManagerException(KMSystem.getNLSErrString("GSKKM_ERR_CMN_KEYDB_INVALID_TYPE"));
		}
		this.keyDbType = keyDbType;
		this.keyDbFileName = keyDbFileName;
		this.keyDbPwd = keyDbPwd;
		this.expireDays = expireDays;
		if (keyDbType == 1 || keyDbType == 8) {
			loadCMSProvider();
		}
	}

	//---------------------------------------
	// The type table
	//---------------------------------------

	public static boolean loadCMSProvider() {
		// The provider is registered once per JVM; later calls only rebuild the type list.
		if (Security.getProvider("IBMCMS") == null) {
			Security.addProvider(new IBMCMSProvider());
		}
		// Types 2 and 4 need the native library, so without it the list is 1, 3, 5, 6, 7 and 8.
		// The method returns true in both cases.
		dbTypes = KMSystem.isJNIEnabled() ? new int[] { 1, 2, 3, 4, 5, 6, 7, 8 } : new int[] { 1, 3, 5, 6, 7, 8 };
		return true;
	}

	public static boolean loadCMSNoJavaOnlyProvider() {
		return loadCMSProvider();
	}

	public static int[] getSupportedDatabaseTypes() {
		return dbTypes;
	}

	public static int[] getSupportedCLIDatabaseTypes() {
		// The command line loads the CMS provider first, so its list includes CMS.
		loadCMSProvider();
		return dbTypes;
	}

	public static String getKeyStoreName(int keyDbType) {
		// Null for any number outside 1 to 8.
		return (keyDbType < 1 || keyDbType >= NAMES.length) ? null : NAMES[keyDbType];
	}

	/**
	 * The type of an offered key store name, or 0.
	 */
	public static int getDbTypeFromKeyStore(String keyStoreName) {
		// Only offered types match. Before the CMS provider loads, "CMS" gives 0, because 1 is not
		// yet in dbTypes.
		for (int i = 0; i < dbTypes.length; i++) {
			if (NAMES[dbTypes[i]].equalsIgnoreCase(keyStoreName)) {
				return dbTypes[i];
			}
		}
		return 0;
	}

	private static int typeOfName(String keyStoreName) {
		// Unlike getDbTypeFromKeyStore, this matches every known name, ignoring case, whether or
		// not the type is offered. Starting at 1 skips the null slot.
		for (int i = 1; i < NAMES.length; i++) {
			if (NAMES[i].equalsIgnoreCase(keyStoreName)) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * "key" with the type's extension; a token's default is the cryptographic module setting.
	 */
	public static String getDefaultKeyDbFileName(String keyStoreName) {
		int type = typeOfName(keyStoreName);
		// Tokens take a module path rather than a file, so the default is the
		// DEFAULT_CRYPTOGRAPHIC_MODULE setting, or empty when that setting is absent.
		if (type == 3 || type == 4) {
			String module = KMSystem.getInitSetting("DEFAULT_CRYPTOGRAPHIC_MODULE");
			return (module == null) ? "" : module;
		}
		// For example, "PKCS12" gives "key.p12". An unknown name or the certificate store gives an
		// empty name.
		return (type == 0 || type == 2) ? "" : "key." + EXTENSIONS[type];
	}

	public static String getKeyDbFileExtensionWithType(String keyStoreName) {
		int type = typeOfName(keyStoreName);
		// For example, "JCEKS" gives ".jck". Unknown names and types with an empty extension give
		// "".
		return (type == 0 || EXTENSIONS[type].length() == 0) ? "" : "." + EXTENSIONS[type];
	}

	public static String getDefaultKeyDbFileLocation(int keyDbType) {
		return KMSystem.getWorkingDirName(keyDbType);
	}

	//---------------------------------------
	// Accessors
	//---------------------------------------

	public int getType() {
		return keyDbType;
	}

	public String getKeyDbFileName() {
		return keyDbFileName;
	}

	public void setKeyDbFileName(String keyDbFileName) {
		this.keyDbFileName = keyDbFileName;
	}

	public String getKeyDbPwd() {
		return keyDbPwd;
	}

	/**
	 * The token label of a CMS cryptographic token, or the store name of a certificate store.
	 */
	public void setTokenLabel(String tokenLabel) {
		this.tokenLabel = tokenLabel;
	}

	public KeyStore getKeyStoreInstance() {
		return keyStore;
	}

	/**
	 * Builds the exception without throwing it, so callers write "throw error(key)".
	 */
	private static KeyStoreManagerException error(String key) {
		return new KeyStoreManagerException(KMSystem.getNLSErrString(key));
	}

	/**
	 * CMS and SSLight are the IBM key stores that hold request entries, trust flags and a default
	 * key; other types take the other branches.
	 */
	private boolean isIBMType() {
		return keyDbType == 1 || keyDbType == 8;
	}

	private KeyStore newKeyStore() throws Exception {
		switch (keyDbType) {
			case 1:
				return IBMKeyStore.getInstance("CMS");
			case 8:
				return IBMKeyStore.getInstance("SSLight");
			default:
				// The Java types use their table name as the KeyStore type; for example, 5 gives
				// "JKS".
				return KeyStore.getInstance(NAMES[keyDbType]);
		}
	}

	private char[] password() {
		// A null password becomes an empty array, so load and store calls always get a non-null
		// array; each call returns a fresh array.
		return (keyDbPwd == null) ? new char[0] : keyDbPwd.toCharArray();
	}

	//---------------------------------------
	// Database life cycle
	//---------------------------------------

	public void create() throws KeyStoreManagerException {
		KMUtil.debugMsg("KeyStoreManager::create() 0000, type=" + keyDbType + ", file=" + keyDbFileName);
		// Token and certificate store types have no file to create.
		if (keyDbType >= 2 && keyDbType <= 4) {
			throw error("GSKKM_ERR_CMN_KEYDB_INVALID_TYPE");
		}
		// Refuses to overwrite an existing file.
		if (new File(keyDbFileName).exists()) {
			throw error("GSKKM_ERR_DATABASE_ALREADY_EXISTS");
		}
		try {
			loadEmpty();
		} catch (Exception e) {
			KMUtil.debugMsg("KeyStoreManager::create() 8000, " + e);
			throw error("GSKKM_ERR_DATABASE");
		}
		// The database first exists on disk when save writes this empty store.
		save();
	}

	/** A new, empty key store of this type, with the password expiry of a new database. */
	private void loadEmpty() throws Exception {
		keyStore = newKeyStore();
		// Loading from a null stream gives an empty store.
		keyStore.load(null, null);
		setExpireTime(expireDays);
	}

	private void setExpireTime(long days) throws Exception {
		// For CMS, days are turned into an absolute time in milliseconds from now; for example, 60
		// days adds 5,184,000,000 ms. Zero or fewer days is passed as 0. Other types ignore the
		// expiry.
		if (keyDbType == 1) {
			((IBMKeyStore) keyStore).setExpireTime(days > 0 ? System.currentTimeMillis() + days * 86400000L : 0);
		}
	}

	/**
	 * A CMS database whose password has expired stays loaded, so that changeKeyDbPwd can renew it,
	 * but the open fails with the expiry message.
	 */
	public void open() throws KeyStoreManagerException {
		KMUtil.debugMsg("KeyStoreManager::open() 0000, type=" + keyDbType + ", file=" + keyDbFileName);
		// These types read from a device or system store instead of a file.
		if (keyDbType == 2 || keyDbType == 3 || keyDbType == 4) {
			openDevice();
			return;
		}
		File file = new File(keyDbFileName);
		// Checked before any load, so a missing path or a directory gives the not-found message.
		if (!file.isFile()) {
			throw error("GSKKM_ERR_CMN_FILE_NOT_FOUND");
		}
		try {
			keyStore = newKeyStore();
			// CMS loads by file name and password string through the IBM key store, SSLight reads
			// a class file, and the Java types use the standard stream load.
			if (keyDbType == 1) {
				((IBMKeyStore) keyStore).load(keyDbFileName, keyDbPwd);
			} else {
				try (InputStream is = new FileInputStream(file)) {
					if (keyDbType == 8) {
						((IBMKeyStore) keyStore).loadFromClass(is, password());
					} else {
						keyStore.load(is, password());
					}
				}
			}
		} catch (IOException e) {
			KMUtil.debugMsg("KeyStoreManager::open() 8000, " + e);
			// In the expiry case keyStore stays loaded, as the method comment says. Every other
			// IOException clears it and is reported as a wrong password.
			if (CMSKeyStoreSpi.PASSWORD_EXPIRED.equals(e.getMessage())) {
				throw error("GSKKM_ERR_PASSWORD_EXPIRATION_TIME");
			}
			keyStore = null;
			throw error("GSKKM_ERR_DATABASE_INVALID_PASSWORD");
		} catch (Exception e) {
			KMUtil.debugMsg("KeyStoreManager::open() 8010, " + e);
			// Any other failure, such as an unavailable store type, leaves no half-loaded store
			// behind.
			keyStore = null;
			throw error("GSKKM_ERR_DATABASE");
		}
	}

	/**
	 * Type 2 opens the store named by the token label or the file name, else the first store;
	 * type 3 the first slot of the PKCS#11 module; type 4 the token of the module with the label.
	 */
	private void openDevice() throws KeyStoreManagerException {
		try {
			if (keyDbType == 2) {
				// The token label takes precedence over the file name. When both are empty, the
				// first name from getCSPNameList is used, or an empty name if the list is empty.
				String name = (tokenLabel != null) ? tokenLabel : keyDbFileName;
				if (name == null || name.length() == 0) {
					Vector names = MSCertificateStore.getCSPNameList();
					name = (names == null || names.isEmpty()) ? "" : (String) names.elementAt(0);
				}
				certStore = new MSCertificateStore(name, keyDbPwd);
				certStore.open();
			} else if (keyDbType == 3) {
				// The leading "--" makes SunPKCS11 read its configuration inline, naming the
				// module file and slot index 0.
				java.security.Provider provider = Security.getProvider("SunPKCS11")
						.configure("--name=ikeyman\nlibrary=" + keyDbFileName + "\nslotListIndex=0\n");
				keyStore = KeyStore.getInstance("PKCS11", provider);
				// A PKCS#11 store loads without a stream; the password serves as the token PIN.
				keyStore.load(null, password());
				isJSSECryptokiOpened = true;
			} else {
				// The module is initialised first; then a token object is made for the label and
				// opened with the password.
				CryptographicToken.init(keyDbFileName);
				cryptoToken = new CryptographicToken(tokenLabel);
				cryptoToken.open(keyDbPwd);
				isCMSCryptokiOpened = true;
			}
		} catch (KMException e) {
			throw new KeyStoreManagerException(e.getMessage());
		} catch (Exception e) {
			KMUtil.debugMsg("KeyStoreManager::openDevice() 8000, " + e);
			throw error("GSKKM_ERR_CRYPTOGRAPHIC_TOKEN_OPEN_FAILED");
		}
	}

	public void close() throws KeyStoreManagerException {
		// Pending changes are saved before the store is dropped; if the save fails, it throws
		// before anything is released.
		if (keyDbChanged) {
			save();
		}
		// With keyStore cleared, a later save does nothing until the database is opened again.
		keyStore = null;
		if (keyDbType == 3) {
			isJSSECryptokiOpened = false;
		} else if (keyDbType == 4 && cryptoToken != null && cryptoToken.isOpen()) {
			try {
				cryptoToken.close();
			} catch (KMException e) {
				throw new KeyStoreManagerException(e.getMessage());
			}
			isCMSCryptokiOpened = false;
		} else if (keyDbType == 2 && certStore != null) {
			certStore.close();
		}
	}

	/**
	 * The database is written whole to a file beside it, then copied over it.
	 */
	public void save() throws KeyStoreManagerException {
		// There is nothing to write when no store is loaded, and a PKCS#11 store is never written
		// here. Types 2 and 4 never load keyStore, so they also return here. The changed flag is
		// cleared in each case.
		if (keyStore == null || keyDbType == 3) {
			keyDbChanged = false;
			return;
		}
		File target = new File(keyDbFileName);
		File temp = null;
		try {
			File dir = target.getAbsoluteFile().getParentFile();
			// getAbsoluteFile gives a bare file name a parent directory, so the temporary file
			// lies in the database's own directory.
			temp = File.createTempFile("ikm", ".tmp", dir);
			if (keyDbType == 1) {
				((IBMKeyStore) keyStore).storeCMS(temp.getPath(), null, null, password());
			} else {
				try (OutputStream os = new FileOutputStream(temp)) {
					if (keyDbType == 8) {
						((IBMKeyStore) keyStore).storeAsClass(os, password(), "SSLight");
					} else {
						keyStore.store(os, password());
					}
				}
			}
			// The copy runs only after the whole store has been written, so a failure while
			// storing leaves the existing file untouched.
			CopyFileFactory.getCopyFile(temp).to(keyDbFileName);
			keyDbChanged = false;
		} catch (Exception e) {
			KMUtil.debugMsg("KeyStoreManager::save() 8000, " + e);
			throw error("GSKKM_ERR_DATABASE");
		} finally {
			if (temp != null) {
				// The temporary file is removed whether the save succeeded or failed.
				temp.delete();
			}
		}
	}

	/**
	 * Deletes the database file, and the certificate requests kept beside a Java key store.
	 */
	public void delete() throws KeyStoreManagerException {
		File file = new File(keyDbFileName);
		// Only the file is affected; a loaded in-memory store is left as it is.
		if (!file.isFile()) {
			throw error("GSKKM_ERR_CMN_FILE_NOT_FOUND");
		}
		if (!file.delete()) {
			throw error("GSKKM_ERR_DATABASE");
		}
		if (!isIBMType()) {
			// Java key stores keep their requests in separate files, which are removed together
			// with the database.
			certReqFile().removeReqFile();
		}
	}

	/**
	 * A null old password stands for the password the database was opened with, which is how an
	 * expired CMS password is renewed.
	 */
	public void changeKeyDbPwd(String oldPwd, String newPwd, long expireDays) throws KeyStoreManagerException {
		// On a CMS token the device changes the password; the old password and the expiry are not
		// used.
		if (keyDbType == 4) {
			try {
				cryptoToken.changePassword(newPwd);
			} catch (KMException e) {
				throw new KeyStoreManagerException(e.getMessage());
			}
			keyDbPwd = newPwd;
			return;
		}
		// A non-null old password must equal the password the database was opened with.
		if (oldPwd != null && !oldPwd.equals(keyDbPwd)) {
			throw error("GSKKM_ERR_DATABASE_INVALID_PASSWORD");
		}
		// An empty or null new password is refused before anything changes.
		if (newPwd == null || newPwd.length() == 0) {
			throw error("GSKKM_ERR_CMN_PWDCHG");
		}
		// After an expiry failure in open the store is still loaded, so this step is skipped and
		// the renewal goes ahead. A failure here propagates unchanged.
		if (keyStore == null) {
			open();
		}
		try {
			for (Enumeration e = keyStore.aliases(); e.hasMoreElements();) {
				String alias = (String) e.nextElement();
				if (keyStore.isKeyEntry(alias)) {
					// Each key is read with the current password and stored again under the new
					// one, with its chain. Certificate entries have no password and are left
					// alone.
					keyStore.setKeyEntry(alias, keyStore.getKey(alias, password()), newPwd.toCharArray(),
							keyStore.getCertificateChain(alias));
				}
			}
			// The request files beside a Java key store are read with the old password, then
			// written anew with the new one.
			String[] requests = isIBMType() ? null : certReqFile().getReqKeyLabels();
			// All requests and keys are read before keyDbPwd changes, because the request key
			// files can only be decrypted with the old password.
			int count = (requests == null) ? 0 : requests.length;
			PrivateKey[] keys = new PrivateKey[count];
			byte[][] encoded = new byte[count][];
			for (int i = 0; i < count; i++) {
				keys[i] = readRequestKey(requests[i]);
				encoded[i] = readRequest(requests[i]);
			}
			setExpireTime(expireDays);
			// From here on, password() returns the new password, so the request writes below and
			// the final save use it.
			keyDbPwd = newPwd;
			for (int i = 0; i < count; i++) {
				// Each request is removed and written again, so that its key file is encrypted
				// under the new password.
				certReqFile().removeLabel(requests[i]);
				writeRequest(requests[i], encoded[i], keys[i]);
			}
		} catch (KeyStoreManagerException e) {
			throw e;
		} catch (Exception e) {
			KMUtil.debugMsg("KeyStoreManager::changeKeyDbPwd() 8000, " + e);
			throw error("GSKKM_ERR_CMN_PWDCHG");
		}
		// The file is stored under the new password.
		save();
	}

	/**
	 * Writes the stash file of a CMS database: its name with the extension ".sth".
	 */
	public void stashKeydbPwd(String keyDbFileName) throws KeyStoreManagerException {
		if (keyDbType != 1) {
			throw error("GSKKM_CLI_ERR_STASH_DB_TYPE");
		}
		// "/d/key.kdb" gives "/d/key.sth"; a name without an extension gains ".sth".
		String stashName = KMUtil.stripExtension(keyDbFileName) + ".sth";
		// The IBM key store writes the stash, so the CMS store must be loaded before this call.
		try (OutputStream os = new FileOutputStream(stashName)) {
			((IBMKeyStore) keyStore).stashKeydbPwd(os);
		} catch (Exception e) {
			KMUtil.debugMsg("KeyStoreManager::stashKeydbPwd() 8000, " + e);
			throw error("GSKKM_ERR_DATABASE");
		}
	}

	/**
	 * Fills this database, opened when its file exists and created anew when not, with every
	 * entry of the open source, read as key items: keys with their chains, signer certificates
	 * and certificate requests. A certificate that is
	 * already here stops the copy with a message ending in "reCreate duplicate certificate".
	 */
	public void reCreate(KeyStoreManager source) throws KeyStoreManagerException {
		KMUtil.debugMsg("KeyStoreManager::reCreate() 0000, from " + source.getKeyDbFileName() + " to " + keyDbFileName);
		try {
			// An existing target file is opened with this manager's password; otherwise a new
			// empty store of this type is started.
			if (keyStore == null && new File(keyDbFileName).exists()) {
				open();
			} else if (keyStore == null) {
				loadEmpty();
			}
			// Marked as changed at the start, so a later close saves whatever was copied.
			keyDbChanged = true;
			// Labels are copied in this order: personal certificates, then signer certificates,
			// then requests.
			Vector labels = new Vector(source.getMyCertLabelList());
			labels.addAll(source.getCaCertLabelList());
			labels.addAll(source.getReqKeyLabelList());
			java.security.cert.CertificateFactory cf = java.security.cert.CertificateFactory.getInstance("X.509");
			for (int i = 0; i < labels.size(); i++) {
				String label = (String) labels.elementAt(i);
				KeyItem item = source.getKeyItemByLabel(label);
				PrivateKey key = null;
				if (item.hasPrivateKey()) {
					// The source hands out its key encrypted under its own password, so the key is
					// decrypted with that password and rebuilt as a JCA key.
					key = privateKeyOf(CMSKeyDatabase.decryptPrivateKey(item.getEncryptedPrivateKeyInfoItem(), source.getKeyDbPwd()));
				}
				// An item without a certificate is a request. It is stored as a request with its
				// key and needs no chain.
				if (!item.hasCertificate()) {
					writeRequest(label, item.getCertificateRequestItem().getEncoded(), key);
					continue;
				}
				Vector items = item.getCertificateChain();
				X509Certificate[] chain = new X509Certificate[items.size()];
				for (int c = 0; c < chain.length; c++) {
					// Each certificate item is reparsed from its encoding into a JCA certificate.
					chain[c] = (X509Certificate) cf.generateCertificate(new java.io.ByteArrayInputStream(((CertificateItem) items.elementAt(c)).getEncoded()));
				}
				// Duplicates are found by the first certificate of the chain, not by label,
				// through any alias that already holds it.
				if (keyStore.getCertificateAlias(chain[0]) != null) {
					throw new KeyStoreManagerException(KMSystem.getNLSErrString("GSKKM_ERR_DATABASE_DUPLICATE_KEY")
							+ " reCreate duplicate certificate");
				}
				// A personal entry keeps its key, protected by this database's password, and its
				// full chain; a signer entry keeps only the first certificate.
				if (key != null) {
					keyStore.setKeyEntry(label, key, password(), chain);
				} else {
					keyStore.setCertificateEntry(label, chain[0]);
				}
			}
		} catch (KeyStoreManagerException e) {
			// Translated errors pass through unchanged; anything else becomes the generic database
			// error.
			throw e;
		} catch (Exception e) {
			KMUtil.debugMsg("KeyStoreManager::reCreate() 8000, " + e);
			throw error("GSKKM_ERR_DATABASE");
		}
	}

	//---------------------------------------
	// Labels and key items
	//---------------------------------------

	private Vector aliases(boolean keys) {
		Vector v = new Vector();
		try {
			// Tokens and certificate stores keep their own label lists; type 3 is filtered like a
			// Java key store.
			if (keyDbType == 4) {
				return keys ? cryptoToken.getPersonalKeyLabelList() : cryptoToken.getSignerKeyLabelList();
			}
			if (keyDbType == 2) {
				return keys ? certStore.getPersonalKeyLabelList() : certStore.getSignerKeyLabelList();
			}
			for (Enumeration e = keyStore.aliases(); e.hasMoreElements();) {
				String alias = (String) e.nextElement();
				// When keys is true, key entries are selected; otherwise certificate entries.
				if (keys ? keyStore.isKeyEntry(alias) : keyStore.isCertificateEntry(alias)) {
					v.addElement(alias);
				}
			}
		} catch (Exception e) {
			// Any failure, such as no store being loaded, yields the labels found so far, possibly
			// none, instead of throwing.
			KMUtil.debugMsg("KeyStoreManager::aliases() 8000, " + e);
		}
		return v;
	}

	/** The labels of the personal certificates (key entries). */
	public Vector getMyCertLabelList() {
		return aliases(true);
	}

	/** The labels of the signer certificates. */
	public Vector getCaCertLabelList() {
		return aliases(false);
	}

	/** The labels of the certificate requests. */
	public Vector getReqKeyLabelList() {
		Vector v = new Vector();
		try {
			if (keyDbType == 4) {
				return cryptoToken.getRequestKeyLabelList();
			}
			// CMS and SSLight mark request entries themselves. The Java file types read their
			// labels from the request file beside the database. Types 2 and 3 report no requests.
			if (isIBMType()) {
				for (Enumeration e = keyStore.aliases(); e.hasMoreElements();) {
					String alias = (String) e.nextElement();
					if (((IBMKeyStore) keyStore).isCertReqEntry(alias)) {
						v.addElement(alias);
					}
				}
			} else if (keyDbType != 2 && keyDbType != 3) {
				String[] labels = certReqFile().getReqKeyLabels();
				for (int i = 0; labels != null && i < labels.length; i++) {
					v.addElement(labels[i]);
				}
			}
		} catch (Exception e) {
			KMUtil.debugMsg("KeyStoreManager::getReqKeyLabelList() 8000, " + e);
		}
		return v;
	}

	/**
	 * The entry under the label: a personal certificate with its chain and encrypted key, a signer
	 * certificate, or a certificate request with its encrypted key.
	 */
	public KeyItem getKeyItemByLabel(String label) throws KMException {
		if (keyDbType == 4) {
			return cryptoToken.getKeyItemByLabel(label);
		}
		if (keyDbType == 2) {
			return certStore.getKeyItemByLabel(label);
		}
		try {
			// A key entry yields its chain; a certificate entry yields a chain of one certificate.
			if (keyStore.isKeyEntry(label) || keyStore.isCertificateEntry(label)) {
				Certificate[] chain = keyStore.isKeyEntry(label) ? keyStore.getCertificateChain(label)
						: new Certificate[] { keyStore.getCertificate(label) };
				Vector items = new Vector();
				for (int i = 0; i < chain.length; i++) {
					items.addElement(new CertificateItem(chain[i].getEncoded()));
				}
				EncryptedPrivateKeyInfoItem epki = null;
				// Type 3 keys are not read, so those items carry no encrypted key.
				if (keyStore.isKeyEntry(label) && keyDbType != 3) {
					// The key is read with the database password and encrypted again under the
					// same password for the KeyItem.
					epki = CMSKeyDatabase.encryptPrivateKey(new PrivateKeyInfoItem(keyStore.getKey(label, password()).getEncoded()), keyDbPwd);
				}
				// For Java stores, being a certificate entry counts as trusted. IBM stores keep
				// their own trust flag, and only they have a default key.
				boolean trusted = isIBMType() ? ((IBMKeyStore) keyStore).isTrusted(label) : keyStore.isCertificateEntry(label);
				boolean isDefault = isIBMType() && ((IBMKeyStore) keyStore).isDefaultKeyEntry(label);
				// The key size comes from the first certificate, which is the entry's own.
				return new KeyItem(label, (short) 0, ((CertificateItem) items.elementAt(0)).getKeySize(), epki, items,
						null, trusted, isDefault);
			}
			// Requests are tried only when no key or certificate entry matched.
			if (getReqKeyLabelList().contains(label)) {
				CertificateRequestItem request = new CertificateRequestItem(readRequest(label));
				PrivateKey key = readRequestKey(label);
				EncryptedPrivateKeyInfoItem epki = CMSKeyDatabase.encryptPrivateKey(new PrivateKeyInfoItem(key.getEncoded()), keyDbPwd);
				// Here the key size comes from the request's private key.
				return new KeyItem(label, (short) 0, CertificateItem.getKeySize(key), epki, request, null);
			}
		} catch (KMException e) {
			throw e;
		} catch (Exception e) {
			// Unexpected errors are logged and fall through, so a label that is not found and a
			// failure end in the same error with its code name.
			KMUtil.debugMsg("KeyStoreManager::getKeyItemByLabel() 8000, " + e);
		}
		throw new KMException(KMSystem.getNLSErrString("GSKKM_ERR_CMN_KEYDB_GET_KEY_BY_LABEL"), "GSKKM_ERR_CMN_KEYDB_GET_KEY_BY_LABEL");
	}

	public void setDefaultKey(String label) throws KMException {
		// The default key applies only to CMS and SSLight; other types ignore the call without
		// saving.
		if (isIBMType()) {
			try {
				((IBMKeyStore) keyStore).setDefaultKeyEntry(label);
			} catch (Exception e) {
				throw new KMException(KMSystem.getNLSErrString("GSKKM_ERR_DATABASE"));
			}
			// The change is saved at once.
			save();
		}
	}

	public void setTrusted(String label, boolean trusted) throws KMException {
		// Trust flags are kept only by CMS and SSLight; for other types nothing changes and
		// nothing is saved.
		if (isIBMType()) {
			((IBMKeyStore) keyStore).setTrusted(label, trusted);
			save();
		}
	}

	//---------------------------------------
	// New keys
	//---------------------------------------

	private void checkNewLabel(String label) throws KMException {
		boolean taken = false;
		try {
			// An alias clash in a loaded store counts as taken. If the lookup fails, it counts as
			// free and the list checks below still apply.
			taken = keyStore != null && keyStore.containsAlias(label);
		} catch (Exception e) {
			KMUtil.debugMsg("KeyStoreManager::checkNewLabel() 8000, " + e);
		}
		// The lists also cover tokens, certificate stores and request files, which a check of the
		// key store alone would miss.
		if (taken || getMyCertLabelList().contains(label) || getCaCertLabelList().contains(label) || getReqKeyLabelList().contains(label)) {
			throw new KMException(KMSystem.getNLSErrString("GSKKM_ERR_DATABASE_DUPLICATE_KEY_LABEL"), "GSKKM_ERR_DATABASE_DUPLICATE_KEY_LABEL");
		}
	}

	public void createNewSelfSignedCertificate(String label, int keySize, int certVersion, DNItem subject, int validDays,
			String[] emails, String[] ips, String[] dnsNames) throws KMException {
		checkNewLabel(label);
		if (keyDbType == 4) {
			// A CMS token creates and keeps the certificate itself; the alternative names and the
			// version are not passed to it.
			cryptoToken.createSelfSignedCertificate(1, label, keySize, subject, validDays, 0);
			return;
		}
		if (keyDbType == 2) {
			// Names become KMExtensionItem values such as "DNS:host": emails first, then IP
			// addresses, then DNS names.
			Vector extensions = new Vector();
			String[][] names = { emails, ips, dnsNames };
			String[] kinds = { "email:", "IP:", "DNS:" };
			for (int k = 0; k < names.length; k++) {
				for (int i = 0; names[k] != null && i < names[k].length; i++) {
					extensions.addElement(new KMExtensionItem(kinds[k] + names[k][i]));
				}
			}
			certStore.createNewSelfSignedCertificate(keySize, label, 1, subject, validDays, 0, extensions);
			return;
		}
		try {
			// The new private key and certificate are stored as a key entry under the database
			// password, with a chain of one certificate.
			Object[] keyAndCert = createSelfSignedCertificate(certVersion, SIGNATURE_ALGORITHM, keySize, subject, validDays, emails, ips, dnsNames, 0, null);
			keyStore.setKeyEntry(label, (Key) keyAndCert[0], password(), new X509Certificate[] { (X509Certificate) keyAndCert[1] });
		} catch (Exception e) {
			KMUtil.debugMsg("KeyStoreManager::createNewSelfSignedCertificate() 8000, " + e);
			throw new KMException(KMSystem.getNLSErrString("GSKKM_ERR_CMN_KEYDB_NEW_SSCERT"), "GSKKM_ERR_CMN_KEYDB_NEW_SSCERT");
		}
		// Saved at once; reCreate, by contrast, leaves saving to close.
		save();
	}

	/**
	 * The request is written base64-armoured to the file and kept: CMS and SSLight as request
	 * entries, the Java key stores in the request files beside the database.
	 */
	public void createNewCertificateRequest(String label, int keySize, DNItem subject, String certReqFileName,
			String[] emails, String[] ips, String[] dnsNames) throws KMException {
		checkNewLabel(label);
		if (keyDbType == 4) {
			// A CMS token makes and keeps the request itself, without the alternative names.
			cryptoToken.createPersonalCertificateRequest(label, keySize, subject, 0, certReqFileName);
			return;
		}
		try {
			KeyPair pair = generateKeyPair(keySize);
			// The request carries the subject and the new public key.
			JcaPKCS10CertificationRequestBuilder builder = new JcaPKCS10CertificationRequestBuilder(toX500Name(subject), pair.getPublic());
			GeneralNames san = subjectAltNames(emails, ips, dnsNames);
			// Alternative names are added as a non-critical extensionRequest attribute, and only
			// when at least one name was given.
			if (san != null) {
				builder.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest,
						new Extensions(new Extension(Extension.subjectAlternativeName, false, san.getEncoded())));
			}
			byte[] request = builder.build(new JcaContentSignerBuilder(SIGNATURE_ALGORITHM).build(pair.getPrivate())).getEncoded();
			// The request and its key are stored before the armoured file is written.
			writeRequest(label, request, pair.getPrivate());
			// The armour puts the base64 DER in lines of 64 characters between the BEGIN and END
			// NEW CERTIFICATE REQUEST lines.
			Files.write(new File(certReqFileName).toPath(), ("-----BEGIN NEW CERTIFICATE REQUEST-----\n"
					+ Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(request)
					+ "\n-----END NEW CERTIFICATE REQUEST-----\n").getBytes());
		} catch (Exception e) {
			KMUtil.debugMsg("KeyStoreManager::createNewCertificateRequest() 8000, " + e);
			throw new KMException(KMSystem.getNLSErrString("GSKKM_ERR_CMN_KEYDB_NEW_CERTREQ"), "GSKKM_ERR_CMN_KEYDB_NEW_CERTREQ");
		}
		save();
	}

	/** Named after the whole file name, so keys.jks and keys.p12 keep their own lists. */
	private CertReqFile certReqFile() {
		// The absolute path gives a parent directory even for a bare file name.
		File file = new File(keyDbFileName).getAbsoluteFile();
		return new CertReqFile(file.getParent(), file.getName());
	}

	private void writeRequest(String label, byte[] request, PrivateKey key) throws Exception {
		if (isIBMType()) {
			((IBMKeyStore) keyStore).setCertReqEntry(label, new CertificationRequest(request), key);
			return;
		}
		CertReqFile reqFile = certReqFile();
		// generatePairFileNames picks the two file names for the label, which the getters then
		// return; addLabel records the label only after both files are written.
		reqFile.generatePairFileNames(label);
		Files.write(new File(reqFile.getTempPKCS10FileName()).toPath(), request);
		// The key file is encrypted under the current database password, which is why
		// changeKeyDbPwd rewrites these files.
		Files.write(new File(reqFile.getTempPrivateKeyFileName()).toPath(),
				CMSKeyDatabase.encryptPrivateKey(new PrivateKeyInfoItem(key.getEncoded()), keyDbPwd).getEncoded());
		reqFile.addLabel(label);
	}

	private byte[] readRequest(String label) throws Exception {
		if (isIBMType()) {
			// IBM stores keep the request as an entry under the label.
			return ((IBMKeyStore) keyStore).getCertReqEntry(label).getEncoded();
		}
		return Files.readAllBytes(new File(certReqFile().getTempPKCS10FileName(label)).toPath());
	}

	private PrivateKey readRequestKey(String label) throws Exception {
		if (isIBMType()) {
			return (PrivateKey) keyStore.getKey(label, password());
		}
		String pkcs10 = certReqFile().getTempPKCS10FileName(label);
		// The key file has the request file's name with its last four characters replaced by
		// ".bdr"; for example, "x.req" becomes "x.bdr".
		byte[] epki = Files.readAllBytes(new File(pkcs10.substring(0, pkcs10.length() - 4) + ".bdr").toPath());
		return privateKeyOf(CMSKeyDatabase.decryptPrivateKey(new EncryptedPrivateKeyInfoItem(epki), keyDbPwd));
	}

	private static PrivateKey privateKeyOf(PrivateKeyInfoItem pki) throws Exception {
		// The PKCS#8 bytes are parsed and converted into a JCA private key of the matching
		// algorithm.
		return new JcaPEMKeyConverter().getPrivateKey(org.bouncycastle.asn1.pkcs.PrivateKeyInfo.getInstance(pki.getEncoded()));
	}

	//---------------------------------------
	// Certificates
	//---------------------------------------

	/**
	 * The X.500 name of the subject: its encoding when it has one, else its fields, the most
	 * general first.
	 */
	static X500Name toX500Name(DNItem dn) {
		// An existing encoding is used as it is, keeping its order and attributes.
		if (dn.getEncoded() != null) {
			return X500Name.getInstance(dn.getEncoded());
		}
		X500NameBuilder b = new X500NameBuilder(BCStyle.INSTANCE);
		if (dn.getCountryName() != null) b.addRDN(BCStyle.C, dn.getCountryName());
		if (dn.getState() != null) b.addRDN(BCStyle.ST, dn.getState());
		if (dn.getLocality() != null) b.addRDN(BCStyle.L, dn.getLocality());
		if (dn.getZipCode() != null) b.addRDN(BCStyle.POSTAL_CODE, dn.getZipCode());
		if (dn.getOrganization() != null) b.addRDN(BCStyle.O, dn.getOrganization());
		if (dn.getOrganizationUnit() != null) {
			// Several units may be given in one field, separated by commas with backslash
			// escaping; each becomes its own OU.
			DNItem.Strings units = DNItem.StringSplitterImpl.getStringSplitter().getStrings(dn.getOrganizationUnit(), ',', '\\');
			while (units.hasNext()) {
				b.addRDN(BCStyle.OU, units.next());
			}
		}
		if (dn.getCommonName() != null) b.addRDN(BCStyle.CN, dn.getCommonName());
		if (dn.getEmailAddr() != null) b.addRDN(BCStyle.EmailAddress, dn.getEmailAddr());
		return b.build();
	}

	private static GeneralNames subjectAltNames(String[] emails, String[] ips, String[] dnsNames) {
		Vector names = new Vector();
		for (int i = 0; emails != null && i < emails.length; i++) names.addElement(new GeneralName(GeneralName.rfc822Name, emails[i]));
		for (int i = 0; ips != null && i < ips.length; i++) names.addElement(new GeneralName(GeneralName.iPAddress, ips[i]));
		for (int i = 0; dnsNames != null && i < dnsNames.length; i++) names.addElement(new GeneralName(GeneralName.dNSName, dnsNames[i]));
		// With no emails, addresses or DNS names, the result is null, so callers add no extension.
		if (names.isEmpty()) {
			return null;
		}
		GeneralName[] array = new GeneralName[names.size()];
		names.copyInto(array);
		return new GeneralNames(array);
	}

	private static KeyPair generateKeyPair(int keySize) throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		// The key size goes to the default RSA generator, which throws on a size it does not
		// support.
		generator.initialize(keySize);
		return generator.generateKeyPair();
	}

	/**
	 * A new RSA key pair and a self-signed certificate of the version (1 to 3) for it; subject
	 * alternative names, CA basic constraints (isCA other than 0) and the CRL distribution points
	 * of crlUrls go into a version 3 certificate. Returns the private key and the certificate.
	 */
	public static Object[] createSelfSignedCertificate(int version, String sigAlg, int keySize, DNItem subject, int validDays,
			String[] emails, String[] ips, String[] dnsNames, int isCA, Vector crlUrls) throws Exception {
		KeyPair pair = generateKeyPair(keySize);
		X500Name name = toX500Name(subject);
		// A random non-negative serial below 2^63.
		BigInteger serial = new BigInteger(63, new SecureRandom());
		// The validity starts one minute in the past, so the certificate is already valid on a
		// clock that is slightly behind.
		Date notBefore = new Date(System.currentTimeMillis() - 60000L);
		// The product is computed in long; for example, 365 days gives 31,536,000,000 ms.
		Date notAfter = new Date(System.currentTimeMillis() + validDays * 86400000L);
		ContentSigner signer = new JcaContentSignerBuilder(sigAlg == null ? SIGNATURE_ALGORITHM : sigAlg).build(pair.getPrivate());
		SubjectPublicKeyInfo spki = SubjectPublicKeyInfo.getInstance(pair.getPublic().getEncoded());
		// Issuer and subject are the same name, which makes the certificate self-signed.
		X509v3CertificateBuilder builder = new X509v3CertificateBuilder(name, serial, notBefore, notAfter, name, spki);
		GeneralNames san = subjectAltNames(emails, ips, dnsNames);
		if (san != null) {
			builder.addExtension(Extension.subjectAlternativeName, false, san);
		}
		if (isCA != 0) {
			// Basic constraints are critical and mark a CA with no path length limit.
			builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
		}
		if (crlUrls != null && !crlUrls.isEmpty()) {
			DistributionPoint[] points = new DistributionPoint[crlUrls.size()];
			for (int i = 0; i < points.length; i++) {
				// Each URL becomes its own distribution point holding a single URI name.
				GeneralNames url = new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, (String) crlUrls.elementAt(i)));
				points[i] = new DistributionPoint(new DistributionPointName(url), null, null);
			}
			builder.addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(points));
		}
		// The builder always produces version 3. That result is kept for version 3 and replaced
		// for lower versions.
		byte[] der = builder.build(signer).getEncoded();
		if (version < 3) {
			// The TBS is rebuilt with the version asked for and no extensions, then signed again.
			ASN1EncodableVector tbs = new ASN1EncodableVector();
			// Version 1 omits the version field; version 2 writes the explicit tag 0 with the
			// value 1, which encodes v2.
			if (version == 2) {
				tbs.add(new DERTaggedObject(true, 0, new ASN1Integer(1)));
			}
			tbs.add(new ASN1Integer(serial));
			// The fields follow TBS order: serial, signature algorithm, issuer, validity, subject
			// and key.
			tbs.add(signer.getAlgorithmIdentifier());
			tbs.add(name);
			tbs.add(new DERSequence(new Time[] { new Time(notBefore), new Time(notAfter) }));
			tbs.add(name);
			tbs.add(spki);
			byte[] tbsDer = new DERSequence(tbs).getEncoded();
			// The rebuilt TBS is signed with the same signer, whose algorithm identifier appears
			// both in the TBS and beside the signature.
			OutputStream sigOut = signer.getOutputStream();
			sigOut.write(tbsDer);
			sigOut.close();
			der = new DERSequence(new org.bouncycastle.asn1.ASN1Encodable[] { new DERSequence(tbs), signer.getAlgorithmIdentifier(),
					new DERBitString(signer.getSignature()) }).getEncoded();
		}
		X509Certificate cert = (X509Certificate) java.security.cert.CertificateFactory.getInstance("X.509")
				.generateCertificate(new java.io.ByteArrayInputStream(der));
		// Index 0 holds the private key and index 1 the certificate.
		return new Object[] { pair.getPrivate(), cert };
	}
}
