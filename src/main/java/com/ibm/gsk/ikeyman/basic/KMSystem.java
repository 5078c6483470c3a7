package com.ibm.gsk.ikeyman.basic;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * System facts of the key manager: the init settings, the translated error messages, locale and
 * host, the working directory of each key database type, and the native library.
 */
public class KMSystem {

	/**
	 * Names a settings file that replaces the init settings shipped with the program.
	 */
	public static final String SETTINGS_PROPERTY = "ikeyman.settings";

	public static final String[] ISO_3166_ORDERED_COUNTRY_CODES = Locale.getISOCountries();

	private static Properties initSettings = null;
	private static ResourceBundle errMessages = null;
	private static String currentWorkingDirName = null;
	private static Hashtable workingDirNames = new Hashtable();
	private static boolean jniEnabled = false;

	static {
		Arrays.sort(ISO_3166_ORDERED_COUNTRY_CODES);
		loadNativeLibrary();
	}

	/**
	 * The native library lies in the folder "native" beside the program's classes or jar, as the
	 * build leaves it; else it is looked up on java.library.path.
	 */
	private static void loadNativeLibrary() {
		try {
			File codeBase = new File(KMSystem.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			File lib = new File(new File(codeBase.getParentFile(), "native"), System.mapLibraryName("ikmjni"));
			if (lib.exists()) {
				System.load(lib.getAbsolutePath());
			} else {
				System.loadLibrary("ikmjni");
			}
			jniEnabled = true;
		} catch (Throwable t) {
			KMUtil.debugMsg("KMSystem::loadNativeLibrary() 8000, " + t);
			jniEnabled = false;
		}
	}

	public static boolean isJNIEnabled() {
		return jniEnabled;
	}

	/**
	 * Returns the setting, or null when it is absent or empty.
	 */
	public static synchronized String getInitSetting(String key) {
		if (initSettings == null) {
			initSettings = new Properties();
			String fileName = System.getProperty(SETTINGS_PROPERTY);
			try {
				InputStream is = (fileName != null) ? new FileInputStream(fileName)
						: KMSystem.class.getResourceAsStream("ikminit.properties");
				if (is != null) {
					initSettings.load(is);
					is.close();
				}
			} catch (Exception e) {
				KMUtil.debugMsg("KMSystem::getInitSetting() 8000, " + e);
			}
		}
		String value = initSettings.getProperty(key);
		if (value != null) {
			value = value.trim();
		}
		return (value == null || value.length() == 0) ? null : value;
	}

	/**
	 * The translated message of an error key; an unknown key gives the key itself.
	 */
	public static synchronized String getNLSErrString(String key) {
		try {
			if (errMessages == null) {
				errMessages = ResourceBundle.getBundle("com.ibm.gsk.ikeyman.basic.KMErrorMessages", getLocale());
			}
			return errMessages.getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
	}

	public static Locale getLocale() {
		return Locale.getDefault();
	}

	public static String getHostName() {
		try {
			return InetAddress.getLocalHost().getCanonicalHostName();
		} catch (Exception e) {
			return "localhost";
		}
	}

	/**
	 * The country code of the locale, as listed in ISO_3166_ORDERED_COUNTRY_CODES.
	 */
	public static String getCountryName() {
		return getLocale().getCountry();
	}

	/**
	 * Key sizes are not limited to export strength.
	 */
	public static boolean isUSVersion() {
		return true;
	}

	/**
	 * The Microsoft certificate store exists on Windows alone.
	 */
	public static boolean isMSKeyStoreOS() {
		return System.getProperty("os.name").startsWith("Windows");
	}

	/**
	 * The directory last chosen for any type, else the current directory; it ends with the
	 * separator.
	 */
	public static String getWorkingDirName() {
		if (currentWorkingDirName == null) {
			currentWorkingDirName = System.getProperty("user.dir") + File.separator;
		}
		return currentWorkingDirName;
	}

	/**
	 * The directory last chosen for the type, else the type's setting, else getWorkingDirName().
	 */
	public static String getWorkingDirName(int keyDbType) {
		String dirName = (String) workingDirNames.get(Integer.valueOf(keyDbType));
		if (dirName == null) {
			dirName = getInitSetting(keyDbType == 1 ? "DEFAULT_KEYDB_LOCATION_CMS" : "DEFAULT_FILE_LOCATION");
			dirName = (dirName == null) ? getWorkingDirName() : dirName + File.separator;
		}
		return dirName;
	}

	public static void setCurrentWorkingDirName(String dirName, int keyDbType) {
		currentWorkingDirName = dirName;
		workingDirNames.put(Integer.valueOf(keyDbType), dirName);
	}
}
