/*
 * Gathers the command-line tool's default settings (file locations, key database names and
 * extensions, default passwords, certificate options) into public String fields. Each field is
 * first read from a JVM system property and falls back to KMSystem.getInitSetting under the same
 * key only when the property is absent, so a system property always takes precedence over the init
 * setting. After the fallback, four extension values lose one leading dot. The static
 * subjectAltNameSupport flag is read only from init settings and is rewritten by every
 * construction, so all instances share the flag set by the most recent one.
 */
package com.ibm.gsk.ikeyman.cli;

import com.ibm.gsk.ikeyman.basic.KMSystem;

/**
 * Plain holder of defaults: all the work happens in the constructor, and callers read or overwrite
 * the public fields directly afterwards, so any change a caller makes persists only in that
 * instance.
 */
public class CLIDefaults {
//global defaults
	public  String FileLocation;
	public  String CMSFileLocation;
	public  String SSLFileLocation;
	public  String WEBDBFileLocation;
	public  String JKSFileLocation;
	public  String JCEKSFileLocation;
	public String CryptographicModuleName;
	/**
	 * Kept as the raw string that was read, not parsed to a boolean, so callers must interpret the
	 * text themselves; the same holds for the SSLight flag below.
	 */
	public String isCMSKeyDbPasswordNeeded;
	public String isSSLightKeyringPasswordNeeded;
	// pkcs12/sslight functions
	// Pre-set value:
	public  String PKCS12FileLocation;
	public  String PKCS12FileName;
	public  String PKCS12ExportVersion;
	public  String PKCS12EncodeType;
	public  String SSLExtractFileLocation;
	public  String SSLExtractFileName;
	public  String SSLPackageName;

	/**
	 * CMSext, JKSext, JCEKSext and PKCS12ext end up without a leading dot. SSLext, WEBDBext,
	 * Base64ext, DERext and PEMext are stored exactly as read, so a dot, if present, remains.
	 */
	public  String CMSext;
	public  String SSLext;
	public  String WEBDBext;
	public  String JKSext;
	public  String JCEKSext;
	public  String CMSname;
	public  String SSLname;
	public  String WEBDBname;
	public  String JKSname;
	public  String JCEKSname;
	public  String PKCS12ext;
	public  String Base64ext;
	public  String DERext;
	public  String PEMext;
	public  String CertReqName;
	public  String CertArmName;
	public  String CertDerName;
	public  String CertPemName;

	/**
	 * Default passwords are held as plain Strings, taken from the same property-then-init-setting
	 * chain as every other field, and stay null when neither source supplies one.
	 */
	public  String defaultCMSPw;
	public  String defaultWEBDBPw;
	public  String defaultSSLPw;
	public  String defaultPKCS12Pw;
	public  String defaultJKSPw;
	public  String defaultJCEKSPw;
	public  String stashingState;
	public  String defaultDbType;
	public  String defaultExpire;
	public  String certExpire;
	public  String certFormat;
	public  String certTrust;
	public  String certEncryption;
	public  String certDefault;
	public  String certKeySize;
	public  String certListOption;
	public  String requestKeySize;
	/**
	 * Static and therefore shared by every instance; it is false until the first construction, and
	 * each later construction overwrites it for the whole process.
	 */
	public static boolean subjectAltNameSupport = false;

	/**
	 * Works in two passes: the first loads every field from System.getProperty, and the second
	 * fills only the fields still null from the init settings. The second pass has to follow the
	 * first because its null tests are what detect an unset property. A property defined as an
	 * empty string is not null, so it suppresses the fallback and the field stays empty.
	 */
	public CLIDefaults() {
		// get Global defaults setting
		this.FileLocation = System.getProperty("DEFAULT_FILE_LOCATION");
		this.CMSFileLocation = System.getProperty("DEFAULT_KEYDB_LOCATION_CMS");
		this.SSLFileLocation = System.getProperty("DEFAULT_KEYDB_LOCATION_SSLIGHT");
		this.WEBDBFileLocation = System.getProperty("DEFAULT_KEYDB_LOCATION_WEBDB");
		this.JKSFileLocation = System.getProperty("DEFAULT_JKS_FILE_LOCATION");
		this.JCEKSFileLocation = System.getProperty("DEFAULT_JCEKS_FILE_LOCATION");
		this.CryptographicModuleName = System.getProperty("DEFAULT_CRYPTOGRAPHIC_MODULE");
		this.isCMSKeyDbPasswordNeeded = System.getProperty("DEFAULT_CMS_PASSWORD_REQUIRED");
		this.isSSLightKeyringPasswordNeeded = System.getProperty("DEFAULT_SSLIGHT_PASSWORD_REQUIRED");


  // Pre-set value:
		this.PKCS12FileLocation = System.getProperty("DEFAULT_PKCS12_FILE_LOCATION");
		this.PKCS12FileName = System.getProperty("DEFAULT_PKCS12_FILE_NAME");
		this.PKCS12ExportVersion = System.getProperty("DEFAULT_PKCS12_EXPORT_VERSION");
		this.PKCS12EncodeType = System.getProperty("DEFAULT_PKCS12_ENCODE_TYPE");
		this.SSLExtractFileLocation = System.getProperty("DEFAULT_SSLIGHT_EXTRACT_FILE_LOCATION");
		this.SSLExtractFileName = System.getProperty("DEFAULT_SSLIGHT_EXTRACT_FILE_NAME");
		this.SSLPackageName = System.getProperty("DEFAULT_SSLIGHT_PACKAGE_NAME");

		this.CMSext = System.getProperty("DEFAULT_KEYDB_NAME_EXT_CMS");
		this.SSLext = System.getProperty("DEFAULT_KEYDB_NAME_EXT_SSLIGHT");
		this.WEBDBext = System.getProperty("DEFAULT_KEYDB_NAME_EXT_WEBDB");
		this.JKSext = System.getProperty("DEFAULT_JKS_FILE_NAME_EXT");
		this.JCEKSext = System.getProperty("DEFAULT_JCEKS_FILE_NAME_EXT");
		this.CMSname = System.getProperty("DEFAULT_KEYDB_NAME_CMS");
		this.SSLname = System.getProperty("DEFAULT_KEYDB_NAME_SSLIGHT");
		this.WEBDBname = System.getProperty("DEFAULT_KEYDB_NAME_WEBDB");
		this.JKSname = System.getProperty("DEFAULT_JKS_FILE_NAME");
		this.JCEKSname = System.getProperty("DEFAULT_JCEKS_FILE_NAME");
		this.PKCS12ext = System.getProperty("DEFAULT_PKCS12_FILE_NAME_EXT");
		this.Base64ext = System.getProperty("DEFAULT_BASE64_FILE_NAME_EXT");
		this.DERext = System.getProperty("DEFAULT_DER_FILE_NAME_EXT");
		this.PEMext = System.getProperty("DEFAULT_PEM_FILE_NAME_EXT");
		this.CertReqName = System.getProperty("DEFAULT_CERT_REQ_NAME");
		this.CertArmName = System.getProperty("DEFAULT_CERTIFICATE_NAME_ARM");
		this.CertDerName = System.getProperty("DEFAULT_CERTIFICATE_NAME_DER");
		this.CertPemName = System.getProperty("DEFAULT_CERTIFICATE_NAME_PEM");
		this.stashingState = System.getProperty("DEFAULT_PASSWORD_STASHING_STATE");
		this.defaultDbType = System.getProperty("DEFAULT_KEYDB_TYPE");
		this.defaultExpire = System.getProperty("DEFAULT_KEYDB_PASSWORD_EXPIRE");
		this.defaultCMSPw = System.getProperty("DEFAULT_CMS_PASSWORD");
		this.defaultWEBDBPw = System.getProperty("DEFAULT_WEBDB_PASSWORD");
		this.defaultSSLPw = System.getProperty("DEFAULT_SSLIGHT_PASSWORD");
		this.defaultPKCS12Pw = System.getProperty("DEFAULT_PKCS12_PASSWORD");
		this.defaultJKSPw = System.getProperty("DEFAULT_JKS_PASSWORD");
		this.defaultJCEKSPw = System.getProperty("DEFAULT_JCEKS_PASSWORD");
		this.certExpire = System.getProperty("DEFAULT_CERTIFICATE_EXPIRE");
		this.certFormat = System.getProperty("DEFAULT_CERTIFICATE_FORMAT");
		this.certTrust = System.getProperty("DEFAULT_CERTIFICATE_TRUST");
		this.certEncryption = System.getProperty("DEFAULT_CERTIFICATE_ENCRYPTION");
		this.certDefault = System.getProperty("DEFAULT_CERTIFICATE_DEFAULT");
		this.certKeySize = System.getProperty("DEFAULT_CERTIFICATE_KEYSIZE");
		this.certListOption = System.getProperty("DEFAULT_CERTIFICATE_LIST_OPTION");
		this.requestKeySize = System.getProperty("DEFAULT_CERTIFICATE_REQUEST_KEY_SIZE");

		// Fallback pass: each field is looked up in the init settings only if its system property
		// was missing. For example, with no DEFAULT_FILE_LOCATION property, FileLocation takes
		// whatever getInitSetting returns for that key, which may itself be null.
		if (this.FileLocation == null) {
			this.FileLocation = KMSystem.getInitSetting("DEFAULT_FILE_LOCATION");
		}
		if (this.CMSFileLocation == null) {
			this.CMSFileLocation = KMSystem.getInitSetting("DEFAULT_KEYDB_LOCATION_CMS");
		}
		if (this.SSLFileLocation == null) {
			this.SSLFileLocation = KMSystem.getInitSetting("DEFAULT_KEYDB_LOCATION_SSLIGHT");
		}
		if (this.WEBDBFileLocation == null) {
			this.WEBDBFileLocation = KMSystem.getInitSetting("DEFAULT_KEYDB_LOCATION_WEBDB");
		}
		if (this.JKSFileLocation == null) {
			this.JKSFileLocation = KMSystem.getInitSetting("DEFAULT_JKS_FILE_LOCATION");
		}
		if (this.JCEKSFileLocation == null) {
			this.JCEKSFileLocation = KMSystem.getInitSetting("DEFAULT_JCEKS_FILE_LOCATION");
		}
		if (this.CryptographicModuleName == null) {
			this.CryptographicModuleName = KMSystem.getInitSetting("DEFAULT_CRYPTOGRAPHIC_MODULE");
		}
		if (this.isCMSKeyDbPasswordNeeded == null) {
			this.isCMSKeyDbPasswordNeeded = KMSystem.getInitSetting("DEFAULT_CMS_PASSWORD_REQUIRED");
		}
		if (this.isSSLightKeyringPasswordNeeded == null) {
			this.isSSLightKeyringPasswordNeeded = KMSystem.getInitSetting("DEFAULT_SSLIGHT_PASSWORD_REQUIRED");
		}
		if (this.PKCS12FileLocation == null) {
			this.PKCS12FileLocation =
					KMSystem.getInitSetting("DEFAULT_PKCS12_FILE_LOCATION");
		}
		if (this.PKCS12FileName == null) {
			this.PKCS12FileName = KMSystem.getInitSetting("DEFAULT_PKCS12_FILE_NAME");
		}
		if (this.PKCS12ExportVersion == null) {
			this.PKCS12ExportVersion = KMSystem.getInitSetting("DEFAULT_PKCS12_EXPORT_VERSION");
		}
		if (this.PKCS12EncodeType == null) {
			this.PKCS12EncodeType = KMSystem.getInitSetting("DEFAULT_PKCS12_ENCODE_TYPE");
		}
		if (this.SSLExtractFileLocation == null) {
			this.SSLExtractFileLocation = KMSystem.getInitSetting("DEFAULT_SSLIGHT_EXTRACT_FILE_LOCATION");
		}
		if (this.SSLExtractFileName == null) {
			this.SSLExtractFileName = KMSystem.getInitSetting("DEFAULT_SSLIGHT_EXTRACT_FILE_NAME");
		}
		if (this.SSLPackageName == null) {
			this.SSLPackageName = KMSystem.getInitSetting("DEFAULT_SSLIGHT_PACKAGE_NAME");
		}
		if (this.CMSext == null) {
			this.CMSext = KMSystem.getInitSetting("DEFAULT_KEYDB_NAME_EXT_CMS");
		}
		// The null guard keeps startsWith from throwing when neither source gave a value. Only one
		// dot is removed: ".ext" becomes "ext", while "..ext" becomes ".ext". The strip runs after
		// the fallback, so it applies to values from either source.
		if (this.CMSext != null && this.CMSext.startsWith(".")) {
			this.CMSext =this.CMSext.substring(1);
		}
		// No dot stripping follows for this extension or for WEBDBext, so these keep whatever form
		// the source supplied.
		if (this.SSLext == null) {
			this.SSLext = KMSystem.getInitSetting("DEFAULT_KEYDB_NAME_EXT_SSLIGHT");
		}
		if (this.WEBDBext == null) {
			this.WEBDBext = KMSystem.getInitSetting("DEFAULT_KEYDB_NAME_EXT_WEBDB");
		}
		if (this.JKSext == null) {
			this.JKSext = KMSystem.getInitSetting("DEFAULT_JKS_FILE_NAME_EXT");
		}
		// Same single-dot strip as for CMSext, placed after the fallback so an init-setting value
		// is normalised as well.
		if (this.JKSext != null && this.JKSext.startsWith(".")) {
			this.JKSext = this.JKSext.substring(1);
		}
		if (this.JCEKSext == null) {
			this.JCEKSext = KMSystem.getInitSetting("DEFAULT_JCEKS_FILE_NAME_EXT");
		}
		if (this.JCEKSext != null && this.JCEKSext.startsWith(".")) {
			this.JCEKSext = this.JCEKSext.substring(1);
		}
		if (this.CMSname == null) {
			this.CMSname = KMSystem.getInitSetting("DEFAULT_KEYDB_NAME_CMS");
		}
		if (this.SSLname == null) {
			this.SSLname = KMSystem.getInitSetting("DEFAULT_KEYDB_NAME_SSLIGHT");
		}
		if (this.WEBDBname == null) {
			this.WEBDBname = KMSystem.getInitSetting("DEFAULT_KEYDB_NAME_WEBDB");
		}
		if (this.JKSname == null) {
			this.JKSname = KMSystem.getInitSetting("DEFAULT_JKS_FILE_NAME");
		}
		if (this.JCEKSname == null) {
			this.JCEKSname = KMSystem.getInitSetting("DEFAULT_JCEKS_FILE_NAME");
		}
		if (this.PKCS12ext == null) {
			this.PKCS12ext = KMSystem.getInitSetting("DEFAULT_PKCS12_FILE_NAME_EXT");
		}
		// Same one-dot normalisation; a value that is just "." becomes the empty string rather
		// than null.
		if (this.PKCS12ext != null && this.PKCS12ext.startsWith(".")) {
			this.PKCS12ext = this.PKCS12ext.substring(1);
		}
		if (this.Base64ext == null) {
			this.Base64ext = KMSystem.getInitSetting("DEFAULT_BASE64_FILE_NAME_EXT");
		}
		if (this.DERext == null) {
			this.DERext = KMSystem.getInitSetting("DEFAULT_DER_FILE_NAME_EXT");
		}
		if (this.PEMext == null) {
			this.PEMext = KMSystem.getInitSetting("DEFAULT_PEM_FILE_NAME_EXT");
		}
		if (this.CertReqName == null) {
			this.CertReqName = KMSystem.getInitSetting("DEFAULT_CERT_REQ_NAME");
		}
		if (this.CertArmName == null) {
			this.CertArmName = KMSystem.getInitSetting("DEFAULT_CERTIFICATE_NAME_ARM");
		}
		if (this.CertDerName == null) {
			this.CertDerName = KMSystem.getInitSetting("DEFAULT_CERTIFICATE_NAME_DER");
		}
		if (this.CertPemName == null) {
			this.CertPemName = KMSystem.getInitSetting("DEFAULT_CERTIFICATE_NAME_PEM");
		}
		// From here to the end of the fallback pass, the remaining fields follow the same rule: a
		// property wins if it is present; otherwise the init setting is used, and no further
		// normalisation is applied.
		if (this.stashingState == null) {
			this.stashingState = KMSystem.getInitSetting("DEFAULT_PASSWORD_STASHING_STATE");
		}
		if (this.defaultDbType == null) {
			this.defaultDbType = KMSystem.getInitSetting("DEFAULT_KEYDB_TYPE");
		}
		if (this.defaultExpire == null) {
			this.defaultExpire = KMSystem.getInitSetting("DEFAULT_KEYDB_PASSWORD_EXPIRE");
		}
		if (this.defaultCMSPw == null) {
			this.defaultCMSPw = KMSystem.getInitSetting("DEFAULT_CMS_PASSWORD");
		}
		if (this.defaultWEBDBPw == null) {
			this.defaultWEBDBPw = KMSystem.getInitSetting("DEFAULT_WEBDB_PASSWORD");
		}
		if (this.defaultSSLPw == null) {
			this.defaultSSLPw = KMSystem.getInitSetting("DEFAULT_SSLIGHT_PASSWORD");
		}
		if (this.defaultPKCS12Pw == null) {
			this.defaultPKCS12Pw = KMSystem.getInitSetting("DEFAULT_PKCS12_PASSWORD");
		}
		if (this.defaultJKSPw == null) {
			this.defaultJKSPw = KMSystem.getInitSetting("DEFAULT_JKS_PASSWORD");
		}
		if (this.defaultJCEKSPw == null) {
			this.defaultJCEKSPw = KMSystem.getInitSetting("DEFAULT_JCEKS_PASSWORD");
		}
		if (this.certExpire == null) {
			this.certExpire = KMSystem.getInitSetting("DEFAULT_CERTIFICATE_EXPIRE");
		}
		if (this.certFormat == null) {
			this.certFormat = KMSystem.getInitSetting("DEFAULT_CERTIFICATE_FORMAT");
		}
		if (this.certTrust == null) {
			this.certTrust = KMSystem.getInitSetting("DEFAULT_CERTIFICATE_TRUST");
		}
		if (this.certEncryption == null) {
			this.certEncryption = KMSystem.getInitSetting("DEFAULT_CERTIFICATE_ENCRYPTION");
		}
		if (this.certDefault == null) {
			this.certDefault = KMSystem.getInitSetting("DEFAULT_CERTIFICATE_DEFAULT");
		}
		if (this.certKeySize == null) {
			this.certKeySize = KMSystem.getInitSetting("DEFAULT_CERTIFICATE_KEYSIZE");
		}
		if (this.certListOption == null) {
			this.certListOption = KMSystem.getInitSetting("DEFAULT_CERTIFICATE_LIST_OPTION");
		}
		if (this.requestKeySize == null) {
			this.requestKeySize = KMSystem.getInitSetting("DEFAULT_CERTIFICATE_REQUEST_KEY_SIZE");
		}
		
		// the "ALTERNATE" spelling is accepted as a fallback
		String subjectAltNameSupportVal = KMSystem.getInitSetting("DEFAULT_SUBJECT_ALTERNATIVE_NAME_SUPPORT");
		// Unlike every other setting, this one never consults a system property; only the two
		// init-setting spellings are checked, in the order shown.
		if (subjectAltNameSupportVal == null)
		{
			subjectAltNameSupportVal = KMSystem.getInitSetting("DEFAULT_SUBJECT_ALTERNATE_NAME_SUPPORT");
			// If neither spelling is present, the literal "false" is substituted, so the
			// comparison below never sees null.
			if (subjectAltNameSupportVal == null)
				subjectAltNameSupportVal = "false";
		}
		// Case-insensitive match on "true" only: "TRUE" or "True" turn support on, while "yes",
		// "1" or an empty string all leave it off. The assignment goes to the static field, so
		// constructing a new instance can change the flag seen through every existing one.
		if (subjectAltNameSupportVal.equalsIgnoreCase("true"))
			subjectAltNameSupport = true;
		else
			subjectAltNameSupport = false;
		
	}
}
