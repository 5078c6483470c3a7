/*
 * The constructors pass type 1 to KeyDatabase. c_GetKeyDbPwdExpireTime reads the password expiry
 * through CMSKeyStoreSpi and reports failure as a return code rather than an exception.
 * stashKeyDbPwd opens the database through KeyStoreManager and stashes its password from there.
 * encryptPrivateKey writes the algorithm and its parameters into the encoding, and
 * decryptPrivateKey reads them back from it, so it needs only the password. Both turn any failure
 * into GSKKM_ERR_ASN.
 */
package com.ibm.gsk.ikeyman.basic;

import com.ibm.spi.CMSKeyStoreSpi;

import java.security.AlgorithmParameters;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * A CMS key database (.kdb) of the older API. Private keys leave it as PKCS#8
 * EncryptedPrivateKeyInfo under a password-based AES key.
 */
public class CMSKeyDatabase extends KeyDatabase {

	private static final String PBE_ALGORITHM = "PBEWithHmacSHA256AndAES_256";

	public CMSKeyDatabase(String keyDbFileName, String keyDbPwd) throws KeyDatabaseException {
		// An expire of 0 is passed when none is given.
		this(keyDbFileName, keyDbPwd, 0);
	}

	public CMSKeyDatabase(String keyDbFileName, String keyDbPwd, long expire) throws KeyDatabaseException {
		super(1, 1, keyDbFileName, keyDbPwd, expire);
	}

	/**
	 * Puts the password expiry time of the database (milliseconds since the epoch, 0 for none) in
	 * the long field "expireTime" of the holder. Returns 0, or an error code.
	 */
	public int c_GetKeyDbPwdExpireTime(String keyDbFileName, String keyDbPwd, Object expireTimeHolder) {
		try {
			long expireTime = CMSKeyStoreSpi.getExpireTime(keyDbFileName, keyDbPwd);
			// getField finds only public fields, inherited ones included, so the holder must
			// declare a public long expireTime; a missing field lands in the general catch and
			// gives RC_OPEN_FAILED.
			java.lang.reflect.Field field = expireTimeHolder.getClass().getField("expireTime");
			field.setAccessible(true);
			field.setLong(expireTimeHolder, expireTime);
			return 0;
		} catch (java.io.FileNotFoundException e) {
			return CMSKeyDatabaseException.RC_FILE_NOT_FOUND;
		} catch (Exception e) {
			KMUtil.debugMsg("CMSKeyDatabase::c_GetKeyDbPwdExpireTime() 8000, " + e);
			return CMSKeyDatabaseException.RC_OPEN_FAILED;
		}
	}

	public static void stashKeyDbPwd(String keyDbFileName, String keyDbPwd) throws KeyDatabaseException {
		try {
			// Opens the database as type 1, with the same trailing arguments as KMFrame.openKeyDb,
			// before stashing its password.
			KeyStoreManager km = new KeyStoreManager(1, keyDbFileName, keyDbPwd, 0, true);
			km.open();
			km.stashKeydbPwd(keyDbFileName);
		} catch (KeyStoreManagerException e) {
			throw new KeyDatabaseException(e.getMessage());
		}
	}

	public PrivateKeyInfoItem decryptPrivateKey(EncryptedPrivateKeyInfoItem epki) throws KMException {
		// Uses this database's own password.
		return decryptPrivateKey(epki, getKeyDbPwd());
	}

	/**
	 * Encrypts the private key under the password (for a cryptographic token, its module name).
	 */
	public static EncryptedPrivateKeyInfoItem encryptPrivateKey(PrivateKeyInfoItem pki, String password)
			throws CMSKeyDatabaseException {
		try {
			// A fresh random 16-byte salt and IV on each call make two encryptions of the same key
			// differ; 10000 is the iteration count.
			byte[] salt = new byte[16];
			byte[] iv = new byte[16];
			SecureRandom random = new SecureRandom();
			random.nextBytes(salt);
			random.nextBytes(iv);
			Cipher cipher = Cipher.getInstance(PBE_ALGORITHM);
			cipher.init(Cipher.ENCRYPT_MODE, pbeKey(PBE_ALGORITHM, password), new PBEParameterSpec(salt, 10000, new IvParameterSpec(iv)));
			byte[] encrypted = cipher.doFinal(pki.getEncoded());
			// The parameters the cipher reports (salt, iteration count, IV) are wrapped under
			// id_PBES2, so the EncryptedPrivateKeyInfo carries everything decryptPrivateKey needs
			// besides the password.
			AlgorithmIdentifier pbes2 = new AlgorithmIdentifier(PKCSObjectIdentifiers.id_PBES2,
					ASN1Primitive.fromByteArray(cipher.getParameters().getEncoded()));
			return new EncryptedPrivateKeyInfoItem(new org.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo(pbes2, encrypted).getEncoded());
		} catch (Exception e) {
			KMUtil.debugMsg("CMSKeyDatabase::encryptPrivateKey() 8000, " + e);
			throw new CMSKeyDatabaseException(KMSystem.getNLSErrString("GSKKM_ERR_ASN"), "GSKKM_ERR_ASN");
		}
	}

	public static PrivateKeyInfoItem decryptPrivateKey(EncryptedPrivateKeyInfoItem epki, String password)
			throws CMSKeyDatabaseException {
		try {
			EncryptedPrivateKeyInfo info = new EncryptedPrivateKeyInfo(epki.getEncoded());
			AlgorithmParameters params = info.getAlgParameters();
			// The algorithm name for both the cipher and the key factory is taken from the string
			// form of the parameters held in the encoding.
			Cipher cipher = Cipher.getInstance(params.toString());
			cipher.init(Cipher.DECRYPT_MODE, pbeKey(params.toString(), password), params);
			return new PrivateKeyInfoItem(info.getKeySpec(cipher).getEncoded());
		} catch (Exception e) {
			KMUtil.debugMsg("CMSKeyDatabase::decryptPrivateKey() 8000, " + e);
			throw new CMSKeyDatabaseException(KMSystem.getNLSErrString("GSKKM_ERR_ASN"), "GSKKM_ERR_ASN");
		}
	}

	private static SecretKey pbeKey(String algorithm, String password) throws Exception {
		// A null password becomes an empty char array.
		return SecretKeyFactory.getInstance(algorithm).generateSecret(new PBEKeySpec(password == null ? new char[0] : password.toCharArray()));
	}
}
