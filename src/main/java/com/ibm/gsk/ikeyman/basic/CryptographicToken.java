/*
 * Drives a native cryptographic module through JNI. Static state, filled by init or refresh, holds
 * the module name, the token labels the module reports and whether any of those tokens needs a
 * password; each CryptographicToken instance stands for one of those labels. An instance must be
 * opened before its other operations, with a password exactly when its token requires one, and
 * opening loads the token's key labels into personal, request and signer lists that later
 * operations update locally after each successful native call. Most native methods return an int
 * where zero means success, and other codes become KMException through
 * CMSKeyDatabaseException.getErrKey and buildNewKMException. Imports from key databases or key
 * stores re-encrypt each source private key for the module before passing certificate or request
 * bytes to native code, and certificate files for renewal are read and, if PEM-armored,
 * base64-decoded locally.
 */
package com.ibm.gsk.ikeyman.basic;

import com.ibm.security.pkcs8.PrivateKeyInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

/**
 * Static fields describe the module as a whole and are shared by every instance; instance fields
 * hold one token's label, its password while open, and its three key-label lists. Static queries
 * and the constructor throw GSKKM_ERR_CRYPTOGRAPHIC_TOKEN_NOT_INITIALIZED until an init call has
 * completed with a zero return code.
 */
public class CryptographicToken  {

	//
	// static members
	//
	
	private static boolean  isInitialized       = false;
	/**
	 * Module path passed as the first argument of the native calls; null when no module is
	 * configured or the configured setting was empty.
	 */
	private static String   moduleName	        = null;
	/**
	 * Token labels reported by the module; emptied before each native label query, and
	 * addTokenLabel is the static method that appends to it. It stays null until an init passes
	 * its module and JNI checks or addTokenLabel is first called.
	 */
	private static Vector   tokenLabelList      = null;
	/**
	 * Set by init when at least one listed token reports that it needs a password; the scan stops
	 * at the first such token.
	 */
	private static boolean  isAnyPasswordRequired = false;
    
	// Native methods
	public native int c_BuildKeyLabelList(String path, String label, String pw);
	/**
	 * Static so init and refresh can call it before any instance exists; a zero return is taken as
	 * success, and any other code is turned into an error key by
	 * CMSKeyDatabaseException.getErrKey.
	 */
	public static native int c_GetCryptoTokenLabelList(String path);
	/**
	 * Asked per token label: init stops at the first label for which it returns true, and the
	 * constructor stores the answer for its own label.
	 */
	public static native boolean c_IsPasswordRequired(String path, String label);
	public native int c_ChangeKeyDbPwd(String path, String label, String oldPwd, String newPwd);
	public native int c_ReceivePersonalCertificate(
			String   cryptoModulePath,
			String   cryptoTokenLabel,
			String   cryptoTokenPwd,			
			String   keyDbFilePath,
			String   keyDbFilePwd,
			String   inputCertFileName, boolean isBase64Armored);
	/**
	 * Returns a boolean rather than a status code, so isPersonalCertificateRenewal hands its
	 * result straight to the caller with no error mapping.
	 */
	public native boolean c_IsPersonalCertificateRenewal(
			String   moduleName,
		    String   tokenLabel,
		    String   tokenPwd,
		    int      inputCertLen,
		    byte[]   inputCertBuffer);
    public native int c_RenewPersonalCertificate(
    		String   moduleName,
    		String   tokenLabel,
    		String   tokenPwd,
    		int      certDataLen,
    		byte[]   certData);
	public native int c_DeleteKeyItemByLabel(String cryptoModulePath, String cryptoTokenLabel, String cryptoTokenPwd, String keyLabel, boolean isRequest);
	/**
	 * The only native method here that returns an object; getKeyItemByLabel treats a null result
	 * as a lookup failure.
	 */
	public native KeyItem c_GetKeyItemByLabel(String cryptoModulePath, String cryptoTokenLabel, String cryptoTokenPwd, String keyLabel, boolean isRequest);
	public native int c_ImportCertificate(String cryptoModulePath, String cryptoTokenLabel, String cryptoTokenPwd,
			String keyDbFilePath, String keyDbFilePwd,
			String keyLabel, int certLen, byte[] certBuf,
			int pkeyLen, byte[] pkeyBuf);
	public native int c_ImportPersonalCertificateRequest(String cryptoModulePath, String cryptoTokenLabel, String cryptoTokenPwd,
			String keyLabel, int requestItemLength, byte[] requestItemBuf,
			int pkeyLen, byte[] pkeyBuf);
	public native int c_RecreatePersonalCertificateRequest(String cryptoModulePath, String cryptoTokenLabel, String cryptoTokenPwd,
			String keyLabel, int signatureAlg, String outputCertReqFileName);
	/**
	 * keyType arrives here already reduced by one by createSelfSignedCertificate.
	 */
	public native int c_CreateSelfSignedCertificate(String cryptoModulePath, String cryptoTokenLabel, String cryptokenPwd,
			int keyType , String cryptoTokenKeyLabel, int keySize,
			DNItem subjectDNItem, int numValidDays, int signatureAlg);
	public native int c_ExtractCertificate(String cryptoModulePath, String cryptoTokenLabel, String cryptoTokenPwd,
			String keyLabel, String outputCertFileName, boolean isBase64Armored);
	public native int c_CreatePersonalCertificateRequest(String cryptoModulePath, String cryptoTokenLabel, String cryptoTokenPwd,
			String keyLabel, int keySize, DNItem subjectDNItem, int signatureAlg, String certReqFileName);
	public native int c_ExtractPersonalCertificateRequest(String moduleName, String tokenLabel, String tokenPwd, String keyLabel, String certReqFileName);
	public native int c_AddSignerCertificate(String cryptoModulePath, String cryptoTokenLabel, 
			String cryptoTokenKeyLabel, String cryptoTokenKeyLabelPwd, String signerCertFileName, boolean isBase64Armored);


	//
	// private members
	//

	private String         label                     = null;
	/**
	 * Queried from the module once, in the constructor; open and changePassword both check it.
	 */
	private boolean        isPasswordRequired        = false;
	/**
	 * Password of the open token, passed to the native calls; null while closed, when the token
	 * needs none, or after a failed open.
	 */
	private String         password                  = null;
	/**
	 * Set only after the key-label lists were built without error; most public operations throw
	 * GSKKM_ERR_CRYPTOGRAPHIC_TOKEN_NOT_OPEN while it is false.
	 */
	private boolean        isOpen                    = false;
	/**
	 * Key labels of the open token split by kind, using the split deleteKeyItemByLabel applies:
	 * personal items have a certificate and a private key, signer items a certificate only,
	 * request items no certificate. buildKeyLabelList replaces all three, and later successful
	 * operations append to or remove from them.
	 */
	private Vector         personalKeyLabelList      = null;
	private Vector         requestKeyLabelList       = null;
	private Vector         signerKeyLabelList        = null;

	//
	// Static methods
	//
	
	public static void init() throws KMException {

		// Clearing the static state first means a failed or skipped initialization leaves the
		// class uninitialized instead of holding results from an earlier module.
		isInitialized       = false;
	    moduleName	        = null;
	    tokenLabelList      = null;
	    isAnyPasswordRequired = false;

     	// isInitialized was just set to false, so this block runs on every call and the setting is
     	// re-read each time.
     	if (!isInitialized) {
     		// An empty setting counts as no module: moduleName stays null, nothing else is set,
     		// and later static queries and constructors throw the not-initialized error.
     		moduleName = KMSystem.getInitSetting("DEFAULT_CRYPTOGRAPHIC_MODULE");
     		if ((moduleName != null) && (moduleName.length() == 0))
     			moduleName = null;
     		
     		// With no module or with JNI turned off the method returns normally, but isInitialized
     		// stays false.
     		if (moduleName != null && KMSystem.isJNIEnabled()) {
     			// The list is empty before the native query, so a successful query that reports no
     			// tokens leaves exists() returning false.
     			tokenLabelList = new Vector();
         
     			//	do the actual token initialization JNI
     			int rc = c_GetCryptoTokenLabelList(moduleName);

     			// Only a zero return marks the class initialized; an empty label list with a zero
     			// return still counts as success, and isAnyPasswordRequired then stays false.
     			if (rc == 0) {

     				//	go through the token labels and set isAnyPasswordRequired if
     				//	any tokens require passwords. 

     				for (int i=0; i<tokenLabelList.size(); ++i) {
     					// One native password query per label until the first true answer; with
     					// labels A and B where only B needs a password, both are queried and the
     					// flag ends true.
     					if (c_IsPasswordRequired(moduleName, (String)tokenLabelList.elementAt(i))) {
     						isAnyPasswordRequired = true;
     						break;
     					}
     				}     		

     				// we're good.
     				isInitialized = true;
     			} else {
     				// The numeric code becomes an error key that is stored as the exception's
     				// error code name, while the message is the generic initialization-failed
     				// text.
     				String errKey = CMSKeyDatabaseException.getErrKey(rc);
     				KMException exception = new KMException(KMSystem.getNLSErrString("GSKKM_ERR_CRYPTOGRAPHIC_TOKEN_INITIALIZATION_FAILED"), errKey);;
     				
     				// if the error was that the library would not load, format the message so that the user can see
     				// which library was not loaded.
     				if (errKey.equals("GSKKM_ERR_CRYPTOGRAPHIC_TOKEN_LIBRARY_NOT_LOADED")) {
     					// Substitutes the module name into the library-not-loaded text so the
     					// message names the module that could not be loaded.
     					String formattedMessage = MessageFormat.format(KMSystem.getNLSErrString(errKey), new Object[] { moduleName });
     					exception.setNLSErrString(formattedMessage);
     					IkeymanLogger.error("CryptographicToken","init() Line 234","The cryptographic token library was not loaded. "+formattedMessage);    					
     				}
     				
     				IkeymanLogger.error("CryptographicToken","init() Line 237","The cryptographic token initialisation failed., CryptographicToken.moduleName="+moduleName);     				
     				// isInitialized is still false here, so later static calls report
     				// not-initialized instead of using the partly filled label list.
     				throw exception;
     			}
     		}
     	}		//if (!isInitialized) 
     }

     //	Refresh the token info by calling the C layer to go look for changes. It is expected
     //	that only the token label list can change.
     public static void refresh() throws KMException {
    
    	 // Re-reads only the label list: it does not check isInitialized, does not recompute
    	 // isAnyPasswordRequired, and keeps moduleName as the last init set it.
    	 tokenLabelList = new Vector();
    	 int rc = c_GetCryptoTokenLabelList(moduleName);

    	 // A nonzero code throws the generic initialization-failed message; unlike init, a
    	 // library-not-loaded code is not reformatted with the module name, and isInitialized
    	 // keeps its earlier value.
    	 if (rc == 0) {
    		 // we're good.
    	 } else {
    		 String errKey = CMSKeyDatabaseException.getErrKey(rc);
    		 KMException exception = new KMException(KMSystem.getNLSErrString("GSKKM_ERR_CRYPTOGRAPHIC_TOKEN_INITIALIZATION_FAILED"), errKey);
     		IkeymanLogger.error("CryptographicToken","refresh() Line 256","The cryptographic token initialisation failed during refresh., CryptographicToken.moduleName="+moduleName);

    		 throw exception;
    	 }
     }
     
     //	Initializes the token support with the given cryptographic module.
     public static void init(String newModuleName) throws KMException {
 		// Same reset as init(), so a failure here leaves the class uninitialized even if an
 		// earlier module had initialized.
 		isInitialized       = false;
 	    moduleName	        = null;
 	    tokenLabelList      = null;
 	    isAnyPasswordRequired = false;

      	if (!isInitialized) {
      		// Unlike init(), an empty string is not mapped to null, so it reaches the native call
      		// as the module path.
      		moduleName = newModuleName;
      				
      		if ((moduleName != null) && KMSystem.isJNIEnabled()) {
      		    
      		    KMUtil.debugMsg("CryptographicToken::init(String) 00010, moduleName="+moduleName);
 
 			    tokenLabelList = new Vector();
          
      			//	do the actual token initialization JNI
      			int rc = c_GetCryptoTokenLabelList(moduleName);
 
      			// Success handling matches init(): the password scan stops at the first token that
      			// needs one before isInitialized is set.
      			if (rc == 0) {
 
      				//	go through the token labels and set isAnyPasswordRequired if
      				//	any tokens require passwords. 
 
      				for (int i=0; i<tokenLabelList.size(); ++i) {
      					if (c_IsPasswordRequired(moduleName, (String)tokenLabelList.elementAt(i))) {
      						isAnyPasswordRequired = true;
      						break;
      					}
      				}     		
 
      				// we're good.
      				isInitialized = true;
      			} else {
      				String errKey = CMSKeyDatabaseException.getErrKey(rc);
      				KMException exception = new KMException(KMSystem.getNLSErrString("GSKKM_ERR_CRYPTOGRAPHIC_TOKEN_INITIALIZATION_FAILED"), errKey);;
      				IkeymanLogger.error("CryptographicToken","init(String) line 303","The cryptographic token initialisation failed. CryptographicToken.moduleName="+moduleName);
      				
      				// if the error was that the library would not load, format the message so that the user can see
      				// which library was not loaded.
      				if (errKey.equals("GSKKM_ERR_CRYPTOGRAPHIC_TOKEN_LIBRARY_NOT_LOADED")) {
      					// As in init(), the library-not-loaded message is rewritten to name the
      					// module; the generic failure is logged before this check, the specific
      					// one after.
      					String formattedMessage = MessageFormat.format(KMSystem.getNLSErrString(errKey), new Object[] { moduleName });
      					exception.setNLSErrString(formattedMessage);
      					IkeymanLogger.error("CryptographicToken","init(String) line 312","The cryptographic token library was not loaded during initialisation. "+formattedMessage);    					
      				}
     				
      				throw exception;
      			}
      		}
      	}		//if (!isInitialized) 
      }

	//
	// Static methods
	//

   public static String getCryptographicModuleName(){
      // Not gated on isInitialized, so it returns null when no module was configured and the
      // configured name even when initialization failed.
      KMUtil.debugMsg("CryptographicToken::getCryptographicModuleName(), moduleName="+moduleName);
      return moduleName;
   }

	/**
	 * Null labels are ignored and the list is created on first use; duplicates are not filtered,
	 * so a label added twice appears twice.
	 */
	public static void addTokenLabel(String label) {
		if (label != null) {
			if (tokenLabelList == null)
				tokenLabelList = new Vector();
			
			tokenLabelList.addElement(label);
		}
	}

	/**
	 * True when at least one token label is known; throws rather than returning false when the
	 * class is not initialized.
	 */
	public static boolean exists() throws KMException {

		if (!isInitialized) {
			String errName = "GSKKM_ERR_CRYPTOGRAPHIC_TOKEN_NOT_INITIALIZED";
			throw new KMException(KMSystem.getNLSErrString(errName), errName);
		}

		if ((tokenLabelList != null) && (tokenLabelList.size() > 0)) 
			return true;
		else
			return false;
	}
	
	/**
	 * Linear, case-sensitive equals search of the shared label list; when the list is empty the
	 * result is false without tokenLabel being examined.
	 */
	public static boolean tokenLabelExists(String tokenLabel) throws KMException {

		if (!isInitialized) {
			String errName = "GSKKM_ERR_CRYPTOGRAPHIC_TOKEN_NOT_INITIALIZED";
			throw new KMException(KMSystem.getNLSErrString(errName), errName);
		}

		boolean result = false;
		
		if (CryptographicToken.exists()) {
			for (int i = 0; i < tokenLabelList.size(); i++) {
				String label = (String)tokenLabelList.elementAt(i);

				if (tokenLabel.equals(label)) {
					result = true;
					break;
				}
			}
		}
		
		return result;
	}

	/**
	 * Returns the shared Vector itself, so changes the caller makes are seen by every token and by
	 * tokenLabelExists.
	 */
	public static Vector getTokenLabelList() throws KMException {

		if (!isInitialized) {
			String errName = "GSKKM_ERR_CRYPTOGRAPHIC_TOKEN_NOT_INITIALIZED";
			throw new KMException(KMSystem.getNLSErrString(errName), errName);
		}
		
		return tokenLabelList;
	}
	
	/**
	 * The value computed by the last successful init; refresh leaves it unchanged.
	 */
	public static boolean isAnyPasswordRequired() throws KMException {

	     if ( !isInitialized ) {
		   String errName = "GSKKM_ERR_CRYPTOGRAPHIC_TOKEN_NOT_INITIALIZED";
		   throw new KMException(KMSystem.getNLSErrString(errName), errName);
	     }

	     return isAnyPasswordRequired;
      }     

	//
	// public methods
	//

	public CryptographicToken(String tokenLabel) throws KMException {

	     // Construction needs a successful init because the label check and the password query
	     // both read the static state.
	     if ( !isInitialized ) {
		   String errName = "GSKKM_ERR_CRYPTOGRAPHIC_TOKEN_NOT_INITIALIZED";
		   throw new KMException(KMSystem.getNLSErrString(errName), errName);
	     }

		// make sure token label exists in the token label list.
		label = tokenLabel;
		// The label is stored before this check so buildNewKMException can put it into the
		// label-not-exist message; for an unknown label "X" the error text is formatted with "X".
		if (!tokenLabelExists(tokenLabel)) {
			String errName = "GSKKM_ERR_CRYPTOGRAPHIC_TOKEN_LABEL_NOT_EXIST";
			throw buildNewKMException(errName, errName);
		}
		
		// populate members.

                isPasswordRequired = c_IsPasswordRequired(moduleName, label);
                // A new instance starts closed with no lists; open must be called before any key
                // operation.
                password = null;
                isOpen = false;
                personalKeyLabelList = null;
                requestKeyLabelList = null;
                signerKeyLabelList = null;
	}


	public boolean isPasswordRequired() {
		return isPasswordRequired;
	}
	
	public boolean isOpen() {
	    KMUtil.debugMsg("CryptographicToken::isOpen(), isOpen="+isOpen);
		return isOpen;
	}
	
	/**
	 * For tokens that need no password; on a token that needs one this throws the
	 * password-required error.
	 */
	public void open() throws KMException {
		open(null);
	}
	
	/**
	 * The checks run in this order: already open, then a missing password for a token that needs
	 * one, then a password given to a token that needs none.
	 */
	public void open(String password) throws KMException {
		if (isOpen()) {
			String errName = "GSKKM_ERR_CRYPTOGRAPHIC_TOKEN_ALREADY_OPEN";
			throw new KMException(KMSystem.getNLSErrString(errName), errName);
		}
		if (isPasswordRequired() && password == null) {
			String errName = "GSKKM_ERR_CRYPTOGRAPHIC_TOKEN_PASSWORD_REQUIRED";
			throw new KMException(KMSystem.getNLSErrString(errName), errName);
		}
		if (!isPasswordRequired() && password != null) {
			String errName = "GSKKM_ERR_CRYPTOGRAPHIC_TOKEN_PASSWORD_NOT_REQUIRED";
			throw new KMException(KMSystem.getNLSErrString(errName), errName);
		}
		
		// Stored before the lists are built because buildKeyLabelList passes the field, not this
		// argument, to native code.
		this.password = password;
		try {
			buildKeyLabelList();
		} catch (KMException exception) {
			// On failure the password is cleared and isOpen stays false; the list fields keep the
			// empty Vectors buildKeyLabelList created, and the native error key is kept as the
			// error code name under an open-failed message.
			this.password = null;
			throw buildNewKMException("GSKKM_ERR_CRYPTOGRAPHIC_TOKEN_OPEN_FAILED", exception.getErrCodeName());
		}
		isOpen = true;
	}
		
	/**
	 * Replaces all three lists with empty Vectors before the native call; the public
	 * addPersonalKeyLabel, addRequestKeyLabel and addSignerKeyLabel append to these fields, so
	 * labels gathered after this point start from nothing. open and both
	 * receivePersonalCertificate overloads call it.
	 */
	private void buildKeyLabelList() throws KMException {
		
		personalKeyLabelList      = new Vector();
		requestKeyLabelList       = new Vector();
		signerKeyLabelList        = new Vector();

		//	call the C layer which will go collect the lists,
		//	categorise them and add them one by one to the appropriate lists
    	
		int rc = c_BuildKeyLabelList(moduleName, label, password);

		// The mapped key serves as both message key and error code name; open and
		// receivePersonalCertificate catch this and rewrap it under their own message.
		if (rc != 0) {
			String errKey = CMSKeyDatabaseException.getErrKey(rc);
			IkeymanLogger.error("CryptographicToken","buildKeyLabelList() Line 566","There was an error building the key label list. CryptographicToken.moduleName="+moduleName+" label="+label);
			throw new KMException(KMSystem.getNLSErrString(errKey), errKey);
		}
	}
	
	/**
	 * Closing drops the password and the cached lists; a second close throws not-open.
	 */
	public void close() throws KMException {
		if (!isOpen()) {
			String errName = "GSKKM_ERR_CRYPTOGRAPHIC_TOKEN_NOT_OPEN";
			throw new KMException(KMSystem.getNLSErrString(errName), errName);
		}

		password = null;
		personalKeyLabelList = null;
		requestKeyLabelList = null;
		signerKeyLabelList = null;
		isOpen = false;
		
	}

	/**
	 * Needs an open token that requires a password; the stored current password is sent as the old
	 * one.
	 */
	public void changePassword(String newPassword) throws KMException {
		if (!isOpen()) {
			String errName = "GSKKM_ERR_CRYPTOGRAPHIC_TOKEN_NOT_OPEN";
			throw new KMException(KMSystem.getNLSErrString(errName), errName);
		}
		if (!isPasswordRequired()) {
			String errName = "GSKKM_ERR_CRYPTOGRAPHIC_TOKEN_PASSWORD_NOT_REQUIRED";
			throw new KMException(KMSystem.getNLSErrString(errName), errName);
		}

		// call the C layer to change the password.

		int rc = c_ChangeKeyDbPwd(moduleName, label, password, newPassword);
		// The stored password is replaced only on success, so a failed change leaves the token
		// usable with the old password.
		if (rc == 0) {
			password = newPassword;
		} else {
			String errName = "GSKKM_ERR_CMN_PWDCHG";
			String errCodeName = CMSKeyDatabaseException.getErrKey(rc);
			throw buildNewKMException(errName, errCodeName);
		}
	}

	public String getLabel() {
		return label;
	}
	
	/**
	 * Returns the live list, so caller changes alter what resolveLabelConflict later gathers.
	 */
	public Vector getPersonalKeyLabelList() throws KMException {
		if (!isOpen()) {
			String errName = "GSKKM_ERR_CRYPTOGRAPHIC_TOKEN_NOT_OPEN";
			throw new KMException(KMSystem.getNLSErrString(errName), errName);
		}

		return personalKeyLabelList;
	}
	
	/**
	 * Returns the live list; getKeyItemByLabel and deleteKeyItemByLabel use it to decide whether a
	 * label names a request.
	 */
	public Vector getRequestKeyLabelList() throws KMException {
		if (!isOpen()) {
			String errName = "GSKKM_ERR_CRYPTOGRAPHIC_TOKEN_NOT_OPEN";
			throw new KMException(KMSystem.getNLSErrString(errName), errName);
		}

		return requestKeyLabelList;
	}

	/**
	 * Returns the live list; resolveLabelConflict merges it with the personal list when checking
	 * for clashes.
	 */
	public Vector getSignerKeyLabelList() throws KMException {
		if (!isOpen()) {
			String errName = "GSKKM_ERR_CRYPTOGRAPHIC_TOKEN_NOT_OPEN";
			throw new KMException(KMSystem.getNLSErrString(errName), errName);
		}

		return signerKeyLabelList;
	}

	/**
	 * Receives with no secondary database; the cast selects the KeyDatabase overload.
	 */
	public void receivePersonalCertificate(String inputCertFileName, boolean			isBase64Armored) throws KMException {
	
		receivePersonalCertificate((KeyDatabase)null, inputCertFileName, isBase64Armored);
	}

	/**
	 * An optional key database must be type 1, the type the KeyStoreManager overload's log message
	 * calls CMS; its file name and password are passed along, or null for both when it is absent.
	 */
	public void receivePersonalCertificate(KeyDatabase          keyDatabase,
			                           String   inputCertFileName,
			                           boolean			isBase64Armored) throws KMException {

	    KMUtil.debugMsg("CryptographicToken::receivePersonalCertificate(3 args) 0000");   
	    
        	if (!isOpen()) {
    		    String errName = "GSKKM_ERR_CRYPTOGRAPHIC_TOKEN_NOT_OPEN";
    		    KMUtil.debugMsg("CryptographicToken::receivePersonalCertificate(3 args) 9999-1");   
    		    throw new KMException(KMSystem.getNLSErrString(errName), errName);
    	}
        	if (keyDatabase != null) {
    		if (keyDatabase.getType() != 1) {
    			String errName = "GSKKM_ERR_CMN_KEYDB_INVALID_TYPE";
    			KMUtil.debugMsg("CryptographicToken::receivePersonalCertificate(3 args) 9999-2");   
    			throw new KMException(KMSystem.getNLSErrString(errName), errName);		    		    	
    		}
    	}

    	String keyDbFileName = null;
    	String keyDbPwd      = null;
    	if (keyDatabase != null) {
    		keyDbFileName = keyDatabase.getKeyDbFileName();
    		keyDbPwd = keyDatabase.getKeyDbPwd();
	    }

    	// The native call reads the certificate file itself; the file name and armoring flag are
    	// passed through unchanged.
    	int rc = c_ReceivePersonalCertificate(moduleName,
        									 label,
        									 password,
        									 keyDbFileName,
        									 keyDbPwd,
        									 inputCertFileName,
        									 isBase64Armored);
    	// After success all three lists are rebuilt from the token, so the received certificate
    	// shows up in whichever list the rebuild reports; a failure of that rebuild surfaces as a
    	// receive error.
    	if (rc == 0) {
    		//	the integration with the key data base has no need to refresh the
    		//	key label lists, but to be consistent with the others lets go with it
    		try {
    			buildKeyLabelList();
    		} catch (KMException exception) {
    			throw buildNewKMException("GSKKM_ERR_CMN_CERT_RECV", exception.getErrCodeName());
    		}
    	} else {
    	    // A missing issuer gets its own message asking for the root CA to be added first;
    	    // every other nonzero code uses the general receive error.
    	    if(rc==CMSKeyDatabaseException.RC_ISSUER_NOT_FOUND){
               KMUtil.debugMsg("CryptographicToken::receivePersonalCertificate(3 args) 9999-3"); 
               String errName = CMSKeyDatabaseException.getErrKey( rc);
	        throw buildNewKMException("GSKKM_ERR_ADD_ROOTCA_FIRST_RECEIVE", errName);
    	    }else{
    		  KMUtil.debugMsg("CryptographicToken::receivePersonalCertificate(3 args) 9999-4"); 
    		  String errName = CMSKeyDatabaseException.getErrKey(rc);
    		  throw buildNewKMException("GSKKM_ERR_CMN_CERT_RECV", errName);
    	    }
	}
   	  KMUtil.debugMsg("CryptographicToken::receivePersonalCertificate(3 args) 9999");   

   }

    /**
     * Same flow as the KeyDatabase overload, with a KeyStoreManager as the secondary store; it
     * logs the inputs on failure and has no separate issuer-not-found message.
     */
    public void receivePersonalCertificate(KeyStoreManager secondaryKeyStoreManager,
                                  String   inputCertFileName,
                                  boolean   isBase64Armored) throws KMException {

        if (!isOpen()) {
            String errName = "GSKKM_ERR_CRYPTOGRAPHIC_TOKEN_NOT_OPEN";
            IkeymanLogger.error("CryptographicToken","receivePersonalCertificate(KeyStoreManager,String,boolean) Line 773","There was an error while receiving a personal certificate because the cryptographic token was not open.  inputCertFileName: "+inputCertFileName);
            throw new KMException(KMSystem.getNLSErrString(errName), errName);
        }
		    if (secondaryKeyStoreManager != null) {
    			if (secondaryKeyStoreManager.getType() != 1) {
			    	String errName = "GSKKM_ERR_CMN_KEYDB_INVALID_TYPE";
			        IkeymanLogger.error("CryptographicToken","receivePersonalCertificate(KeyStoreManager,String,boolean) Line 784","There was an error while receiving a personal certificate because the secondary key database type was not CMS; it was "+secondaryKeyStoreManager.getType());
			    	throw new KMException(KMSystem.getNLSErrString(errName), errName);
    			}
		    }

        String secondaryKeyDbFileName = null;
        String secondaryKeyDbPwd = null;

        if (secondaryKeyStoreManager != null) {
            secondaryKeyDbFileName = secondaryKeyStoreManager.getKeyDbFileName();
            secondaryKeyDbPwd = secondaryKeyStoreManager.getKeyDbPwd();
        }

        int rc = c_ReceivePersonalCertificate(moduleName,
                                                 label,
                                                 password,
                                                 secondaryKeyDbFileName,
                                                 secondaryKeyDbPwd,
                                                 inputCertFileName,
                                                 isBase64Armored);
        if (rc == 0) {
            //	the integration with the key data base has no need to refresh the
            //	key label lists, but to be consistent with the others lets go with it
            try {
                buildKeyLabelList();
            } catch (KMException exception) {
                throw buildNewKMException("GSKKM_ERR_CMN_CERT_RECV", exception.getErrCodeName());
            }
        } else {
            IkeymanLogger.error("CryptographicToken","receivePersonalCertificate(KeyStoreManager,String,boolean) Line 809","Receiving a personal certificate into the secondary key database was not successful.  These are the variables used:  CryptographicToken.moduleName="+moduleName+" label="+label+" secondaryKeyDbFileName="+secondaryKeyDbFileName+" inputCertFileName="+inputCertFileName+" isBase64Armored="+isBase64Armored);
	    String errName = CMSKeyDatabaseException.getErrKey(rc);
	    throw buildNewKMException("GSKKM_ERR_CMN_CERT_RECV", errName);

	}

    }

   /**
    * Reads the certificate file here, base64-decoding it when armored, then passes the bytes and
    * their length to the module and returns its boolean answer; the lists are not touched.
    */
   public boolean isPersonalCertificateRenewal(String inputCertFileName,
    		boolean                isBase64Armored) throws KMException {
	   
	   KMUtil.debugMsg("CryptographicToken::isPersonalCertificateRenewal() 0000"
			   +", inputCertFileName="+inputCertFileName
			   +", isBase64Armored="+isBase64Armored);  

	   	if (!isOpen()) {
		    String errName = "GSKKM_ERR_CRYPTOGRAPHIC_TOKEN_NOT_OPEN";
		    KMUtil.debugMsg("CryptographicToken::isPersonalCertificateRenewal() 9999-1");   
		    IkeymanLogger.error("CryptographicToken","isPersonalCertificateRenewal(String,boolean) Line 860","The cryptographic token was not open., inputCertFileName="+inputCertFileName+", isBase64Armored="+isBase64Armored);
		    throw new KMException(KMSystem.getNLSErrString(errName), errName);
		}

	   	// getCertBERData throws for a missing, unreadable or empty file, so the buffer here is
	   	// non-null and non-empty.
	   	byte[] certBERData = getCertBERData(inputCertFileName, isBase64Armored);
	   	boolean retval = c_IsPersonalCertificateRenewal (
    													moduleName,
    													label,
    													password,
    													certBERData.length,
    													certBERData);
	   		   	    		
	   KMUtil.debugMsg("CryptographicToken::isPersonalCertificateRenewal() 9999, retval="+retval); 
	   return retval;
   }
   
   /**
    * Armored input goes through the local base64 decoder and raw input is read as is; a null or
    * empty result, from a short read or a zero-length file, becomes GSKKM_ERR_CMN_INVALID_INPUT.
    */
   private byte[] getCertBERData(String 	inputCertFileName,
			         boolean		isBase64Armored
  ) throws KMException {
	   
	byte[] certBERData = null;

	// An SSLightKeyDatabaseException from either read path is reported as invalid base64 data.
	try {
		if (isBase64Armored) {	 
			certBERData = cryptoBase64DearmorFileToBuf(inputCertFileName);
		} else {
			certBERData = cryptoFileToBuf(inputCertFileName);
		}	    
	} catch (SSLightKeyDatabaseException exception) {
		String errorName = "GSKKM_ERR_BASE64_INVALID_DATA";
		throw new KMException(KMSystem.getNLSErrString(errorName), errorName);
	}

	if (certBERData == null || certBERData.length <= 0) {
		String errorName = "GSKKM_ERR_CMN_INVALID_INPUT";
		IkeymanLogger.error("CryptographicToken","getCertBERData(String,boolean) Line 913","Certificate data was invalid., inputCertFileName="+inputCertFileName+", isBase64Armored="+isBase64Armored);
		throw new KMException(KMSystem.getNLSErrString(errorName), errorName);
	}

	return certBERData;
   }
   
    /**
     * Unlike receive, a successful renewal neither rebuilds nor changes the key-label lists.
     */
    public void renewPersonalCertificate(String  inputCertFileName,
	   				boolean 							isBase64Armored) throws KMException {
		
		if (!isOpen()) {
			IkeymanLogger.error("CryptographicToken","renewPersonalCertificate(String,boolean) Line 930","The cryptographic token was not open., inputCertFileName="+inputCertFileName+", isBase64Armored="+isBase64Armored);
			String errName = "GSKKM_ERR_CRYPTOGRAPHIC_TOKEN_NOT_OPEN";
			throw new KMException(KMSystem.getNLSErrString(errName), errName);
		}
		
		byte[] certBERData = getCertBERData(inputCertFileName, isBase64Armored);
		
		int rc = c_RenewPersonalCertificate(moduleName,
						label,
						password,
						certBERData.length,
						certBERData);
		
		if (rc != 0) {
			String errName = "GSKKM_ERR_CMN_RENEW_CERT";
			String errCodeName = CMSKeyDatabaseException.getErrKey(rc);
			throw buildNewKMException(errName, errCodeName);
		}
    	}
   
	/**
	 * The item is fetched before deleting because its certificate and private key decide which
	 * local list loses the label; an unknown label fails in getKeyItemByLabel before anything is
	 * deleted.
	 */
	public void deleteKeyItemByLabel(String keyLabel) throws KMException {
	    
    	if (!isOpen()) {
    		String errName = "GSKKM_ERR_CRYPTOGRAPHIC_TOKEN_NOT_OPEN";
    		IkeymanLogger.error("CryptographicToken","deleteKeyItemByLabel(String) Line 962","Can't delete a certificate or personal certificate request because the cryptographic token is not open.");
    		throw new KMException(KMSystem.getNLSErrString(errName), errName);
    	}
		
    	KeyItem keyItem = getKeyItemByLabel(keyLabel);
		
    	// The native delete needs to know whether the label is a request, and that is decided by
    	// membership in the local request list.
    	boolean isRequest = false;
    	if (requestKeyLabelList != null) {
    		isRequest = requestKeyLabelList.contains(keyLabel);
    	}

    	int rc = c_DeleteKeyItemByLabel(moduleName, label, password, keyLabel, isRequest);
    	if (rc != 0) {
    		String errName = "GSKKM_ERR_CMN_KEYDB_KEY_DELETE";
    		String errCodeName = CMSKeyDatabaseException.getErrKey(rc);
    		throw buildNewKMException(errName, errCodeName);
    	}

    	//
    	//	if delete was successful, call the appropriate list to remove the key
    	//	label from its list
    	//

    	Vector keyLabelList;

    	// Example: an item with a certificate but no private key is removed from the signer list;
    	// if the label is in none of the lists nothing changes locally.
    	if (keyItem.hasCertificate()) {
    		if (keyItem.hasPrivateKey()) {
	    		keyLabelList = personalKeyLabelList;			//certificate and private key -> personal
	    	} else {
	    		keyLabelList = signerKeyLabelList;			//certificate (and no private key) -> signer
	    	}
   	} else {
	    	keyLabelList = requestKeyLabelList;				//no certificate -> request
	}
		
        	// Only the first equal entry is removed, so a label listed twice stays listed once.
        	deleteKeyLabel(keyLabelList, keyLabel);
    }

    /**
     * The request list is checked first because the native lookup takes a request flag; a null
     * result is reported as a get-by-label failure.
     */
    public KeyItem getKeyItemByLabel(String keyLabel) throws KMException {
	    
    	if (!isOpen()) {
    		String errName = "GSKKM_ERR_CRYPTOGRAPHIC_TOKEN_NOT_OPEN";
    		IkeymanLogger.error("CryptographicToken","getKeyItemByLabel(String) Line 1019","Can't return a certificate or personal certificate request because the cryptographic token is not open.");
    		throw new KMException(KMSystem.getNLSErrString(errName), errName);
    	}
    	
    	boolean isRequest = containsKeyLabel(requestKeyLabelList, keyLabel);
    	//Get all the information
        KeyItem keyItem = c_GetKeyItemByLabel(moduleName, label, password, keyLabel, isRequest);
        if (keyItem == null) {
        	String errName = "GSKKM_ERR_CMN_KEYDB_GET_KEY_BY_LABEL";
        	throw buildNewKMException(errName, errName);
         }
        return keyItem;
    }

    
    /**
     * The short import overloads fill in a null secondary database and, when none are given, null
     * target labels, which keep the source labels.
     */
    public void importKeyItems(KeyDatabase          sourceKeyDatabase,
    		                 String[] sourceKeyLabels)
    		                 throws KMException {
	
		importKeyItems(null, sourceKeyDatabase, sourceKeyLabels, null);
    }
		    
    /**
     * targetKeyLabels is read at the same index as sourceKeyLabels, so it needs at least as many
     * entries.
     */
    public void importKeyItems(KeyDatabase          sourceKeyDatabase,
	    		                 String[] sourceKeyLabels,
	    		                 String[] targetKeyLabels)
	    		                 throws KMException {
		
		importKeyItems(null, sourceKeyDatabase, sourceKeyLabels, targetKeyLabels);
    }

    /**
     * The declared type of sourceKeyStoreManager is what selects the KeyStoreManager overload for
     * the null arguments.
     */
    public void importKeyItems(KeyStoreManager sourceKeyStoreManager,
            String[] sourceKeyLabels)
            throws KMException {
    	importKeyItems(null, sourceKeyStoreManager, sourceKeyLabels, null);
    }


    public void importKeyItems(KeyStoreManager sourceKeyStoreManager,
                 String[] sourceKeyLabels,
                 String[] targetKeyLabels)
                 throws KMException {
    	importKeyItems(null, sourceKeyStoreManager, sourceKeyLabels, targetKeyLabels);
    }

    public void importKeyItems(KeyDatabase secondaryKeyDatabase,
			       KeyDatabase sourceKeyDatabase,
			       String[] sourceKeyLabels)
			       throws KMException {
    	importKeyItems(secondaryKeyDatabase, sourceKeyDatabase, sourceKeyLabels, null);
    }
		                    
    /**
     * Validates in this order: token open, secondary database of type 1 if given, source database
     * present and not type 0; a null or empty label array then returns without importing anything.
     */
    public void importKeyItems(KeyDatabase secondaryKeyDatabase,
			    	         KeyDatabase sourceKeyDatabase,
			    	         String[] sourceKeyLabels,
			    	         String[] targetKeyLabels) 
			                 throws KMException {

	    	if (!isOpen()) {
	    		String errName = "GSKKM_ERR_CRYPTOGRAPHIC_TOKEN_NOT_OPEN";
	    		IkeymanLogger.error("CryptographicToken","importKeyItems(KeyDatabase,KeyDatabase,String[]) Line 1081","Can't import a certificate or personal certificate request because the cryptographic token is not open.");
	    		throw new KMException(KMSystem.getNLSErrString(errName), errName);
	    	}
	    	if (secondaryKeyDatabase != null) {
	    		if (secondaryKeyDatabase.getType() != 1) {
		    		String errName = "GSKKM_ERR_CMN_KEYDB_INVALID_TYPE";
		    		IkeymanLogger.error("CryptographicToken","importKeyItems(KeyDatabase,KeyDatabase,String[]) Line 1091","The secondary key database "+secondaryKeyDatabase.getKeyDbFileName()+" was not a CMS type: "+secondaryKeyDatabase.getType());
		    		throw new KMException(KMSystem.getNLSErrString(errName), errName);		    		    	
	    		}
	    	}
	    	if (sourceKeyDatabase == null || sourceKeyDatabase.getType() == 0) {
	    		String errName = "GSKKM_ERR_CMN_KEYDB_INVALID_TYPE";
	    		IkeymanLogger.error("CryptographicToken","importKeyItems(KeyDatabase,KeyDatabase,String[]) Line 1101","The source key database "+(sourceKeyDatabase == null ? null : sourceKeyDatabase.getKeyDbFileName())+" was an unknown database type: "+(sourceKeyDatabase == null ? "" : String.valueOf(sourceKeyDatabase.getType()))+" or was null.");
	    		throw new KMException(KMSystem.getNLSErrString(errName), errName);
	    	}
	    	if (sourceKeyLabels == null || sourceKeyLabels.length == 0) {
	    		return;
	    	}
	    			
	    	String secondaryKeyDbFileName = null;
	    	String secondaryKeyDbPwd      = null;
	    	
	    	if (secondaryKeyDatabase != null) {
	    		secondaryKeyDbFileName = secondaryKeyDatabase.getKeyDbFileName();
	    		secondaryKeyDbPwd      = secondaryKeyDatabase.getKeyDbPwd();
	    	}
	    	
	    	String        sourceKeyDbFileName = sourceKeyDatabase.getKeyDbFileName();

	    	// Labels are imported one at a time; an exception ends the loop, and items imported
	    	// before it stay on the token and in the local lists.
	    	for (int i = 0; i < sourceKeyLabels.length; i++) {
	    		String        targetKeyLabel;
	    		
	    		// Example: sources {"a","b"} with targets {"x","y"} import a's certificate as "x";
	    		// with targets null it is imported as "a". Request items ignore the target and
	    		// keep their own label.
	    		if (targetKeyLabels == null)
	    			targetKeyLabel = sourceKeyLabels[i];
	    		else
	    			targetKeyLabel = targetKeyLabels[i];
	    		
	    		// The source database supplies the certificate chain or request and its own
	    		// encrypted form of the private key.
	    		KeyItem sourceKeyItem     = sourceKeyDatabase.getKeyItemByLabel(sourceKeyLabels[i]);
	
	    		//
	    		// encrypt the private key, if there is one, if we can.
	    		//
	
	    		if (sourceKeyItem.hasPrivateKey()) {
	    			
	    			// The private key is decrypted with the source database's own method and
	    			// re-encrypted for this module through encryptPrivateKey; source types other
	    			// than 1 and 2 fail here, though the earlier check rejected only type 0.
	    			PrivateKeyInfoItem privateKeyInfo = null;
	
	    			// 1 = CMS, 2 = WEBDB
	    			switch (sourceKeyDatabase.getType()) {
	    				case 1: {
	    					privateKeyInfo = ((CMSKeyDatabase)sourceKeyDatabase).decryptPrivateKey(sourceKeyItem.getEncryptedPrivateKeyInfoItem());
	    					break;
	    				}
	    				case 2: {
	    					privateKeyInfo = ((WEBDBKeyDatabase)sourceKeyDatabase).decryptPrivateKey(sourceKeyItem.getEncryptedPrivateKeyInfoItem());
	    					break;
	    				}
	    				default: {
	    		    		String errName = "GSKKM_ERR_CMN_KEYDB_INVALID_TYPE";
	    		    		IkeymanLogger.error("CryptographicToken", "importKeyItems(KeyDatabase,KeyDatabase,String[]) Line 1172","There was an error converting the private key in the source key database ("+sourceKeyDbFileName+") to a cryptographic token.  The source key database type was invalid: "+sourceKeyDatabase.getType());
	    		    		throw new KMException(KMSystem.getNLSErrString(errName), errName);
	    				}
	    			}
	    			
	    			//Now set and encrypt the new private key.
	    			sourceKeyItem.setEncryptedPrivateKeyInfoItem(encryptPrivateKey(privateKeyInfo));
	    		}
	
	    		// With a certificate the item goes through importCertificate and lands in the
	    		// personal or signer list; without one it is imported as a request.
	    		if (sourceKeyItem.hasCertificate()) {
	        		importCertificate(secondaryKeyDbFileName, secondaryKeyDbPwd, sourceKeyItem, targetKeyLabel);
	        	} else {
	        		importPersonalCertificateRequest(sourceKeyItem);
	        	}
	    	}
    }


    public void importKeyItems(KeyStoreManager secondaryKeyStoreManager,
			    	 KeyStoreManager sourceKeyStoreManager,
		    	         String[] sourceKeyLabels)
    		                 throws KMException {
    	importKeyItems(secondaryKeyStoreManager, sourceKeyStoreManager, sourceKeyLabels, null);
    }

		                    
   /**
    * Same checks and loop as the KeyDatabase version, except that the private key is taken from
    * the source KeyStore instead of being decrypted from the key item.
    */
   public void importKeyItems(KeyStoreManager secondaryKeyStoreManager,
		    	         KeyStoreManager sourceKeyStoreManager,
	    	         String[] sourceKeyLabels, 
	    	         String[] targetKeyLabels) 
	       				throws KMException {
		
	    	if (!isOpen()) {
	    		String errName = "GSKKM_ERR_CRYPTOGRAPHIC_TOKEN_NOT_OPEN";
	    		IkeymanLogger.error("CryptographicToken","importKeyItems(KeyStoreManager,KeyStoreManager,String[]) Line 1202","Can't import a certificate or personal certificate request because the cryptographic token is not open.");
	    		throw new KMException(KMSystem.getNLSErrString(errName), errName);
	    	}
	    	if (secondaryKeyStoreManager != null) {
	    		if (secondaryKeyStoreManager.getType() != 1) {
		    		String errName = "GSKKM_ERR_CMN_KEYDB_INVALID_TYPE";
		    		IkeymanLogger.error("CryptographicToken","importKeyItems(KeyStoreManager,KeyStoreManager,String[]) Line 1212","The secondary key database "+secondaryKeyStoreManager.getKeyDbFileName()+" was not a CMS type: "+secondaryKeyStoreManager.getType());
		    		throw new KMException(KMSystem.getNLSErrString(errName), errName);		    		    	
	    		}
	    	}
	    	if (sourceKeyStoreManager == null || sourceKeyStoreManager.getType() == 0) {
	    		String errName = "GSKKM_ERR_CMN_KEYDB_INVALID_TYPE";
	    		IkeymanLogger.error("CryptographicToken","importKeyItems(KeyStoreManager,KeyStoreManager,String[]) Line 1222","The source key database "+(sourceKeyStoreManager == null ? null : sourceKeyStoreManager.getKeyDbFileName())+" was an unknown database type: "+(sourceKeyStoreManager == null ? "" : String.valueOf(sourceKeyStoreManager.getType()))+" or was null.");
	    		throw new KMException(KMSystem.getNLSErrString(errName), errName);
	    	}
	    	if (sourceKeyLabels == null || sourceKeyLabels.length == 0) {
	    		return;
	    	}
	    			
	    	String secondaryKeyDbFileName = null;
	    	String secondaryKeyDbPwd      = null;
	    	
	    	if (secondaryKeyStoreManager != null) {
	    		secondaryKeyDbFileName = secondaryKeyStoreManager.getKeyDbFileName();
	    		secondaryKeyDbPwd      = secondaryKeyStoreManager.getKeyDbPwd();
	    	}
	    	
	    	String        sourceKeyDbFileName = sourceKeyStoreManager.getKeyDbFileName();

	    	for (int i = 0; i < sourceKeyLabels.length; i++) {
	    		String        targetKeyLabel;
	    		
	    		if (targetKeyLabels == null)
	    			targetKeyLabel = sourceKeyLabels[i];
	    		else
	    			targetKeyLabel = targetKeyLabels[i];
	    		
	    		KeyItem sourceKeyItem     = sourceKeyStoreManager.getKeyItemByLabel(sourceKeyLabels[i]);
	
	    		//
	    		// encrypt the private key, if there is one, if we can.
	    		//
	
	    		if (sourceKeyItem.hasPrivateKey()) {
	    			try {
		    			// The key is fetched under the source label using the key database
		    			// password as the key password, then rewrapped as a PKCS#8 PrivateKeyInfo
		    			// so its encoding can be encrypted for the module.
		    			Key privKey = sourceKeyStoreManager.getKeyStoreInstance().getKey(sourceKeyLabels[i], sourceKeyStoreManager.getKeyDbPwd().toCharArray());
			    		PrivateKeyInfo pki = new PrivateKeyInfo(privKey.getEncoded());
			    		//Now set and encrypt the new private key.
		    			sourceKeyItem.setEncryptedPrivateKeyInfoItem(encryptPrivateKey(new PrivateKeyInfoItem(pki.getEncoded())));
	    			} catch (IOException ioe) {
	    				IkeymanLogger.error("CryptographicToken","importKeyItems(KeyStoreManager,KeyStoreManager,String[]) Line 1310","There was an IOException caught while attempting to convert private key to cryptographic token: sourceKeyDbFileName="+sourceKeyDbFileName+" secondaryKeyDbFileName="+secondaryKeyDbFileName+" The key database may have an invalid name, or you don't have permsission to access it.");
	    				throw new KeyStoreManagerException(KMSystem.getNLSErrString("GSKKM_ERR_INVALID_KEYDB_NAME"));
	    			} catch (NoSuchAlgorithmException nsae) {
	    				IkeymanLogger.error("CryptographicToken","importKeyItems(KeyStoreManager,KeyStoreManager,String[]) Line 1320","There was a NoSuchAlgorithmException caught while attempting to convert private key to cryptographic token: sourceKeyDbFileName="+sourceKeyDbFileName+" secondaryKeyDbFileName="+secondaryKeyDbFileName+" The private key may not be a known type.");
	    				throw new KeyStoreManagerException(KMSystem.getNLSErrString("GSKKM_ERR_UNDEFINED_KEY_TYPE"));
	    			} catch (UnrecoverableKeyException uke){
	    				IkeymanLogger.error("CryptographicToken","importKeyItems(KeyStoreManager,KeyStoreManager,String[]) Line 1330","There was an UnrecoverableKeyException caught while attempting to convert private key to cryptographic token: sourceKeyDbFileName="+sourceKeyDbFileName+" secondaryKeyDbFileName="+secondaryKeyDbFileName+"The private key may not be a known type.");
						throw new KeyStoreManagerException(KMSystem.getNLSErrString("GSKKM_ERR_UNDEFINED_KEY_TYPE"));
	    			} catch (KeyStoreException kse){
	    				// A KeyStoreException whose message is exactly "User canceled" raises no
	    				// error, and the item is imported with the private key info
	    				// getKeyItemByLabel gave it.
	    				if(!kse.getMessage().equals("User canceled")) {
		    				IkeymanLogger.error("CryptographicToken","importKeyItems(KeyStoreManager,KeyStoreManager,String[]) Line 1341","There was an Exception caught while attempting to convert private key to cryptographic token: sourceKeyDbFileName="+sourceKeyDbFileName+" secondaryKeyDbFileName="+secondaryKeyDbFileName);
		    				throw new KeyStoreManagerException(KMSystem.getNLSErrString("GSKKM_ERR_CMN_KEYDB_KEY_INSERT")); 		    						
	    				}
	    			}
	    	    }

	    		if (sourceKeyItem.hasCertificate()) {
	        		importCertificate(secondaryKeyDbFileName, secondaryKeyDbPwd, sourceKeyItem, targetKeyLabel);
	        	} else {
	        		importPersonalCertificateRequest(sourceKeyItem);
	        	}
	    	}
        }

    //	Adds the certificate (and its private key, if any) to the token.
    //	If the target label is null, we want to keep the original label in the database
    private void importCertificate(String secondaryKeyDbFileName, String secondaryKeyDbPwd, KeyItem sourceKeyItem, String targetLabel) throws KMException {

    	// Repeats the open check because both import loops and the public importCertificate
    	// overloads reach this method.
    	if (!isOpen()) {
    		String errName = "GSKKM_ERR_CRYPTOGRAPHIC_TOKEN_NOT_OPEN";
    		IkeymanLogger.error("CryptographicToken","importCertificate(String,String,KeyItem) Line 1374","Can't import a certificate because the cryptographic token is not open.");
    		throw new KMException(KMSystem.getNLSErrString(errName), errName);
    	}
    	if (sourceKeyItem == null || !sourceKeyItem.hasCertificate()) {
    		String errName = "GSKKM_ERR_CMN_KEYDB_KEY_INSERT";
    		IkeymanLogger.error("CryptographicToken","importCertificate(String,String,KeyItem) Line 1384","Can't import a certificate because the keyitem is null or doesn't have certificates.");
    		throw new KMException(KMSystem.getNLSErrString(errName), errName);
    	}
    	
		String sourceKeyLabel = sourceKeyItem.getKeyLabel();
		String newKeyLabel; 
		
		// A null target keeps the key item's label; the public importCertificate overloads always
		// pass null.
		if(targetLabel==null){
			newKeyLabel = sourceKeyLabel;
		}else{
			newKeyLabel = targetLabel;
		}

		//
		//	a private key makes this a personal certificate, otherwise it is
		//	a signer certificate
		//

		CertificateItem certItem  = (CertificateItem)sourceKeyItem.getCertificateChain().elementAt(0);
		// Only the chain entry at index 0 is sent; later entries are not imported by this call.
		int             certLen   = certItem.getLength();
		byte[]          certBuf   = certItem.getEncoded();
		int             pkeyLen   = 0;
		byte[]          pkeyBuf   = null;
		
		// The private key is sent in the encrypted form set on the item, with length zero and a
		// null buffer when the item has none.
		BERObject  pkeyInfo     = sourceKeyItem.getEncryptedPrivateKeyInfoItem();
		if (pkeyInfo != null) {
			pkeyBuf = pkeyInfo.getEncoded();
			pkeyLen = pkeyInfo.getLength();
		}

		int rc = c_ImportCertificate(moduleName,
    		                         label,
    		                         password,
    		                         secondaryKeyDbFileName,
    		                         secondaryKeyDbPwd,
    		                         newKeyLabel,
    		                         certLen,
    		                         certBuf,
    		                         pkeyLen,
    		                         pkeyBuf);
    	if (rc != 0) {
    		String errName = "GSKKM_ERR_CMN_KEYDB_KEY_INSERT";
    		IkeymanLogger.error("CryptographicToken","importCertificate(String,String,KeyItem) Line 1418","There was an error while importing a certificate.  secondaryKeyDbFileName="+secondaryKeyDbFileName+" keyLabel="+sourceKeyLabel+" CryptographicToken.moduleName= "+moduleName+" label="+label);
    		throw buildNewKMException(errName, CMSKeyDatabaseException.getErrKey(rc));
    	}

		// The local list is chosen by whether a private key was sent: a length above zero means
		// personal, zero means signer.
		if (pkeyLen > 0)
			addPersonalKeyLabel(newKeyLabel);
		else
			addSignerKeyLabel(newKeyLabel);
    }
    
    //	Adds the certificate request (and its private key, if any) to the token
    //	under the key item's own label. Items with certificates are rejected.
    private void importPersonalCertificateRequest(KeyItem sourceKeyItem) throws KMException {
    	
    	if (!isOpen()) {
    		String errName = "GSKKM_ERR_CRYPTOGRAPHIC_TOKEN_NOT_OPEN";
    		IkeymanLogger.error("CryptographicToken","importPersonalCertificateRequest(KeyItem) Line 1444","Can't import a personal certificate request because the cryptographic token is not open.");
    		throw new KMException(KMSystem.getNLSErrString(errName), errName);
    	}
    	// A null item is skipped silently here, whereas importCertificate throws for one.
    	if (sourceKeyItem == null) {
                return;
    	}
		
		if (sourceKeyItem == null || sourceKeyItem.hasCertificate()) {
    		String errName = "GSKKM_ERR_CMN_KEYDB_KEY_INSERT";
    		IkeymanLogger.error("CryptographicToken","importPersonalCertificateRequest(KeyItem) Line 1459","Can't import a personal certificate request because the keyitem is null or has certificates.");
    		throw new KMException(KMSystem.getNLSErrString(errName), errName);
    	}

		// Request items are stored under their own label; no target label is accepted.
		String newKeyLabel = sourceKeyItem.getKeyLabel();
		

		BERObject  certReqBINObj  = sourceKeyItem.getCertificateRequestItem();
		int             certLen   = 0;
		byte[]          certBuf   = null;
		int             pkeyLen   = 0;
		byte[]          pkeyBuf   = null;

		// Without a request object nothing is sent and no error is raised, so the item is neither
		// imported nor listed.
		if (certReqBINObj != null) {
			certLen   = certReqBINObj.getLength();
			certBuf   = certReqBINObj.getEncoded();
			
			BERObject  pkeyInfo     = sourceKeyItem.getEncryptedPrivateKeyInfoItem();
			if (pkeyInfo != null) {
				pkeyBuf = pkeyInfo.getEncoded();
				pkeyLen = pkeyInfo.getLength();
			}

			int rc = c_ImportPersonalCertificateRequest(moduleName,
	    		                         label,
	    		                         password,
	    		                         newKeyLabel,
	    		                         certLen,
	    		                         certBuf,
	    		                         pkeyLen,
	    		                         pkeyBuf);
	    	if (rc != 0) {
	    		String errName = "GSKKM_ERR_CMN_KEYDB_KEY_INSERT";
	    		IkeymanLogger.error("CryptographicToken","importPersonalCertificateRequest(KeyItem) Line 1493","There was an error while importing a personal certificate request.  CryptographicToken.moduleName= "+moduleName+" keyLabel="+newKeyLabel);
	    		throw buildNewKMException(errName, CMSKeyDatabaseException.getErrKey(rc));
	    	}
			// Appended without a duplicate check, so importing a label already listed as a request
			// lists it twice.
			addRequestKeyLabel(newKeyLabel);
		} 
    }

	/**
	 * Imports a single certificate under its own label with no secondary database.
	 */
	public void importCertificate(KeyItem sourceKeyItem) throws KMException {
		importCertificate((KeyDatabase)null, sourceKeyItem);
	}
    
	/**
	 * Checks mirror importKeyItems, but an item without a certificate is reported with the
	 * invalid-type key instead of a key-insert error.
	 */
	public void importCertificate(KeyDatabase secondaryKeyDatabase, KeyItem sourceKeyItem) throws KMException {
    	
    	if (!isOpen()) {
     		String errName = "GSKKM_ERR_CRYPTOGRAPHIC_TOKEN_NOT_OPEN";
     		IkeymanLogger.error("CryptographicToken","importCertificate(KeyDatabase,KeyItem) Line 1524","Can't import a certificate because the cryptographic token is not open.");
    		throw new KMException(KMSystem.getNLSErrString(errName), errName);
    	}
    	if (secondaryKeyDatabase != null) {
    		if (secondaryKeyDatabase.getType() != 1) {
        		IkeymanLogger.error("CryptographicToken","importCertificate(KeyDatabase,KeyItem) Line 1533","Can't import a certificate because the key database ("+secondaryKeyDatabase.getKeyDbFileName()+") is the wrong type:"+secondaryKeyDatabase.getType());
	    		String errName = "GSKKM_ERR_CMN_KEYDB_INVALID_TYPE";
	    		throw new KMException(KMSystem.getNLSErrString(errName), errName);		    		    	
    		}
    	}
	if (sourceKeyItem == null || !sourceKeyItem.hasCertificate()) {	  
    		IkeymanLogger.error("CryptographicToken","importCertificate(KeyDatabase,KeyItem) Line 1544","Can't import a certificate because the key item ("+(sourceKeyItem == null ? null : sourceKeyItem.getKeyLabel())+") has no certificates.");
    	String errName =  "GSKKM_ERR_CMN_KEYDB_INVALID_TYPE";
    	    	throw new KMException(KMSystem.getNLSErrString(errName), errName);		    		    	
    	   }

    	String secondaryKeyDbFileName = null;
    	String secondaryKeyDbPwd      = null;
    	
    	if (secondaryKeyDatabase != null) {
    		secondaryKeyDbFileName = secondaryKeyDatabase.getKeyDbFileName();
    		secondaryKeyDbPwd = secondaryKeyDatabase.getKeyDbPwd();
    	}
    	
    	        importCertificate(secondaryKeyDbFileName,
			  secondaryKeyDbPwd,
			  sourceKeyItem,
			  null);
    }


	/**
	 * KeyStoreManager variant of the single-certificate import; the secondary store, if given,
	 * must be type 1, and the item keeps its own label.
	 */
	public void importCertificate(KeyStoreManager secondaryKeyStoreManager, KeyItem sourceKeyItem) throws KMException {
    	
    	if (!isOpen()) {
    		IkeymanLogger.error("CryptographicToken","importCertificate(KeyStoreManager,KeyItem) Line 1569","Can't import a certificate because the cryptographic token is not open.");
     		String errName = "GSKKM_ERR_CRYPTOGRAPHIC_TOKEN_NOT_OPEN";
    		throw new KMException(KMSystem.getNLSErrString(errName), errName);
    	}
    	if (secondaryKeyStoreManager != null) {
    		if (secondaryKeyStoreManager.getType() != 1) {
        	IkeymanLogger.error("CryptographicToken","importCertificate(KeyStoreManager,KeyItem) Line 1579","Can't import a certificate because the key database ("+secondaryKeyStoreManager.getKeyDbFileName()+") is the wrong type:"+secondaryKeyStoreManager.getType());
	    		String errName = "GSKKM_ERR_CMN_KEYDB_INVALID_TYPE";
	    		throw new KMException(KMSystem.getNLSErrString(errName), errName);		    		    	
    		}
    	}
	if (sourceKeyItem == null || !sourceKeyItem.hasCertificate()) {	  
    		IkeymanLogger.error("CryptographicToken","importCertificate(KeyDatabase,KeyItem) Line 1589","Can't import a certificate because the key item ("+(sourceKeyItem == null ? null : sourceKeyItem.getKeyLabel())+") has no certificates.");
    	String errName =  "GSKKM_ERR_CMN_KEYDB_INVALID_TYPE";
    	    	throw new KMException(KMSystem.getNLSErrString(errName), errName);		    		    	
    	   }

    	String secondaryKeyDbFileName = null;
    	String secondaryKeyDbPwd = null;
    	
    	if (secondaryKeyStoreManager != null) {
    		secondaryKeyDbFileName = secondaryKeyStoreManager.getKeyDbFileName();
    		secondaryKeyDbPwd = secondaryKeyStoreManager.getKeyDbPwd();
    	}
    	
    	importCertificate(secondaryKeyDbFileName,
    			  secondaryKeyDbPwd,
    			  sourceKeyItem,
    			  null);

    }

	//
	//	public methods - key labels
	//

	public String resolveLabelConflict(KeyItem sourceKeyItem) throws KMException {
	    
    	// Works out the label a source item should get on this token: the item's label if free, a
    	// suffixed variant if the label is held by a different certificate, or null when it is
    	// held by the same certificate or that item cannot be read.
    	if (!isOpen()) {
    		String errName = "GSKKM_ERR_CRYPTOGRAPHIC_TOKEN_NOT_OPEN";
    		throw new KMException(KMSystem.getNLSErrString(errName), errName);
    	}
    	
    	// Only personal and signer labels are gathered, and null or empty entries are skipped.
    	Vector tokenKeyLabelList = new Vector();
    	
    	if (personalKeyLabelList != null && personalKeyLabelList.size() > 0) {
    		for (Enumeration keyLabels = personalKeyLabelList.elements(); keyLabels.hasMoreElements();) {
    			String keyLabel = (String)keyLabels.nextElement();
    			if (keyLabel != null && keyLabel.length() > 0)
    				tokenKeyLabelList.addElement(keyLabel);
    		}
    	}
    	

    	if (signerKeyLabelList != null && signerKeyLabelList.size() > 0) {
	    	for (Enumeration keyLabels = signerKeyLabelList.elements(); keyLabels.hasMoreElements();) {
	    		String keyLabel = (String)keyLabels.nextElement();
	    		if (keyLabel != null && keyLabel.length() > 0)
	    			tokenKeyLabelList.addElement(keyLabel);
	    	}
    	}
    
    	String targetKeyLabel = null;  
    	// With no label on the item, the subject common name of the first chain certificate is
    	// used, and failing that a generated "Dummy Key Label_" name with a random number.
    	targetKeyLabel = sourceKeyItem.getKeyLabel();
    	
    	if (targetKeyLabel == null) {
    		if (sourceKeyItem.hasCertificate()) {
    			CertificateItem certItem = (CertificateItem)sourceKeyItem.getCertificateChain().elementAt(0);
    			DNItem          dnItem   = certItem.getSubject();		

    			if (dnItem != null)
    				targetKeyLabel = dnItem.getCommonName();
    		}
    		if (targetKeyLabel == null || targetKeyLabel.length() == 0) {
    			targetKeyLabel = "Dummy Key Label_".concat(Integer.toString(Math.abs((new Random()).nextInt())));
    		}
    	}
		
    	if (tokenKeyLabelList != null && tokenKeyLabelList.contains(targetKeyLabel)) {
    		KeyItem sameKeyLabelKeyItem = null;
    		// A lookup failure is swallowed, leaving the item null and so the result null.
    		try {
    			sameKeyLabelKeyItem = getKeyItemByLabel(targetKeyLabel);
    		} catch (KMException e) {}
 
    		if (sameKeyLabelKeyItem != null && !sourceKeyItem.equalsCert(sameKeyLabelKeyItem)) {
    			// Example: with "web" already held by a different certificate the result becomes
    			// something like "web_1234"; if that were taken too, another "_" and number are
    			// appended, so the label grows with each try.
    			int retryCount = 0;
					// At most 1000 suffixes are tried; whatever label stands when the loop ends is
					// returned.
					while (tokenKeyLabelList.contains(targetKeyLabel) && (retryCount < 1000)) {
						targetKeyLabel = targetKeyLabel.concat("_").concat(Integer.toString((new Random()).nextInt()));
						retryCount++;
					}
    		} else {
    			// Null tells the caller the same certificate is already on the token under this
    			// label, or that it could not be compared.
    			targetKeyLabel = null;
    		}
    	}

    	return targetKeyLabel;
    }


	//
	//	public methods - key
	//

   public EncryptedPrivateKeyInfoItem encryptPrivateKey(PrivateKeyInfoItem privateKeyInfo) throws KMException {

        // Needs an open token, though only the module name is used:
        // CMSKeyDatabase.encryptPrivateKey does the work, and its exception becomes a KMException
        // with the same message and code name.
        if (!isOpen()) {
            IkeymanLogger.error("CryptographicToken", "encryptPrivateKey(PrivateKeyInfoItem) Line 1744", "Can't encrypt the private key because the cryptographic token is not open.");
            String errName = "GSKKM_ERR_CRYPTOGRAPHIC_TOKEN_NOT_OPEN";
            throw new KMException(KMSystem.getNLSErrString(errName), errName);
        }

        EncryptedPrivateKeyInfoItem encPrivKey = null;

        try {
            encPrivKey = CMSKeyDatabase.encryptPrivateKey(privateKeyInfo,moduleName);
        } catch(CMSKeyDatabaseException exception) {
            IkeymanLogger.error("CryptographicToken", "encryptPrivateKey(PrivateKeyInfoItem) Line 1760", "There was an error trying to encrypt the private key:  CryptographicToken.moduleName="+moduleName);
            throw new KMException(exception.getNLSErrString(),exception.getErrCodeName());
        }
        return encPrivKey;
    }
	
	//
	//	public methods - certificates
	//

	//		Since there is no certificate here, just a certificate request, the C layer recreates the
	//		request from the key already held on the token.

    public void recreatePersonalCertificateRequest(String requestKeyLabel, int signatureAlg, String certReqFileName) throws KMException {
	    
    	// The key label, signature algorithm and output file name go to the module unchanged, and
    	// a nonzero code is logged with all of them.
    	if (!isOpen()) {
    		IkeymanLogger.error("CryptographicToken","recreatePersonalCertificateRequest(String,int,String) Line 1778","Can't recreate the personal certficiate request because the cryptographic token is not open.");
    		String errName = "GSKKM_ERR_CRYPTOGRAPHIC_TOKEN_NOT_OPEN";
    		throw new KMException(KMSystem.getNLSErrString(errName), errName);
    	}
    	
		int rc = c_RecreatePersonalCertificateRequest(moduleName,
				                                      label,
				                                      password,
				                                      requestKeyLabel,
				                                      signatureAlg,
				                                      certReqFileName);
		
    	if (rc != 0) {
    		IkeymanLogger.error("CryptographicToken","recreatePersonalCertificateRequest(String,int,String) Line 1794","There was an error in recreating a personal certficiate request:  CryptographicToken.moduleName="+moduleName+" label="+label+" "+" keyLabel="+requestKeyLabel+" signatureAlg="+signatureAlg+" certReqFileName="+certReqFileName);
	    	String errName = "GSKKM_ERR_CMN_RECREATE_CERTREQ";
	    	String errCodeName = CMSKeyDatabaseException.getErrKey(rc);
	    	throw buildNewKMException(errName, errCodeName);
    	}
    	
		// A request key that is listed already is not listed again.
		if (!containsKeyLabel(requestKeyLabelList, requestKeyLabel)) {
			addRequestKeyLabel(requestKeyLabel);
		}
    }

    /**
     * keyType is one-based here; a caller passing 1 sends 0 to the module.
     */
    public void createSelfSignedCertificate(int keyType,String keyLabel, int keySize,
                                            DNItem subjectDNItem, int numValidDays,
                                             int signatureAlg)
							        throws KMException {
	    
    	if (!isOpen()) {
    		IkeymanLogger.error("CryptographicToken","createSelfSignedCertificate(int,String,int,DNItem,int,int) Line 1820","Can't create self signed certificate because the cryptographic token is not open.");
    		String errName = "GSKKM_ERR_CRYPTOGRAPHIC_TOKEN_NOT_OPEN";
    		throw new KMException(KMSystem.getNLSErrString(errName), errName);
    	}

    	//the key type is passed to the C layer zero-based
		int rc = c_CreateSelfSignedCertificate(
										   moduleName,
				                           label,
				                           password,
				                           keyType - 1,
				                           keyLabel,
				                           keySize,
				                           subjectDNItem,
				                           numValidDays,
				                           signatureAlg);
		
		
    	if (rc != 0) {
    		IkeymanLogger.error("CryptographicToken","createSelfSignedCertificate(int,String,int,DNItem,int,int) Line 1839","There was an error in creating a self signed certificate:  CryptographicToken.moduleName="+moduleName+" label="+label+" "+" keyLabel="+keyLabel+" keySize="+keySize+"subjectDNItem="+subjectDNItem+"numValidDays="+numValidDays+" signatureAlg="+signatureAlg);
	    	String errName = "GSKKM_ERR_CMN_KEYDB_NEW_SSCERT";
	    	String errCodeName = CMSKeyDatabaseException.getErrKey(rc);
	    	throw buildNewKMException(errName, errCodeName);
    	}
    	
		// On success the label is listed as personal without a duplicate check; the lists are not
		// rebuilt from the token.
		addPersonalKeyLabel(keyLabel);
    }
    /**
     * Leaves the local lists alone; a failure is reported with the extract-certificate error key.
     */
    public void extractCertificate(String keyLabel, String outputCertFileName, boolean outputCertIsBase64Armored) throws KMException {
	    
		if (!isOpen()) {
			IkeymanLogger.error("CryptographicToken","extractCertificate(String,String,boolean) Line 1857","Can't extract a certificate because the cryptographic token is not open.");
			String errName = "GSKKM_ERR_CRYPTOGRAPHIC_TOKEN_NOT_OPEN";
			throw new KMException(KMSystem.getNLSErrString(errName), errName);
		}
		
		int rc = c_ExtractCertificate(moduleName,
									  label,
									  password,
									  keyLabel,
									  outputCertFileName,
									  outputCertIsBase64Armored);
		
		
		if (rc != 0) {
			IkeymanLogger.error("CryptographicToken","extractCertificate(String,String,boolean) Line 1878","There was an error in creating a self signed certificate:  CryptographicToken.moduleName="+moduleName+" label="+label+" "+" keyLabel="+keyLabel+" outputCertFileName="+outputCertFileName+" isBase64Armored="+outputCertIsBase64Armored);
			String errName = "GSKKM_ERR_CMN_KEYREC_EXTRACT_CERT";
			String errCodeName = CMSKeyDatabaseException.getErrKey(rc);
			throw buildNewKMException(errName, errCodeName);
		}
		
	}
    
    /**
     * keySize, subject and signature algorithm go straight to the module; on success the new label
     * is appended to the request list.
     */
    public void createPersonalCertificateRequest(String keyLabel,
												int keySize,
												DNItem subjectDNItem,
												int signatureAlg,
												String certReqFileName)
												throws KMException {
	    
    	if (!isOpen()) {
    		IkeymanLogger.error("CryptographicToken","createPersonalCertificateRequest(String,int,DNItem,int,String) Line 1890","Can't create a personal certificate because the cryptographic token is not open.");
    		String errName = "GSKKM_ERR_CRYPTOGRAPHIC_TOKEN_NOT_OPEN";
    		throw new KMException(KMSystem.getNLSErrString(errName), errName);
    	}
    	
		int rc = c_CreatePersonalCertificateRequest(      moduleName,
				                                          label,
				                                          password,
				                                          keyLabel,
				                                          keySize,
				                                          subjectDNItem,
				                                          signatureAlg,
				                                          certReqFileName);
    	if (rc != 0) {
    		IkeymanLogger.error("CryptographicToken","createPersonalCertificateRequest(String,int,DNItem,int,String) Line 1917","There was an error while creating a personal certificate request certificate:  CryptographicToken.moduleName="+moduleName+" label="+label+" keyLabel="+keyLabel+" signatureAlg="+signatureAlg+" certReqFileName="+certReqFileName);
	    	String errName = "GSKKM_ERR_CMN_KEYDB_NEW_CERTREQ";
	    	throw buildNewKMException(errName, CMSKeyDatabaseException.getErrKey(rc));
    	}
    	
		addRequestKeyLabel(keyLabel);
    }

   
    /**
     * Extracts a request already on the token by key label; the lists are not changed, and a
     * failure uses the recreate-request error key.
     */
    public void extractPersonalCertificateRequest(String keyLabel,
    		                                     int outFormat,
    		                                     String outputCertReqFileName)
    		                                     throws KMException {
        
    	if (!isOpen()) {
    		IkeymanLogger.error("CryptographicToken","extractPersonalCertificateRequest(String,int,String) Line 1940","Can't extract a personal certificate request because the cryptographic token is not open.");
    		String errName = "GSKKM_ERR_CRYPTOGRAPHIC_TOKEN_NOT_OPEN";
    		throw new KMException(KMSystem.getNLSErrString(errName), errName);
    	}
        
		int rc = c_ExtractPersonalCertificateRequest(moduleName,
				                                     label,
				                                     password,
				                                     keyLabel,
				                                     outputCertReqFileName);
		
    	if (rc != 0) {
    		IkeymanLogger.error("CryptographicToken","extractPersonalCertificateRequest(String,int,String) Line 1955","There was an error in trying to extract a personal certificate request:  CryptographicToken.moduleName="+moduleName+" label="+label+" keyLabel="+keyLabel+" outputCertReqFileName="+outputCertReqFileName);
	    	String errName = "GSKKM_ERR_CMN_RECREATE_CERTREQ";
	    	String errCodeName = CMSKeyDatabaseException.getErrKey(rc);
	    	throw buildNewKMException(errName, errCodeName);
    	}
    }

    /**
     * The certificate file is read by the module, not here; on success keyLabel is appended to the
     * signer list.
     */
    public void addSignerCertificate(String keyLabel, String inputSignerCertFileName, boolean isBase64Armored) throws KMException {
	    
    	if (!isOpen()) {
    		IkeymanLogger.error("CryptographicToken","addSignerCertificate(String,String,boolean) Line 1974","Can't add a signer certificate request because the cryptographic token is not open.");
    		String errName = "GSKKM_ERR_CRYPTOGRAPHIC_TOKEN_NOT_OPEN";
    		throw new KMException(KMSystem.getNLSErrString(errName), errName);
    	}
		
		int rc = c_AddSignerCertificate(moduleName,
				                        label,
				                        password,
				                        keyLabel,
				                        inputSignerCertFileName,
				                        isBase64Armored);
    	if (rc != 0) {
    		IkeymanLogger.error("CryptographicToken","addSignerCertificate(String,String,boolean) Line 1990","There was a problem trying to add a signer certificate:  CryptographicToken.moduleName="+moduleName+" label="+label+" keyLabel="+keyLabel+" inputSignerCertFileName="+inputSignerCertFileName);
	    	String errName = "GSKKM_ERR_CMN_CERT_STORE";
	    	throw buildNewKMException(errName, CMSKeyDatabaseException.getErrKey(rc));
    	}
		
		addSignerKeyLabel(keyLabel);
    }

    //
	//	private methods
	//

	private boolean containsKeyLabel(Vector keyLabelList, String keyLabel) {
		
		// A null list or null label gives false; the comparison is a case-sensitive equals.
		if (keyLabelList != null && keyLabel != null) {
			for (int i = 0; i < keyLabelList.size(); i++) {
				if (keyLabel.equals(keyLabelList.elementAt(i)))
					return true;
			}
		}
		return false;
	}
	
	/**
	 * Removes only the first equal entry and ignores null arguments.
	 */
	private void deleteKeyLabel(Vector keyLabelList, String keyLabel) {
		
		if (keyLabelList != null && keyLabel != null) {
			for (int i = 0; i < keyLabelList.size(); i++) {
				if (keyLabel.equals(keyLabelList.elementAt(i))) {
					keyLabelList.removeElementAt(i);
					break;
				}
			}
		}
	}
	
	/**
	 * Public so labels can be added from outside; null is ignored, the list is created if absent,
	 * and duplicates are kept. close and buildKeyLabelList replace the list, so labels added while
	 * closed are lost on the next open.
	 */
	public void addPersonalKeyLabel(String keyLabel) {		
		if (keyLabel != null) {
			if (personalKeyLabelList == null)
				personalKeyLabelList = new Vector();
			
			personalKeyLabelList.addElement(keyLabel);
		}
	}

	/**
	 * Same rules as addPersonalKeyLabel, for request labels.
	 */
	public void addRequestKeyLabel(String keyLabel) {
		if (keyLabel != null) {
			if (requestKeyLabelList == null)
				requestKeyLabelList = new Vector();
			
			requestKeyLabelList.addElement(keyLabel);
		}
	}        

	/**
	 * Same rules as addPersonalKeyLabel, for signer labels.
	 */
	public void addSignerKeyLabel(String keyLabel) {
		if (keyLabel != null) {
			if (signerKeyLabelList == null)
				signerKeyLabelList = new Vector();
			
			signerKeyLabelList.addElement(keyLabel);
		}
	}	

	/**
	 * The message comes from errName and the error code name is errCodeName; for two code names
	 * the message is then replaced with formatted text.
	 */
	private KMException buildNewKMException(String errName, String errCodeName) {
		
		KMUtil.debugMsg("CryptographicToken::buildNewKMException() 0000, msgName="+errName+", errCodeName="+errCodeName); 
		
		KMException exception = new KMException(KMSystem.getNLSErrString(errName), errCodeName);
		
		exception.setNLSErrString(KMSystem.getNLSErrString(errName));
		// For a missing token label the message becomes the label-not-exist text with this token's
		// label filled in, replacing errName's message; the constructor relies on this.
		if (errCodeName.equals("GSKKM_ERR_CRYPTOGRAPHIC_TOKEN_LABEL_NOT_EXIST")) {
			exception.setNLSErrString(MessageFormat.format(KMSystem.getNLSErrString(errCodeName), new Object[] { label }));
		}
		// A library-not-loaded code likewise gets a message naming the module.
		if (errCodeName.equals("GSKKM_ERR_CRYPTOGRAPHIC_TOKEN_LIBRARY_NOT_LOADED")) {
			exception.setNLSErrString(MessageFormat.format(KMSystem.getNLSErrString(errCodeName), new Object[] { moduleName }));
		}		
		
		KMUtil.debugMsg("CryptographicToken::buildNewKMException() 9999"); 
		
		return exception;
	}

	//
	// Utility methods
	//
	
	private byte[]  cryptoBase64DearmorFileToBuf(String fileName) throws KMException {

	    //
	    // read the file into a buf
	    //
	        
	    byte[] rawBytes = cryptoFileToBuf(fileName);
	  
	    // A short read gives null here, which getCertBERData turns into an invalid-input error.
	    if (rawBytes == null) {
	    	return  null;		
	    }
		    
	    // find the begin and end of the text b64 data.
	    // look through the PEM markers and find the set of begin, end markers that makes sense
	        
	    int[] beginEndArr = new int[2];
	    // Fills beginEndArr with the offset just after the begin marker and the offset of the end
	    // marker; input with no recognized begin marker, or no matching end, is rejected before
	    // any decoding.
	    cryptoFindCertificateBeginEnd(rawBytes, beginEndArr);	
	    
	    int textBeginIndex = beginEndArr[0];
	    int textEndIndex = beginEndArr[1];
	    
	    if ((textBeginIndex == -1) || (textEndIndex == -1)) {
	        throw new KMException(KMSystem.getNLSErrString("GSKKM_ERR_BASE64_INVALID_DATA")); 
	    }
	    
	    //we have the begin and end markers for the text. strip out everything but
	    //the base64 characters, keeping their 6-bit values
	    
	    int textBufLen = textEndIndex - textBeginIndex;
	    int textBufIndex = 0;
	    byte[] textBuf = new byte[textBufLen];
	        
	    // Each byte between the markers is looked up in the base64 alphabet; line breaks, spaces,
	    // '=' padding and non-ASCII bytes are dropped, and the rest are stored as 6-bit values 0
	    // to 63.
	    for (int i = textBeginIndex; i < (textBeginIndex + textBufLen); ++i) {
	        char c = (char)rawBytes[i];
	        int pos = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".indexOf(c);
	        if (pos != -1) {
	            textBuf[textBufIndex] = (byte)pos;
	            ++textBufIndex;
	        }
	    }
	    // The count of base64 characters kept; textBuf beyond it is unused.
	    int textBufIndexMax = textBufIndex;
	        
	    int txtBufIndexMod4 = textBufIndexMax % 4;
	    // Each full group of four characters yields three bytes. Example: 10 characters give 10 %
	    // 4 = 2, so subBytesLen starts at 8 * 3 / 4 = 6.
	    int subBytesLen = (textBufIndexMax - txtBufIndexMod4) * 3 / 4;
	        
	    byte[] decodeBuf;
	    // One leftover character cannot form a byte and is rejected.
	    if (txtBufIndexMod4 == 1) {
	        throw new KMException(KMSystem.getNLSErrString("GSKKM_ERR_BASE64_INVALID_DATA"));
	    } else if (txtBufIndexMod4 == 2) {	
	        // Two leftover characters give one more byte: continuing the example, 6 + 1 = 7 bytes,
	        // the last made from all six bits of character 8 and the high two bits of character 9,
	        // counting from zero.
	        subBytesLen++;	
	        decodeBuf = new byte[subBytesLen];
	        decodeBuf[subBytesLen - 1] = 
		(byte) (((textBuf[textBufIndexMax - 2] << 2) & 0xfc) |
	                ((textBuf[textBufIndexMax - 1] >>> 4) & 0x03));
	    } else if (txtBufIndexMod4 == 3) {
	        // Three leftover characters give two more bytes, written at the end of the buffer
	        // before the main loop. Example: 7 characters give 4 * 3 / 4 + 2 = 5 bytes.
	        subBytesLen += 2;
	        decodeBuf = new byte[subBytesLen];
	        decodeBuf[subBytesLen - 2] =
		(byte) (((textBuf[textBufIndexMax - 3] << 2) & 0xfc) |
	                ((textBuf[textBufIndexMax - 2] >>> 4) & 0x03));
	        decodeBuf[subBytesLen - 1] =
		(byte) (((textBuf[textBufIndexMax - 2] << 4) & 0xf0) |
	                ((textBuf[textBufIndexMax - 1] >>> 2) & 0x3f));
	    } else {
	        decodeBuf = new byte[subBytesLen];
	    }
    
	    int pIn = 0;
	    int pOut = 0;
	    // Decodes complete groups only: with 7 characters just the group at 0 runs, and bytes 3
	    // and 4 keep the tail values set above.
	    for ( ; (pIn + 3) < textBufIndexMax; pIn += 4) {
	        // Four 6-bit values a, b, c, d become three bytes: a's six bits with b's high two, b's
	        // low four with c's high four, and c's low two with all of d.
	        decodeBuf[pOut] = 
		(byte) (((textBuf[pIn] << 2) & 0xfc) |
	                ((textBuf[pIn + 1] >>> 4) & 0x03));
	        decodeBuf[pOut + 1] =
		(byte) (((textBuf[pIn + 1] << 4) & 0xf0) |
	                ((textBuf[pIn + 2] >>> 2) & 0x3f));
	        decodeBuf[pOut + 2] =
		(byte) (((textBuf[pIn + 2] << 6) & 0xc0) |
	                (textBuf[pIn + 3] & 0x3f));                              
	        pOut += 3;
	    }	       
	     return decodeBuf;
	 }
	
    
	/**
	 * Reads the whole file into an array sized from File.length(); a missing file throws
	 * GSKKM_ERR_CMN_FILE_NOT_FOUND, while a read error or a short read returns null.
	 */
	private byte[]   cryptoFileToBuf(String fileName) throws KMException {
		
		File file = new File(fileName);

	    // check exists and size
	    
	    if (file.exists()) {
	    	int fileSize = (int)file.length();
	    	
	    	// read the file into the buf
	    	
	    	FileInputStream fileInputStream = null;
	    	byte[] buf = new byte[fileSize];
	    	
	    	int bufIndex = 0;
	    	
	    	try {
				fileInputStream = new FileInputStream(file);
				
				int nBytesRead = 0;

				// read may return fewer bytes than asked, so the loop keeps filling the remaining
				// space until the buffer is full or the stream ends.
				while ((bufIndex < buf.length) &&
					((nBytesRead = fileInputStream.read(buf, bufIndex, buf.length - bufIndex)) != -1))
				{
				   bufIndex += nBytesRead;
				}
				
				// Setting the stream to null after closing keeps the catch block from closing it a
				// second time.
				fileInputStream.close();
				fileInputStream = null;

			} catch (IOException e) {
		    		if (fileInputStream != null) {
		    			try {
		    				fileInputStream.close();
		    			} catch (IOException ex1) {			
		    			}
		    		}
		    		fileInputStream = null;
		    		// Resetting bufIndex forces the null return below for any non-empty file.
		    		bufIndex = 0;
			}
	    	
	        // A zero-length file returns an empty array rather than null, since zero bytes were
	        // expected and zero were read.
	        if (bufIndex != buf.length) {
	        	return null;
	        }
	        return buf;
	    } else {
	    	throw new KMException(KMSystem.getNLSErrString("GSKKM_ERR_CMN_FILE_NOT_FOUND"));
	    }		
	}    

	/**
	 * Finds the base64 body of the first PEM block in buf. beginEndArr[0] becomes the offset just
	 * past the begin marker (past the dashes that close the header line of a bare "-----BEGIN"),
	 * and beginEndArr[1] the offset where the matching end marker starts.
	 * Either one stays -1 when its marker is not found.
	 */
	private  void cryptoFindCertificateBeginEnd(byte[] buf, int[] beginEndArr) {
    
		beginEndArr[0] = -1;		// begin offset or length
		beginEndArr[1] = -1;		//   end offset or length
    
		int i = 0;
		int j = 0;
		
		// Order matters: at a given position the specific markers are tried first and the bare
		// pair last. Example: for "-----BEGIN CERTIFICATE-----" the first three entries fail and
		// the fourth matches, giving a begin offset 27 characters past the header's first dash.
		String[][]  pemTxtArr = {{"-----BEGIN PRIVACY-ENHANCED MESSAGE-----", "-----END PRIVACY-ENHANCED MESSAGE-----"},
                                		    {"-----BEGIN PKCS #7 SIGNED DATA-----", "-----END PKCS #7 SIGNED DATA-----"},
                                			{"-----BEGIN X509 CERTIFICATE-----", "-----END X509 CERTIFICATE-----"},
                                			{"-----BEGIN CERTIFICATE-----", "-----END CERTIFICATE-----"},
                                			{"-----BEGIN", "-----END"}};		
    	
		// Both loops test beginEndArr[0], so scanning stops once a begin marker is found; i is
		// also advanced one past the match but is reset before the end search.
		for (i = 0; i < buf.length && beginEndArr[0] == -1; ++i) {
			for (j = 0; j < pemTxtArr.length && beginEndArr[0] == -1; ++j) {
			
				byte firstUpper = (byte)pemTxtArr[j][0].charAt(0);	// == uppercase of first char of string
				
				// Buffer bytes are upper-cased before comparison with the upper-case markers, so a
				// header written as "-----begin certificate-----" also matches.
				if (buf[i] == firstUpper) {
					int k = 0;
					
					for (k = 0;
					     (k + i) < buf.length &&
					     k < pemTxtArr[j][0].length() &&
					     Character.toUpperCase((char)buf[i + k]) == pemTxtArr[j][0].charAt(k);
					     ++k)
					 {
		            					}
					// A match needs every marker character; running off the end of the buffer
					// leaves k short and the marker unmatched.
					if (k == pemTxtArr[j][0].length()) {
						beginEndArr[0] = i + pemTxtArr[j][0].length();
					}
				}
			}
		}
    	
		if (beginEndArr[0] != -1) {
			// the inner loop stepped one past the matching marker pair
			--j;
			// The bare "-----BEGIN" marker is followed by the header's type, e.g. " PKCS7-----", so
			// the data starts past its closing dashes.
			if (j == pemTxtArr.length - 1) {
				// ISO-8859-1 maps each byte to exactly one char, so string indexes equal byte
				// offsets. Example: for "-----BEGIN PKCS7-----" matched by the bare entry, the
				// begin offset first points at the space after BEGIN and then moves past the five
				// closing dashes.
				int close = new String(buf, java.nio.charset.StandardCharsets.ISO_8859_1).indexOf("-----", beginEndArr[0]);
				if (close != -1) {
					beginEndArr[0] = close + "-----".length();
				}
			}
			byte firstUpper = (byte)pemTxtArr[j][1].charAt(0);	// == uppercase of first char of string
			// The end search starts at the data offset and looks only for the end marker paired
			// with the matched begin, with the same case-insensitive test; beginEndArr[1] becomes
			// the offset of that marker's first dash.
			for (i = beginEndArr[0]; i < buf.length && beginEndArr[1] == -1; ++i) {
				if (buf[i] == firstUpper) {
					int k = 0;
					
					for (k = 0;
					     (k + i) < buf.length &&
						k < pemTxtArr[j][1].length() &&
					      	Character.toUpperCase((char)buf[i + k]) == pemTxtArr[j][1].charAt(k);
					     ++k)
					{
		                                         }
					if (k == pemTxtArr[j][1].length()) {
						beginEndArr[1] = i;
					}
				}
			}
		}
	}

};
