package com.ibm.gsk.ikeyman.cli;

import com.ibm.gsk.ikeyman.basic.CMSKeyDatabase;
import com.ibm.gsk.ikeyman.basic.KMException;
import com.ibm.gsk.ikeyman.basic.KMSystem;
import com.ibm.gsk.ikeyman.basic.KMUtil;
import com.ibm.gsk.ikeyman.basic.KeyStoreManager;
import com.ibm.gsk.ikeyman.basic.KeyStoreManagerException;
import com.ibm.gsk.ikeyman.ikeycmd;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 * This class provides utility functionality for the ikeycmd CLI.
 */
public class CLIKeyStoreManager implements CLIConstants {

	/**
	 * Loaded once when the class is initialized; keyDblist prints from this array.
	 */
	static int[] types = KeyStoreManager.getSupportedCLIDatabaseTypes();

	public CLIKeyStoreManager() {
	}

	/*
	 * Functions to support key database processing.
	 */

	/**
	 * This function creates a key database as per the specification provided in
	 * <i>keydbInfo</i>. If a file of the requested name already exists, this
	 * method throws a KeyStoreManagerException.
	 * 
	 * @param keydbInfo
	 *            Specifies the desired create parameters.
	 */
	public static void keyDbCreate(CLIDatabaseInfo keydbInfo)
			throws KeyStoreManagerException, KMException {
		keydbInfo.init();
		String keyDbPassword = keydbInfo.getPassword();
		String keyDbFileName = keydbInfo.getName();
		String keyDbExtension = keydbInfo.getExtension();
		int keyDbType = keydbInfo.getDbType();
		long keyDbExpiryInDays = keydbInfo.getExpire();
		boolean isStashRequired = keydbInfo.getStash();

		ikeycmd.debugMsg("Entered CLIKeyStoreManager.keyDbCreate");
		ikeycmd.debugMsg("CLIKeyStoreManager.KeyDbFileName: " + keyDbFileName);
		ikeycmd.debugMsg("CLIKeyStoreManager.keyDbPassword: ********");
		ikeycmd.debugMsg("CLIKeyStoreManager.keyDbType:  " + keyDbType);
		ikeycmd.debugMsg("\n");

		/*
		 * Check first to see if a file extension was supplied and, if so, if the
		 * file name has already been extended to be of the correct type.
		 */
		if (keyDbExtension != null && keyDbFileName.lastIndexOf(".") < 1) {
			// The extension is added only when the name has no dot after its first character:
			// "keys" with "kdb" becomes "keys.kdb", "keys.p12" is kept as is, and ".hidden" still
			// becomes ".hidden.kdb".
			keyDbFileName = keyDbFileName + "." + keyDbExtension;
		}

		// Create the database unless a file of the same name already exists.
		File keydbFile = new File(keyDbFileName);

		ikeycmd.debugMsg("Checking to see if database " + keyDbFileName + " already exists\n");

		// The check runs before the manager is built, so create never runs over an existing file.
		if (keydbFile.exists()) {
			throw new KeyStoreManagerException(
					KMSystem.getNLSErrString("GSKKM_ERR_DATABASE_ALREADY_EXISTS"));
		}

		// A stash request for a non-CMS type is refused before anything is written.
		if (isStashRequired == true && keyDbType != 1) {
			throw new KMException(KMSystem.getNLSErrString("GSKKM_CLI_ERR_STASH_DB_TYPE"));
		}

		KeyStoreManager km = makeKeyDatabase(keyDbType, keyDbFileName, keyDbPassword,
				keyDbExpiryInDays);

		try {
			km.create();
		} catch (UnsatisfiedLinkError ule) {
			throw new KMException(KMSystem.getNLSErrString("GSKKM_ERR_DATABASE"));
		}

		if (isStashRequired == true) {
			km.stashKeydbPwd(km.getKeyDbFileName());
		} else
			ikeycmd.debugMsg("Stash = false" + "\n");
	}

	/**
	 * This function changes the key database password as per the specification
	 * provided in <i>keydbInfo</i>.
	 * 
	 * @param keydbInfo
	 *            Specifies the database name, old password, new password, and other
	 *            desired parameters.
	 */
	public static void keyDbChangePw(CLIDatabaseInfo keydbInfo)
			throws KeyStoreManagerException, KMException {
		keydbInfo.init();
		String keyDbFileName = keydbInfo.getName();
		String keyDbPassword = keydbInfo.getPassword();
		String keyDbNewPassword = keydbInfo.getNewPassword();
		long keyDbExpiryInDays = keydbInfo.getExpire();
		int keyDbType = keydbInfo.getDbType();
		boolean isStashRequired = keydbInfo.getStash();

		ikeycmd.debugMsg("CLIKeyStoreManager.keyDbChangePw()" + ".KeyDbFileName: " + keyDbFileName);
		ikeycmd.debugMsg("CLIKeyStoreManager.keyDbChangePw()" + ".keyDbPassword: ********");
		ikeycmd.debugMsg("CLIKeyStoreManager.keyDbChangePw()" + ".keyDbType:  " + keyDbType);
		ikeycmd.debugMsg("\n");

		KeyStoreManager km = makeKeyDatabase(keyDbType, keyDbFileName, keyDbPassword,
				keyDbExpiryInDays);
		km.setTokenLabel(keydbInfo.getTokenLabel());

		// The database is closed however the change ends.
		try {
			// UnsatisfiedLinkError is an Error, not an Exception, so it passes the first handler and
			// is reported as the generic database error.
			try {

				km.open();

				km.changeKeyDbPwd(keyDbPassword, keyDbNewPassword, keyDbExpiryInDays);

			} catch (Exception kme) {
				// if the password has expired, retry the change without the old password

				String kmeMsg = kme.getMessage();

				// The match is against the full localized message text; any other failure, including a
				// KeyStoreManagerException, is rethrown as a KMException carrying the same message.
				if (kmeMsg.equals(KMSystem.getNLSErrString("GSKKM_ERR_PASSWORD_EXPIRATION_TIME"))) {
					// The retry runs outside the try block, so its failures propagate unwrapped.
					km.changeKeyDbPwd(null, keyDbNewPassword, keyDbExpiryInDays);
				} else {
					throw new KMException(kme.getMessage());
				}
			} catch (UnsatisfiedLinkError ule) {
				throw new KMException(KMSystem.getNLSErrString("GSKKM_ERR_DATABASE"));
			}

			if (isStashRequired == true) {
				if (keyDbType != 1) {
					throw new KMException(KMSystem.getNLSErrString("GSKKM_CLI_ERR_STASH_DB_TYPE"));
				}
				km.stashKeydbPwd(km.getKeyDbFileName());
			}
		} finally {
			km.close();
		}
	}

	/**
	 * This function stashes the database password to a file.
	 * 
	 * @param keydbInfo
	 *            Specifies the database name and other desired parameters.
	 */
	public static void keyDbStashPw(CLIDatabaseInfo keydbInfo)
			throws KeyStoreManagerException, KMException {
		keydbInfo.init();
		String keyDbFileName = keydbInfo.getName();
		String keyDbPassword = keydbInfo.getPassword();
		long keyDbExpiryInDays = keydbInfo.getExpire();
		int keyDbType = keydbInfo.getDbType();

		ikeycmd.debugMsg("CLIKeyStoreManager.keyDbStashPw()" + ".KeyDbFileName: " + keyDbFileName);
		ikeycmd.debugMsg("CLIKeyStoreManager.keyDbStashPw()" + ".keyDbPassword: ********");
		ikeycmd.debugMsg("CLIKeyStoreManager.keyDbStashPw()" + ".keyDbType:  " + keyDbType);
		ikeycmd.debugMsg("\n");

		KeyStoreManager km = makeKeyDatabase(keyDbType, keyDbFileName, keyDbPassword,
				keyDbExpiryInDays);

		try {

			km.open();
		} catch (UnsatisfiedLinkError ule) {
			throw new KMException(KMSystem.getNLSErrString("GSKKM_ERR_DATABASE"));
		}

		// The type is checked after open, so a missing file or wrong password is reported before
		// the stash type error.
		if (keyDbType != 1) {
			km.close();
			throw new KMException(KMSystem.getNLSErrString("GSKKM_CLI_ERR_STASH_DB_TYPE"));
		}

		km.stashKeydbPwd(km.getKeyDbFileName());
		km.close();
	}

	/**
	 * This function converts a database as per the specification provided in
	 * <i>keydbInfo</i>. The target key database name is formed from the original
	 * key database name by replacing its extension with the new extension.
	 * 
	 * @param keydbInfo
	 *            Specifies the source and target database type.
	 */
	public static void keyDbConvert(CLIDatabaseInfo keydbInfo)
			throws KeyStoreManagerException, KMException, IOException, Exception {
		// get parameters and fix up as necessary
		keydbInfo.init();
		String keyDbFileName = keydbInfo.getName();
		String keyDbPassword = keydbInfo.getPassword();
		int keyDbType = keydbInfo.getDbType();
		int newKeyDbType = keydbInfo.getNewDbType();
		long keyDbExpiryInDays = keydbInfo.getExpire();
		String newExtension = keydbInfo.getNewExtension();

		ikeycmd.debugMsg(
				"CLIKeyStoreManager.keyDbConvert()" + ".KeyDbFileName: " + keyDbFileName);
		ikeycmd.debugMsg("CLIKeyStoreManager.keyDbConvert()" + ".keyDbPassword: ********");
		ikeycmd.debugMsg("CLIKeyStoreManager.keyDbConvert()" + ".keyDbType:  " + keyDbType);
		ikeycmd.debugMsg("CLIKeyStoreManager.keyDbConvert()" + ".newDbType:  " + newKeyDbType);
		ikeycmd.debugMsg("CLIKeyStoreManager.keyDbConvert()" + ".newExtension:  " + newExtension);
		ikeycmd.debugMsg("\n");

		KeyStoreManager origKm = makeKeyDatabase(keyDbType, keyDbFileName, keyDbPassword,
				keyDbExpiryInDays);
		origKm.setTokenLabel(keydbInfo.getTokenLabel());

		// open the existing database
		try {
			origKm.open();
		} catch (UnsatisfiedLinkError ule) {
			throw new KMException(KMSystem.getNLSErrString("GSKKM_ERR_DATABASE"));
		}

		// The source database is closed however the conversion ends.
		try {
			// Only the text after the last dot of the file's own name is replaced: "a.b.kdb" with new
			// extension "p12" becomes "a.b.p12", and a name without a dot there, such as
			// MSCertificateStore or "d.x/keys", gets the extension.
			String newKeyDbName = KMUtil.stripExtension(keyDbFileName) + "." + newExtension;

			ikeycmd.debugMsg("\nnewName: " + newKeyDbName);
			ikeycmd.debugMsg("newDbType: " + newKeyDbType);
			ikeycmd.debugMsg("keyDbPassword: ********");
			ikeycmd.debugMsg("\n");

			// create new keystore with password
			KeyStoreManager newkm = makeKeyDatabase(newKeyDbType, newKeyDbName, keyDbPassword,
					keyDbExpiryInDays);

			newkm.setKeyDbFileName(newKeyDbName);

			// import private keys and certificates
			try {

				newkm.reCreate(origKm);

			} catch (KeyStoreManagerException ksme) {
				String kmeMsg = ksme.getMessage();
				// On a duplicate certificate, keep what was imported so far
				// and report the error.
				if (kmeMsg.endsWith("reCreate duplicate certificate")) {
					// Save the keystore.
					newkm.save();

					// The partial keystore has been saved, so the target file stays on disk alongside
					// this error.
					throw new KeyStoreManagerException(
							KMSystem.getNLSErrString("GSKKM_ERR_DATABASE_DUPLICATE_KEY"));
				} else {
					throw ksme;
				}
			}

			// let the keystore object know that the keystore has changed
			newkm.keyDbChanged = true;
			newkm.close();
		} finally {
			origKm.close();
		}
	}

	/**
	 * This function deletes a key database.
	 * 
	 * @param keydbInfo
	 *            Specifies the target database.
	 */
	public static void keyDbDelete(CLIDatabaseInfo keydbInfo)
			throws KeyStoreManagerException, KMException, IOException {
		keydbInfo.init();
		String keyDbFileName = keydbInfo.getName();
		String keyDbPassword = keydbInfo.getPassword();
		int keyDbType = keydbInfo.getDbType();
		long keyDbExpiryInDays = keydbInfo.getExpire();

		ikeycmd.debugMsg(
				"CLIKeyStoreManager.keyDbDelete()" + ".KeyDbFileName: " + keyDbFileName);
		ikeycmd.debugMsg("CLIKeyStoreManager.keyDbDelete()" + ".keyDbPassword: ********");
		ikeycmd.debugMsg("CLIKeyStoreManager.keyDbDelete()" + ".keyDbType:  " + keyDbType);
		ikeycmd.debugMsg("\n");

		KeyStoreManager km = makeKeyDatabase(keyDbType, keyDbFileName, keyDbPassword,
				keyDbExpiryInDays);

		// delete the file
		ikeycmd.debugMsg("Deleteing " + keyDbFileName + "\n");
		try {
			km.delete();
		} catch (UnsatisfiedLinkError ule) {
			throw new KMException(KMSystem.getNLSErrString("GSKKM_ERR_DATABASE"));
		}

		// The name is cut at its last dot: "my.keys.kdb" gives prefix "my.keys" and extension
		// "kdb", so "my.keys.sth" is removed; a name with no dot has no extension. The match is
		// case-sensitive, so "KEYS.KDB" leaves any stash file in place.
		int dot = keyDbFileName.lastIndexOf(".");
		String prefix = keyDbFileName.substring(0, Math.max(dot, 0));
		String extension = (dot == -1) ? null : keyDbFileName.substring(dot + 1);

		// if it is a kdb delete the sth file, if existing
		if (extension != null) {
			if (extension.compareTo("kdb") == 0) {
				String sTHFileName = prefix + ".sth";

				File sthFile = new File(sTHFileName);
				if (sthFile.exists()) {
					ikeycmd.debugMsg("Deleting the stash file" + "\n");
					sthFile.delete();
				}
			}
		}
	}

	/**
	 * This function retrieves the key database password expiry time.
	 * 
	 * @param keydbInfo
	 *            Specifies the target database.
	 */
	public static void keyDbExpiry(CLIDatabaseInfo keydbInfo)
			throws KeyStoreManagerException, KMException, IOException {
		keydbInfo.init();
		String keyDbFileName = keydbInfo.getName();
		String keyDbPassword = keydbInfo.getPassword();
		int keyDbType = keydbInfo.getDbType();

		ikeycmd.debugMsg("CLIKeyStoreManager.keyDbExpiry()" + ".KeyDbFileName: " + keyDbFileName);
		ikeycmd.debugMsg("CLIKeyStoreManager.keyDbExpiry()" + ".keyDbPassword: ********");
		ikeycmd.debugMsg("CLIKeyStoreManager.keyDbExpiry()" + ".keyDbType:  " + keyDbType);
		ikeycmd.debugMsg("\n");

		CMSKeyDatabase kdb;

		ikeycmd.debugMsg("Expiry " + keyDbFileName + "\n");
		try {

			// only works for CMS
			if (keyDbType != 1) {
				throw new KMException(KMSystem.getNLSErrString("GSKKM_ERR_DATABASE"));
			}

			kdb = new CMSKeyDatabase(keyDbFileName, keyDbPassword);

			class expireTime {
				public long expireTime;
			}
			expireTime expTime = new expireTime();

			// get the expiration time
			if (kdb.c_GetKeyDbPwdExpireTime(keyDbFileName, keyDbPassword, expTime) != 0) {
				throw new KMException(KMSystem.getNLSErrString("GSKKM_ERR_DATABASE"));
			}

			// Zero is printed as a raw 0 rather than as a date. Other values are milliseconds
			// since the epoch, formatted in the default locale.
			if (expTime.expireTime != 0) {
				Date date = new Date(expTime.expireTime);
				DateFormat df = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL);

				String dateNTimeStr = df.format(date);

				// display formatted date
				System.out.println(ikeycmd.getNLSResString("GUI_LABEL_CERT_VALIDITY") + " "
						+ dateNTimeStr);
			} else {
				System.out.println(ikeycmd.getNLSResString("GUI_LABEL_CERT_VALIDITY") + " "
						+ expTime.expireTime);
			}

		} catch (UnsatisfiedLinkError ule) {
			throw new KMException(KMSystem.getNLSErrString("GSKKM_ERR_DATABASE"));
		}
	}

	/*
	 * Miscellaneous utility functions.
	 */

	public static void keyDblist() {
		if (types.length != 0) {
			System.out.println(ikeycmd.getNLSResString("GUI_MSG_TIP_DBTYPE_CHOICE"));

			for (int i = 0; i < types.length; i++) {
				if (KMSystem.isMSKeyStoreOS() == true) {
					// List all supported keystore types for windows
					System.out.println("     " + KeyStoreManager.getKeyStoreName(types[i]));
				} else {
					// Remove mscapi keystore type for non-windows OSs
					if (types[i] != 2)
						System.out.println("     " + KeyStoreManager.getKeyStoreName(types[i]));
				}
			}
		} else {
			// An empty type list prints only the indentation.
			System.out.println("     ");
		}
	}

	public static KeyStoreManager makeKeyDatabase(int keyDbType, String keyDbFileName,
			String keyDbPassword, long keydbInfoExpire) throws KeyStoreManagerException {
		if (keyDbFileName == null || keyDbFileName.equals("")) {
			ikeycmd.displayHelp(null, 188);
		}
		String typeString = convertMapToKeyStore(keyDbType);

		/*
		 * CMS, crypto and MS store databases need the CMS provider when JNI is
		 * enabled.
		 */
		if ((keyDbType == 1)
				|| (keyDbType == 10)
				|| keyDbFileName.equalsIgnoreCase("MSCertificateStore")) {
			if (KMSystem.isJNIEnabled()) {
				if (KeyStoreManager.loadCMSNoJavaOnlyProvider() != true) {
					throw new KeyStoreManagerException(
							KMSystem.getNLSErrString("GSKKM_ERR_DATABASE"));
				}
			}
		}

		KeyStoreManager.getSupportedCLIDatabaseTypes();
		int keyStoreIndex = KeyStoreManager.getDbTypeFromKeyStore(typeString);

		ikeycmd.debugMsg("CLIKeyStoreManager.makeKeyDatabase()" + "::DbType=" + keyDbType
				+ " typeString=" + typeString + " KeyStoreIndex=" + keyStoreIndex + "\n");

		// The name test runs before any type test, so "MSCertificateStore" in any case opens the
		// MS store whatever type was requested.
		if (keyDbFileName.equalsIgnoreCase("MSCertificateStore")) {
			ikeycmd.debugMsg("CLIKeyStoreManager.makeKeyDatabase()" + "::MS Store " + keyDbType
					+ ".." + convertMapToKeyStore(keyDbType) + "\n");

			// The MS key store is opened without a name or password.
			return new KeyStoreManager(2, "", "", 0, true);
		} else if ((10 == keyDbType)
				&& CLICryptoDatabaseManager.isCSPCrypto(keyDbFileName)) {
			// CSP Crypto Keystore
			ikeycmd.debugMsg("CLIKeyStoreManager.makeKeyDatabase()" + "::CRYPTO_TYPE_WITH_MS"
					+ "\n");
			return new KeyStoreManager(2, keyDbFileName, "", 0, true);
		} else {
			ikeycmd.debugMsg("CLIKeyStoreManager.makeKeyDatabase()"
					+ "::Before mapping a KS, type: " + keyDbType + ".."
					+ convertMapToKeyStore(keyDbType) + "\n");

			ikeycmd.debugMsg("CLIKeyStoreManager.makeKeyDatabase()"
					+ "::After mapping a KS, type: " + keyStoreIndex + "\n");

			// throw an exception if we cannot find the keystore
			if (keyStoreIndex == 0) {
				throw new KeyStoreManagerException(KMSystem.getNLSErrString("GSKKM_ERR_DATABASE"));
			} else {
				// Password cannot be empty, except when the key store is CMS
				if (keyStoreIndex != 1) {
					if (keyDbPassword == null || keyDbPassword.equals("")) {
						ikeycmd.displayHelp(keyDbFileName, 187);
					}
				}
			}
			KeyStoreManager km = new KeyStoreManager(keyStoreIndex, keyDbFileName, keyDbPassword,
					keydbInfoExpire, true);

			if (km == null) {
				ikeycmd.displayHelp(keyDbFileName, 186);
			}
			return km;
		}
	}

	/**
	 * Type 2 has no entry here, so it maps to "UNKNOWN"; makeKeyDatabase reaches it only through
	 * the MS store or CSP crypto branches.
	 */
	public static String convertMapToKeyStore(int dbType) {
		String typeString;
		switch (dbType) {
			case 1:
				typeString = new String("CMS");
				break;

			case 11:
				typeString = "Java Cryptographic Token";
				break;

			case 10:
				typeString = "CMS Cryptographic Token";
				break;

			case 3:
				typeString = new String("SSLIGHT");
				break;

			case 6:
				typeString = new String("JKS");
				break;

			case 7:
				typeString = new String("JCEKS");
				break;

			case 8:
				typeString = new String("PKCS12");
				break;

			default:
				typeString = new String("UNKNOWN");
		}
		return typeString;
	}

	/**
	 * This matches a bare suffix with no dot, so "mykdb" is type 1; only all-lower or all-upper
	 * suffixes match, so "keys.Kdb" gives 0.
	 */
	public static int getKeyDatabaseTypeByName(String keyDbName) {
		int type;

		if (keyDbName == null) {
			type = 0;
		} else if (keyDbName.endsWith("kdb")
				|| keyDbName.endsWith("KDB")) {
			type = 1;
		} else if (keyDbName.endsWith("class")
				|| keyDbName.endsWith("CLASS")) {
			type = 3;
		} else if (keyDbName.endsWith("jks")
				|| keyDbName.endsWith("JKS")) {
			type = 6;
		} else if (keyDbName.endsWith("jck")
				|| keyDbName.endsWith("JCK")) {
			type = 7;
		} else if (keyDbName.endsWith("p12")
				|| keyDbName.endsWith("P12")) {
			type = 8;
		} else {
			type = 0;
		}

		return type;
	}

	/**
	 * Names are trimmed for type 2 always, and for types 3 and 4 only when certInfoOpt is 3; any
	 * other input comes back unchanged. A trimmed name needs at least two "##" markers, and only
	 * the text before the second-to-last marker is kept.
	 */
	public static String getMSTrimString(String aName, int kdbType, int certInfoOpt) {
		String CN_PFX = "cn=";
		String returnStr = new String("");

		if (kdbType != 2) {
			if ((kdbType != 3) && (kdbType != 4)) {
				return aName;
			}

			if (certInfoOpt != 3) {
				return aName;
			}
		}

		int sIdx = aName.lastIndexOf("##");
		if (sIdx == -1) {
			return aName;
		} else {
			String tmpStr = aName.substring(0, sIdx);

			int eIdx = tmpStr.lastIndexOf("##");
			if (eIdx == -1) {
				return aName;
			} else {

				String cnStr = aName.substring(0, CN_PFX.length());

				if (cnStr.compareToIgnoreCase(CN_PFX) == 0) {
					// With a leading "cn=" (any case), the prefix is dropped and the rest is
					// wrapped in braces: "cn=Web##a##b" gives "{Web}", while "Web##a##b" gives
					// "Web" and "x##y##a##b" gives "x##y".
					returnStr = "{" + tmpStr.substring(CN_PFX.length(), eIdx) + "}";
				} else {
					returnStr = tmpStr.substring(0, eIdx);
				}

				return returnStr;
			}
		}
	}

	/**
	 * Labels are expected as "name##...", the same form getMSTrimString takes apart. The first
	 * match in vector order wins, and a null vector or no match gives null.
	 */
	public static String getMSKeyLabel(Vector nicknames, String nname) {
		String keyLabel = null;

		ikeycmd.debugMsg("CLIKeyStoreManager.getMSKeyLabel()" + ":label input " + nname + "..");

		if (nicknames == null) {
			return keyLabel;
		}

		ikeycmd.debugMsg("CLIKeyStoreManager.getMSKeyLabel()" + ":label vector not null ..");

		Enumeration e = nicknames.elements();
		while (e.hasMoreElements()) {
			String label = e.nextElement().toString();
			if (label.startsWith(nname + "##")) {
				keyLabel = label;
				ikeycmd.debugMsg("CLIKeyStoreManager.getMSKeyLabel()" + ":label got " + keyLabel);
				break;
			}
		}
		return keyLabel;
	}
}
