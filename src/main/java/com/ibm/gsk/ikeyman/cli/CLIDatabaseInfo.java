/*
 * Collects the settings of one key database for a command-line action: file name, passwords,
 * extension, database type, stash and expiry options, and the values for a new or converted
 * database. The action constructor fills fields from CLIDefaults according to the default type
 * code. Setters then apply what the user gave. init() reconciles the name's extension with the
 * type and prefixes a configured directory to relative names. Callers therefore construct the
 * object, call the setters (especially setName and setDbType), run init(), and only then read the
 * resolved values through the getters.
 */
package com.ibm.gsk.ikeyman.cli;

import com.ibm.gsk.ikeyman.basic.KMSystem;
import com.ibm.gsk.ikeyman.ikeycmd;

import java.io.File;
import java.util.Calendar;
import java.util.StringTokenizer;

public class CLIDatabaseInfo implements CLIConstants {

	public int action = 253;

	public String message = null;

	// This class holds the information for any keydatabases

	private String name = null;

	private String password = null;

	private String tokenLabel = null;

	private String newPassword = null;

	private String extension;

	private String newExtension;

	private String passwordFileLocation = null;

	/**
	 * Starts at 60 and is replaced by defaults.defaultExpire in the action constructor; the value
	 * is only stored and returned here.
	 */
	private long expire = 60;

	private boolean stashed = false;

	private String file = null;

	/**
	 * Numeric type code that decides which defaults and extension apply: 1 uses kdb, 2 kyr, 3
	 * class, 5 a cryptographic module with no extension, 6 jks, 7 jck and 8 p12. 0 means not yet
	 * known and is resolved lazily by getDbType().
	 */
	private int dbType = 1;

	private int newDbType = 1;

	private boolean stashOnCreate = false;

	/**
	 * Stays true while the type came only from defaults. init() then prints a type warning, and a
	 * differing file extension may replace the type without a conflict warning.
	 */
	private boolean useDefaultDbType = true;

	private CLIDefaults defaults = new CLIDefaults();

    private int slotID;
    
    private boolean expiryShow = false;
    
    /**
     * Number of days added to today by getCalculatedExpiry(). The no-argument constructor sets it
     * to -1; the action constructor leaves it at 0.
     */
    private int expiryTime;
    
    private boolean pfx = false;
  
    private String newLabel = null;

//	Constructors

	public CLIDatabaseInfo() {
		// Unlike the action constructor, this one reads no defaults, so the type stays 1 (kdb) and
		// name and password stay null.
		extension = new String("kdb");
		newExtension = new String("kdb");
		slotID = -1;
		expiryTime = -1;
	}

	public CLIDatabaseInfo(int action) {

		this.action = action;
		message = null;

		dbType = 1;
		newDbType = 1;

		// check defaults for default file type
		useDefaultDbType = true;
		if (defaults.defaultDbType != null) {
			// A non-numeric defaultDbType makes Integer.valueOf throw NumberFormatException, and
			// the constructor fails.
			dbType = Integer.valueOf(defaults.defaultDbType).intValue();
			newDbType = dbType;
		}

		// Each type branch prefers a configured name, password and extension over the built-in
		// extension. Types 6 and 7 have no configured password, so the password stays null for
		// them.
		if (dbType == 1) {
			if (defaults.CMSname != null)
				name = defaults.CMSname;
			if (defaults.defaultCMSPw != null)
				password = defaults.defaultCMSPw;
			extension = new String("kdb");
			if (defaults.CMSext != null)
				extension = defaults.CMSext;
		}

		else if (dbType == 2) {
			if (defaults.WEBDBname != null)
				name = defaults.WEBDBname;
			if (defaults.defaultWEBDBPw != null)
				password = defaults.defaultWEBDBPw;
			extension = new String("kyr");
			if (defaults.WEBDBext != null)
				extension = defaults.WEBDBext;

		}

		else if (dbType == 3) {
			if (defaults.SSLname != null)
				name = defaults.SSLname;
			if (defaults.defaultSSLPw != null)
				password = defaults.defaultSSLPw;
			extension = new String("class");
			if (defaults.SSLext != null)
				extension = defaults.SSLext;

		}

		else if (dbType == 8) {
			if (defaults.PKCS12FileName != null)
				name = defaults.PKCS12FileName;
			if (defaults.defaultPKCS12Pw != null)
				password = defaults.defaultPKCS12Pw;
			extension = new String("p12");
			if (defaults.PKCS12ext != null)
				extension = defaults.PKCS12ext;

			// For create_new
			pfx = false;
			newLabel = null;
		}
		else if (dbType == 7) {
			if (defaults.JCEKSname != null)
				name = defaults.JCEKSname;
			extension = new String("jck");
			if (defaults.JCEKSext != null)
				extension = defaults.JCEKSext;
		}
		else if (dbType == 6) {
			if (defaults.JKSname != null)
				name = defaults.JKSname;
			extension = new String("jks");
			if (defaults.JKSext != null)
				extension = defaults.JKSext;
		}
		
		// check defaults for the new database type
		if (newDbType == 1) {
			if (defaults.defaultCMSPw != null)
				newPassword = defaults.defaultCMSPw;
			newExtension = new String("kdb");
			if (defaults.CMSext != null)
				newExtension = defaults.CMSext;
		}

		else if (newDbType == 2) {
			if (defaults.defaultWEBDBPw != null)
				newPassword = defaults.defaultWEBDBPw;
			newExtension = new String("kyr");
			if (defaults.WEBDBext != null)
				newExtension = defaults.WEBDBext;
		}

		else if (newDbType == 3) {
			if (defaults.defaultSSLPw != null)
				newPassword = defaults.defaultSSLPw;
			newExtension = new String("class");
			if (defaults.SSLext != null)
				newExtension = defaults.SSLext;
		}

		else if (newDbType == 8) {
			if (defaults.defaultPKCS12Pw != null)
				newPassword = defaults.defaultPKCS12Pw;
			newExtension = new String("p12");
			if (defaults.PKCS12ext != null)
				newExtension = defaults.PKCS12ext;
		}

		else if (newDbType == 6) {
			newExtension = new String("jks");
			if (defaults.JKSext != null)
				newExtension = defaults.JKSext;
		}

		else if (newDbType == 7) {
			newExtension = new String("jck");
			if (defaults.JCEKSext != null)
				newExtension = defaults.JCEKSext;
		}
		
		stashOnCreate = false;
		// Stash-on-create is enabled only by the literal text true, in any letter case; any other
		// or missing value leaves it off.
		if (defaults.stashingState != null
				&& defaults.stashingState.equalsIgnoreCase("true"))
			stashOnCreate = true;

		stashed = false;
		expire = 60;
		if (defaults.defaultExpire != null)
			expire = Long.valueOf(defaults.defaultExpire).longValue();
	}

	//Methods

	public void init() {
		ikeycmd.debugMsg("CLIDatabaseInfo");
		ikeycmd.debugMsg("init-dbType: " + dbType);
		ikeycmd.debugMsg("init-name: " + name);
		ikeycmd.debugMsg("init-extension: " + extension);
		ikeycmd.debugMsg("\n");
		if (name != null) {

			// With no dot in the name, the type is trusted and only the extension field is
			// settled. The name itself is not changed.
			if (name.indexOf(".") == -1) {
				// file name does not have an extension, so we check the Db
				// type, and check it we have used a database type extension in
				// defaults
				if (dbType == 1) {
					// The nested test reduces to this: extension becomes defaults.CMSext when
					// configured, otherwise kdb. The other types below follow the same pattern
					// with their own defaults.
					if (extension.equalsIgnoreCase("kdb")
							|| defaults.CMSext != null) {
						if (defaults.CMSext != null)
							if (!extension.equalsIgnoreCase(defaults.CMSext))
								extension = defaults.CMSext;
					} else {
						extension = "kdb";
					}

				}

				if (dbType == 3) {
					if (extension.equalsIgnoreCase("class")
							|| defaults.SSLext != null) {
						if (defaults.SSLext != null)
							if (!extension.equalsIgnoreCase(defaults.SSLext))
								extension = defaults.SSLext;
					} else {
						extension = "class";
					}

				}

				if (dbType == 2) {
					if (extension.equalsIgnoreCase("kyr")
							|| defaults.WEBDBext != null) {
						if (defaults.WEBDBext != null)
							if (!extension.equalsIgnoreCase(defaults.WEBDBext))
								extension = defaults.WEBDBext;
					} else {
						extension = "kyr";
					}
				}

				if (dbType == 8) {
					if (extension.equalsIgnoreCase("p12")
							|| defaults.PKCS12ext != null) {
						if (defaults.PKCS12ext != null)
							if (!extension
									.equalsIgnoreCase(defaults.PKCS12ext))
								extension = defaults.PKCS12ext;
					} else {
						extension = "p12";
					}
				}
				if (dbType == 6) {
					if (extension.equalsIgnoreCase("jks")
							|| defaults.JKSext != null) {
						if (defaults.JKSext != null)
							if (!extension
									.equalsIgnoreCase(defaults.JKSext))
								extension = defaults.JKSext;
					} else {
						extension = "jks";
					}
				}
				if (dbType == 7) {
					if (extension.equalsIgnoreCase("jck")
							|| defaults.JCEKSext != null) {
						if (defaults.JCEKSext != null)
							if (!extension
									.equalsIgnoreCase(defaults.JCEKSext))
								extension = defaults.JCEKSext;
					} else {
						extension = "jck";
					}
				}
				if ( dbType == 5 ) {
					extension = "";
				}
				
		        // This name marks a system certificate store rather than a file. Clearing the flag
		        // suppresses the type warning, and the path prefixing below skips it for type 1.
		        if ( name.equalsIgnoreCase("MSCertificateStore") ) {
		            useDefaultDbType = false;
		        } 

			} else {

				// The last dot-separated token is taken as the extension, so "web.backup.p12"
				// yields p12 and sets type 8. An unrecognised extension leaves both dbType and
				// useDefaultDbType unchanged.
				StringTokenizer tokenizer = new StringTokenizer(name, ".");
				String fileExt = "";
				while (tokenizer.hasMoreTokens()) {
					fileExt = tokenizer.nextToken();
				}

				// check file extension
				if (fileExt.equalsIgnoreCase("kdb")) {
					// A conflict warning appears only when the user set a type explicitly and it
					// differs from the extension; the extension's type then wins. For example,
					// setDbType(6) with name "a.kdb" warns and results in type 1.
					if (!(dbType == 1 || useDefaultDbType == true)) {
						System
								.out
								.println(KMSystem
										.getNLSErrString("GSKKM_CLI_WARN_TYPE_CONFLICT"));
					}
					dbType = 1;
					useDefaultDbType = false;

				}

				else if (fileExt.equalsIgnoreCase("class")) {
					// set to class file
					if (!(dbType == 3 || useDefaultDbType == true)) {
						System
								.out
								.println(KMSystem
										.getNLSErrString("GSKKM_CLI_WARN_TYPE_CONFLICT"));
					}
					dbType = 3;
					useDefaultDbType = false;

				}

				else if (fileExt.equalsIgnoreCase("p12")) {
					// set to p12 file
					if (!(dbType == 8 || useDefaultDbType == true)) {
						System
								.out
								.println(KMSystem
										.getNLSErrString("GSKKM_CLI_WARN_TYPE_CONFLICT"));
					}
					dbType = 8;
					useDefaultDbType = false;

				}
				else if (fileExt.equalsIgnoreCase("jks")) {
					// set to JKS file
					if (!(dbType == 6 || useDefaultDbType == true)) {
						System
								.out
								.println(KMSystem
										.getNLSErrString("GSKKM_CLI_WARN_TYPE_CONFLICT"));
					}
					dbType = 6;
					useDefaultDbType = false;

				}
				else if (fileExt.equalsIgnoreCase("jck")) {
					// set to JCEKS file
					if (!(dbType == 7 || useDefaultDbType == true)) {
						System
								.out
								.println(KMSystem
										.getNLSErrString("GSKKM_CLI_WARN_TYPE_CONFLICT"));
					}
					dbType = 7;
					useDefaultDbType = false;

				}
		        
			}// End file name has extension

		} // End Name not Null 
		else
		if ( dbType == 5 ) {
			// With no name, type 5 falls back to the configured cryptographic module name. Without
			// one, help message 212 is shown.
			ikeycmd.debugMsg(":::  "+defaults.CryptographicModuleName);
			if ( defaults.CryptographicModuleName != null) {
				name = defaults.CryptographicModuleName;
			} else {
				ikeycmd.displayHelp(null, 212);
			}
		}
		else {
			ikeycmd.displayHelp(null, 238);
		}
		
		if (useDefaultDbType == true) {
			System.out.println(KMSystem.getNLSErrString("GSKKM_CLI_WARN_TYPE"));
		}

		// if full file not on input we want to add file path from defaults
		if (!(System.getProperty("os.name").startsWith("Windows") && name
				.indexOf(':') == 1)
				&& !(!System.getProperty("os.name").startsWith("Windows") && name
						.indexOf('/') == 0)) {

			if (dbType == 1) {
		        if ( !name.equalsIgnoreCase("MSCertificateStore") ) {
		            if (defaults.CMSFileLocation!= null) 
		                name = defaults.CMSFileLocation + File.separator + name;
		            else if (defaults.FileLocation!= null) 
		                name = defaults.FileLocation + File.separator + name;
		        }
		        
			} else if (dbType == 2) {
				// Type 2 files get a directory only for action 7. Any other action shows help
				// message 233 for that type, and the name is left unchanged.
				if (this.action == 7) {
					if (defaults.WEBDBFileLocation != null)
						name = defaults.WEBDBFileLocation + File.separator + name;
					else if (defaults.FileLocation!= null) 
						name = defaults.FileLocation + File.separator + name;
					
				} else 
			        ikeycmd.displayHelp(dbType + "", 233);
			    
			} else if (dbType == 3) {
				if (defaults.SSLFileLocation!= null) 
				    name = defaults.SSLFileLocation + File.separator + name;
		        else if (defaults.FileLocation!= null) 
		            name = defaults.FileLocation + File.separator + name;
			} 
			else if (dbType == 6) {
				// JKS and JCEKS files share the SSL file location, not a location of their own.
				if (defaults.SSLFileLocation!= null) 
				    name = defaults.SSLFileLocation + File.separator + name;
		        else if (defaults.FileLocation!= null) 
		            name = defaults.FileLocation + File.separator + name;
				
			}
			else if (dbType == 7) {
				if (defaults.SSLFileLocation!= null) 
				    name = defaults.SSLFileLocation + File.separator + name;
		        else if (defaults.FileLocation!= null) 
		            name = defaults.FileLocation + File.separator + name;
			}
			else if(dbType == 8) {
		        if (defaults.PKCS12FileLocation!= null) 
		            name = defaults.PKCS12FileLocation + File.separator + name;
		        else if (defaults.FileLocation!= null) 
		            name = defaults.FileLocation + File.separator + name;
			}
		}

	} //end init

	/*
	 * Set accessors
	 * #################################################################
	 */
	public void setName(String name) {
		this.name = name;
	}

	public void setTokenLabel(String tokenLabel) {
		this.tokenLabel  = tokenLabel;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setExtension(String extension) {
		this.extension = extension;
	}

	public void setPasswordFileLocation(String passwordFileLocation) {
		this.passwordFileLocation = passwordFileLocation;
	}

	public void setExpire(long expire) {
		this.expire = expire;
	}

	public void setFileName(String file) {
		this.file = file;
	}

	public String getFileName() {
		return file;
	}

	/**
	 * Only sets the stashed flag, which the action constructor resets to false. stashOnCreate is a
	 * separate flag handled by setStash/getStash.
	 */
	public void stashPw() {
		stashed = true;
	}

	public void setNewPassword(String newPassword) {
		this.newPassword = newPassword;
	}

	public void setNewExtension(String newExtension) {
		this.newExtension = newExtension;
	}

	public String getNewExtension() {
		return newExtension;
	}
	// ###################################################################
	/*
	 * Get Accessors
	 */
	public String getName() {
		return name;
	}

	public String getTokenLabel() {
		return tokenLabel;
	}

	public String getPassword() {
		return password;
	}

	public String getExtension() {
		return extension;
	}

	public String getNewPassword() {
		return newPassword;
	}

	public String getPasswordFileLocation() {
		return passwordFileLocation;
	}

	public long getExpire() {
		return expire;
	}
	
	public void setDbType(int type) {
		// Any explicit type, including 0, marks the type as user-chosen. init() then treats a
		// differing extension as a conflict and skips the default-type warning.
		useDefaultDbType = false;
		dbType = type;
	}

	public void setDbType(String type) {
		useDefaultDbType = false;;
		// Unknown type names leave the type at 0, resolved later from the file name
		if (type.equalsIgnoreCase("JKS")|| type.equalsIgnoreCase("jks"))
			this.setDbType(6);
		else if (type.equalsIgnoreCase("JCEKS")|| type.equalsIgnoreCase("jck"))
			this.setDbType(7);
		else if (type.equalsIgnoreCase("PKCS12")|| type.equalsIgnoreCase("p12"))
			this.setDbType(8);
		else
			this.setDbType(0);
	}

	public int getDbType() {
		if (dbType==0) {
			// The looked-up type is stored back into dbType, so the lookup by name runs at most
			// once unless it returns 0 again. It uses the name as it stands, so calling this after
			// init() uses the path-prefixed name.
			dbType = CLIKeyStoreManager.getKeyDatabaseTypeByName(name);
			ikeycmd.debugMsg("CLIDatabaseInfo.getDbType()::"+dbType+"\n");
		}
		return dbType;
	}

	public void setNewDbType(int type) {
		newDbType = type;
	}

	public int getNewDbType() {
		return newDbType;
	}

	public void setStash(boolean stash) {
		stashOnCreate = stash;
	}

	public boolean getStash() {
		return stashOnCreate;
	}
	
	public void setSlotID(int slotID) {
		this.slotID = slotID;
	}
	public int getSlotID() {
		return this.slotID;
	}
	
	public void setExpiryShow(boolean show) {
		this.expiryShow = show;
	}
	
	public boolean getExpiryShow() {
		return this.expiryShow;
	}
	
	public void setExpiryTime(int expiry) {
		this.expiryTime = expiry;
	}
	
	public int getExpiryTime() {
		return this.expiryTime;
	}
	
	public Calendar getCalculatedExpiry() {
		Calendar calendar = Calendar.getInstance();
		// Adds expiryTime days to the current date and time. A value of 365 gives the same moment
		// one year ahead, and the no-argument constructor's default of -1 gives yesterday.
		calendar.add(Calendar.DATE,expiryTime);
		
		return calendar;
	}
	
	// Methods for create_new
	public void setPfx(boolean pfx) {
		// Like newLabel, this is reset by the action constructor only for type 8 and otherwise
		// keeps its field default until set here.
		this.pfx = pfx;
	}
	
	public boolean getPfx() {
		return pfx;
	}
	
	public void setNewLabel(String newLabel) {
		this.newLabel = newLabel;
	}
	
	public String getNewLabel() {
		return newLabel;
	}
}
