/*
 * Gives Java access, through native methods, to a certificate store chosen by cspName and
 * password. It keeps three Java-side label caches: every label, personal labels (with a private
 * key) and signer labels. open resets the caches and runs the native label-list build. Each
 * changing method (import, add signer, create self-signed, delete) calls its native routine and
 * updates the matching caches only when it returns 0. A nonzero native code becomes a KMException
 * through CMSKeyDatabaseException.getErrKey, and a null native result becomes one with a fixed
 * key. close drops the password and the caches.
 */
package com.ibm.gsk.ikeyman.basic;

import com.ibm.security.pkcsutil.PKCSAttribute;
import com.ibm.security.pkcsutil.PKCSAttributes;
import com.ibm.security.pkcsutil.PKCSOID;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.util.Vector;

public class MSCertificateStore {

   /**
    * Shared by all instances: addCSPName appends to it, and getCSPNameList returns it after
    * calling the native enumeration.
    */
   private static Vector cspNameList        = null;

   private String cspName                   = null;
   private String password                  = null;
   private Vector keyLabelList              = null;
   private Vector personalKeyLabelList      = null;
   private Vector signerKeyLabelList        = null;


   //
   // The following methods are common library methods
   //
   public static native int c_GetCSPNameList();
   /**
    * Apart from c_GetCSPNameList, the wrappers below treat an int result of 0 from these natives
    * as success. Any other value is an error code passed to CMSKeyDatabaseException.getErrKey.
    */
   public native int c_BuildKeyLabelList(String cspName, String password);
   public native int c_DeleteKeyItemByLabel(String cspName, String password, String keyLabel);
   public native KeyItem c_GetKeyItemByLabel(String cspName, String password, String keyLabel);
   public native KeyItem[] c_GetKeyItemListByLabel(String cspName, String password, String keyLabel);
   public native KeyItem[] c_GetKeyItemsByPublicKey(String cspName, String password, 
                                                    int derEncodedKeyLength, byte[] derEncodeKey);
   public native int c_ImportCertificate(String cspName, String password, String keyLabel, 
                   int certLength, byte[] derEncodeCert, int keyLength, byte[] derEncodedKey);
   public native int c_AddSignerCertificate(String cspName, String password, 
                                            String label, String fileName, boolean trustFlag);
   public native int c_CreateNewSelfSignedCertificate( String cspName, String password,
                  int keySize, String keyLabel, int keyType, DNItem x500Name,
                  int validity, int extLengthValue, int extLength, byte[] extValue );



   
   
   /**
    * Ignores null; a name is appended even if it is already present.
    */
   public static void addCSPName(String cspName) {

      if (cspName != null) {
         if (cspNameList == null) {
            cspNameList = new Vector();
         }
 
         cspNameList.addElement(cspName);
      }
   }



   /**
    * The native return code is ignored. The result is whatever cspNameList holds afterward, which
    * is null if no name was ever added.
    */
   public static Vector getCSPNameList() {

      KMUtil.debugMsg("MSCertificateStore::getCSPNameList(), " +
                "before calling c_GetCSPNameList()");

      c_GetCSPNameList(); 

      return cspNameList;

   }

   
 
   /**
    * Only stores the arguments; no native call is made until open.
    */
   public MSCertificateStore( String cspName, String password ) {

      this.cspName                = cspName;
      this.password               = password;
      this.keyLabelList           = null;
      this.personalKeyLabelList   = null;
      this.signerKeyLabelList     = null;

   }



   /**
    * Rethrows with the token-open message but keeps the underlying error key as the exception's
    * code name.
    */
   public void open() throws KMException {

      try {

         buildKeyLabelList();

      }
      catch(KMException ex) {

         throw buildNewKMException("GSKKM_ERR_CRYPTOGRAPHIC_TOKEN_OPEN_FAILED", ex.getErrCodeName());

      }

   }
 



   public void buildKeyLabelList() throws KMException {

      KMUtil.debugMsg("MSCertificateStore::buildKeyLabelList() 0000");

      // Replaced before the native call, so a failed build leaves empty lists rather than the
      // earlier contents.
      keyLabelList           = new Vector();
      personalKeyLabelList   = new Vector();
      signerKeyLabelList     = new Vector();

      int returnCode = c_BuildKeyLabelList(this.cspName, this.password);

      if (returnCode != 0) {

         String errCode = CMSKeyDatabaseException.getErrKey(returnCode);

         KMUtil.debugMsg("MSCertificateStore::buildKeyLabelList() 9999-1, " +
                   "returnCode=" + returnCode);
         throw new KMException(KMSystem.getNLSErrString(errCode), errCode);

      }

      KMUtil.debugMsg("MSCertificateStore::buildKeyLabelList() 9999");

   }



   /**
    * After close the label getters return null, and the native wrappers would pass a null
    * password. cspName is kept.
    */
   public void close() {

      password               = null;
      keyLabelList           = null;
      personalKeyLabelList   = null;
      signerKeyLabelList     = null;

   }



   public String getCSPName() {

      return cspName;

   }



   public Vector getKeyLabelList() {

      return keyLabelList;

   }



   public Vector getPersonalKeyLabelList() {

      return personalKeyLabelList;

   }



   public Vector getSignerKeyLabelList() {

      return signerKeyLabelList;

   }




   //---------------------------------------
   // Certificate management
   //---------------------------------------


   public void deleteKeyItemByLabel(String keyLabel) throws KMException {

      // Fetched first so that an unknown label fails before anything is deleted, and so that
      // hasPrivateKey can pick which sublist to update afterward.
      KeyItem keyItem = getKeyItemByLabel(keyLabel);

      int returnCode = c_DeleteKeyItemByLabel(this.cspName, this.password, keyLabel);

      if (returnCode != 0) {

         throw buildNewKMException("GSKKM_ERR_CMN_KEYDB_KEY_DELETE", 
                                   CMSKeyDatabaseException.getErrKey(returnCode));

      }

      Vector theKeyLabelList = null;

      if (keyItem.hasPrivateKey()) {

         theKeyLabelList = this.personalKeyLabelList;

      }

      else {

         theKeyLabelList = this.signerKeyLabelList;

      }

      // Removes the label from its sublist and from the full list; each removal drops only the
      // first matching copy.
      deleteKeyLabel(theKeyLabelList, keyLabel);

      deleteKeyLabel(this.keyLabelList, keyLabel);

   }



   /**
    * A null native result becomes a KMException whose message key and code name are the same
    * string.
    */
   public KeyItem getKeyItemByLabel(String keyLabel) throws KMException {

      KeyItem      keyItem    = null;

      keyItem = c_GetKeyItemByLabel(this.cspName, this.password, keyLabel);

      if (keyItem == null) {

         String errString = "GSKKM_ERR_CMN_KEYDB_GET_KEY_BY_LABEL";

         throw buildNewKMException(errString, errString);

      }

      return keyItem;

   }



   public KeyItem[] getKeyItemListByLabel(String keyLabel) throws KMException {

      KeyItem[]     keyItems    = null;

      keyItems = c_GetKeyItemListByLabel(this.cspName, this.password, keyLabel);

      if (keyItems == null) {

         String errString = "GSKKM_ERR_CMN_EXPORT_KEY_TO_PFX";

         throw buildNewKMException(errString, errString);

      }

      return keyItems;

   }



   /**
    * Sends the BERObject's DER encoding and its length to the native lookup. The returned array is
    * copied, in order, into a Vector sized to match, so an empty array gives an empty Vector and a
    * null result throws.
    */
   public Vector getKeyItemsByPublicKey(BERObject pki) throws KMException {

      byte[]            derEncode     = null;
      int               bufferLength  = 0;
      KeyItem[]         keyItemArray  = null;
      Vector            keyItemList   = null;

      derEncode = pki.getEncoded();

      bufferLength = pki.getLength();

      keyItemArray = c_GetKeyItemsByPublicKey(this.cspName, this.password, bufferLength, derEncode);

      if (keyItemArray == null) {

         String errString = "GSKKM_ERR_CMN_KEYDB_GET_KEY_BY_PUBKEY";

         throw buildNewKMException(errString, errString);

      }

      keyItemList = new Vector(keyItemArray.length);

      for (int i = 0; i < keyItemArray.length; i++) {

         keyItemList.addElement(keyItemArray[i]);

      }

      return keyItemList;

   }




   public void importCertificate(KeyItem keyItem) throws KMException {

      // Rejects a null item, or one without certificates, before any native call.
      if ( (keyItem == null) || (keyItem.hasCertificate() == false) ) {

         String errString = "GSKKM_ERR_CMN_KEYDB_KEY_INSERT";

         throw new KMException(KMSystem.getNLSErrString(errString), errString);

      }

      String keyLabel               = keyItem.getKeyLabel();
      Vector certChain              = keyItem.getCertificateChain();
      // Only the first chain element is sent to the store; later certificates in the chain are not
      // imported.
      CertificateItem certItem      = (CertificateItem) certChain.elementAt(0);
      int certLength                = certItem.getLength();
      byte[] derEncodedCert         = certItem.getEncoded();
      byte[] derEncodedKey          = null;
      int keyLength                 = 0;
      EncryptedPrivateKeyInfoItem epki = keyItem.getEncryptedPrivateKeyInfoItem();

      if (epki != null) {

         derEncodedKey = epki.getEncoded();
         // A length above 0 files the label as personal. With no private key it stays 0 and the
         // label goes to the signer cache.
         keyLength = epki.getLength();

      }

      int returnCode = c_ImportCertificate( this.cspName, this.password,
                             keyLabel,
                             certLength,
                             derEncodedCert,
                             keyLength, 
                             derEncodedKey);

      if (returnCode != 0) {

         throw buildNewKMException("GSKKM_ERR_CMN_KEYDB_KEY_INSERT",
                       CMSKeyDatabaseException.getErrKey(returnCode));

      }

      //
      // Update the key label vectors in keyDB
      //
      addKeyLabel(keyLabel);
      // The sublist follows keyLength set above, not the item's hasPrivateKey flag.
      if (keyLength > 0) {

         addPersonalKeyLabel(keyLabel);

      }

      else {

         addSignerKeyLabel(keyLabel);

      }

   }



   public void addSignerCertificate(String label, String fileName,
                                    boolean trustFlag) throws KMException {

      int returnCode = c_AddSignerCertificate(this.cspName, this.password,
                                              label, fileName, trustFlag);

      if (returnCode != 0) {

         throw buildNewKMException("GSKKM_ERR_CMN_CERT_STORE",
                   CMSKeyDatabaseException.getErrKey(returnCode));

      }

      //
      // Update the key label vectors in keyDB
      //
      addKeyLabel(label);
      // A signer certificate is filed in the full and signer lists only.
      addSignerKeyLabel(label);

   }



   public void createNewSelfSignedCertificate(int keySize, String keyLabel,
                                              int keyType, DNItem x500Name,
                                              int validity, int extLengthValue,
                                              Vector extValues) throws KMException {


      byte[] derEncodedExtensionData  = encodeExtensions(extValues);

      int extensionLength = 0;
      if (derEncodedExtensionData != null) {

         extensionLength = derEncodedExtensionData.length;

      }

      // keySize reaches the native call reduced by one, so 2048 is passed as 2047. extensionLength
      // is 0 when encodeExtensions returns null.
      int returnCode = c_CreateNewSelfSignedCertificate(cspName, 
                             password, 
                             keySize-1, 
                             keyLabel, 
                             keyType, 
                             x500Name, 
                             validity, 
                             extLengthValue, 
                             extensionLength, 
                             derEncodedExtensionData);

      if (returnCode != 0) {

         throw buildNewKMException("GSKKM_ERR_CMN_KEYDB_NEW_SSCERT",
                 CMSKeyDatabaseException.getErrKey(returnCode));

      }

      // Filed in the full and personal lists, not in the signer list.
      addKeyLabel(keyLabel);
      addPersonalKeyLabel(keyLabel);

   }

   



   /**
    * Builds one PKCS extension-request attribute from the KMExtensionItem field values and returns
    * its DER encoding. A null or empty list returns null.
    */
   public  byte[] encodeExtensions(Vector extValues) throws KMException {

      byte[]                derEncodeExtensions      = null;
      PKCSAttribute         extensionRequestAttribute  = null;
      PKCSAttribute[]       tempAttributes           = null;
      PKCSAttributes        x501Attributes           = null;

      try {

         if (extValues != null && extValues.size() > 0) {

            DerValue                  attributeValue = null;
            DerValue                  finalAttributeValue = null;

            String temp = "";
            // Get the entire extension string
            for (int i = 0; i < extValues.size(); i++) {

               // Each field value is wrapped in angle brackets and appended, so values a and b
               // give the text <a><b>. Each element must be a KMExtensionItem whose field value is
               // a String.
               temp = temp + "<" + (String) ( (KMExtensionItem) extValues.elementAt(i)).getFieldValue() + ">";

            }

            // 0x13 is the DER PrintableString tag and 0x31 a constructed SET, so the text becomes
            // a one-element SET used as the attribute value.
            attributeValue = new DerValue( (byte) 0x13, temp);
            finalAttributeValue = new DerValue( (byte) 0x31, attributeValue.toByteArray());
            extensionRequestAttribute = new PKCSAttribute(PKCSOID.EXTENSION_REQUEST_OID, finalAttributeValue.toByteArray());

            tempAttributes = new PKCSAttribute[] { extensionRequestAttribute };

            x501Attributes = new PKCSAttributes(tempAttributes);
            
            derEncodeExtensions = x501Attributes.generateDerEncoding();

         }
         

      }
      catch(IOException ex) {

         // An IOException is only printed. The method then returns null and the caller sends
         // zero-length extensions.
         ex.printStackTrace();

      }
      catch(Exception ex) {

         // Any other exception becomes a KMException with the ASN error message; this constructor
         // is given no separate code name.
         throw new KMException(KMSystem.getNLSErrString("GSKKM_ERR_ASN"));

      }
      

      return derEncodeExtensions;

   }

   


   /**
    * Linear equals() scan; a null list or label gives false.
    */
   private boolean containsKeyLabel(Vector keyLabelList, String keyLabel) {

      if (keyLabelList != null && keyLabel != null) {

         for (int i = 0; i < keyLabelList.size(); i++) {

            if (keyLabel.equals(keyLabelList.elementAt(i))) {

               return true;

            }

         }
      }

      return false;

   }
      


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
    * No duplicate check is made, so adding a label twice lists it twice, and one deleteKeyLabel
    * call removes one copy. The list is created on demand, so these adders also work before open
    * or after close.
    */
   public void addKeyLabel(String keyLabel) {

      if (keyLabel != null) {

         if (this.keyLabelList == null) {

            this.keyLabelList = new Vector();

         }

         this.keyLabelList.addElement(keyLabel);

      }

   }



   public void addPersonalKeyLabel(String keyLabel) {

      if (keyLabel != null) {

         if (this.personalKeyLabelList == null) {

            this.personalKeyLabelList = new Vector();

         }

         this.personalKeyLabelList.addElement(keyLabel);

      }

   }


   
   public void addSignerKeyLabel(String keyLabel) {

      if (keyLabel != null) {

         if (this.signerKeyLabelList == null) {

            this.signerKeyLabelList = new Vector();

         }

         this.signerKeyLabelList.addElement(keyLabel);
      }
   }





   //---------------------------------------
   // Misc functions
   //---------------------------------------

   private KMException buildNewKMException(String messageKey, String keyMessageKey) {

      // The first key selects the localised message and the second is stored as the code name.
      // Callers pass the same key twice when there is no native code.
      return new KMException(KMSystem.getNLSErrString(messageKey), keyMessageKey);

   }

}
