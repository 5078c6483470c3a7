/*
 * Holds one key database entry: a label, a key size, an optional encrypted private key, an ordered
 * certificate chain kept in a Vector, an optional certificate request and optional user-defined
 * BER data, plus trust, default and site flags. The constructors derive hasCertificate,
 * hasPrivateKey and isUserDefinedFieldPresent from their arguments. setCertificateChain and
 * addCertificate keep hasCertificate in step with later changes to the chain. Several certificate
 * queries, such as equalsCert and parseSubAltNames, read only the first chain element. The subject
 * alternative names are decoded from that element on the first call to a getSubAlt getter and
 * cached afterward.
 */
package com.ibm.gsk.ikeyman.basic;

import com.ibm.security.x509.CertificateExtensions;
import com.ibm.security.x509.GeneralName;
import com.ibm.security.x509.GeneralNames;
import com.ibm.security.x509.IPAddressName;
import com.ibm.security.x509.SubjectAlternativeNameExtension;
import com.ibm.security.x509.X509CertImpl;
import com.ibm.security.x509.X509CertInfo;

import java.util.Vector;

public class KeyItem {

   //-----------------------------------
   // Local types
   //-----------------------------------

   public  static final  int RSA_KEY_ENTRY = 1;
   /**
    * DES_KEY_ENTRY and CRL_ENTRY are further values for itemType. No constructor or setter in this
    * class assigns them, so items built here report RSA_KEY_ENTRY.
    */
   public  static final  int DES_KEY_ENTRY = 2;
   public  static final  int CRL_ENTRY     = 3;

   //-----------------------------------
   // Data members 
   //-----------------------------------

   private int                       itemType;
   private String                    keyLabel;
   private short                     uniqueId;
   private short                     keySize;
   private boolean                   isTrustedRoot;
   private boolean                   isDefault;
   private boolean                   hasPrivateKey;
   /**
    * Cached flag for a non-empty chain. setCertificateChain clears and recomputes it and
    * addCertificate sets it. Editing the Vector returned by getCertificateChain directly does not
    * update it.
    */
   private boolean                   hasCertificate;
   /**
    * Fixed at construction from udfBER != null; nothing later changes either field.
    */
   private boolean                   isUserDefinedFieldPresent;
   /**
    * True only for items built by the single-CertificateItem constructor, unless
    * setSiteCertificate changes it.
    */
   private boolean                   isSiteCertificate;
   private EncryptedPrivateKeyInfoItem epkiItem;
   private BERObject                 udfBER;
   /**
    * Vector of CertificateItem. Element 0 is the one read by equalsCert, parseSubAltNames and the
    * personal entry of getKeyItemsForCertChain. It is null after the certificate-request
    * constructor, or after the single-certificate constructor with a null certificate.
    */
   private Vector                    certificatesChain; 
   private CertificateRequestItem    certReq;
   private boolean                   hasCRL;
   private String                    desKey;

   /**
    * Cached subject alternative names. They stay null until parseSubAltNames or setSubAltNames
    * supplies a non-empty value.
    */
   private String                    subAltEmail = null;
   private String                    subAltIP    = null;
   private String                    subAltDNS   = null;

   /**
    * Set on the first parse attempt, whether it succeeds or not, so the getters decode the
    * certificate at most once.
    */
   private boolean                   subAltNamesParsed = false;

   //-----------------------------------
   // The constructor
   //-----------------------------------

   public KeyItem()  {

      // Delegates to the chain constructor with nulls. The result has an empty, non-null chain, no
      // private key and every flag false.
      this(null,
                    (short)0,
                    (short)0,
                    null,
                    (Vector)null,
                    null,
                    false,
                    false);

   }



   public KeyItem(String           keyLabel,
           short            uniqueId,
           short            keySize,
           EncryptedPrivateKeyInfoItem epkiItem,
           Vector           certificatesChain,
           BERObject        udfBER,
           boolean          isTrustedRoot,
           boolean          isDefault)  {

      itemType          = RSA_KEY_ENTRY;
      this.keyLabel     = keyLabel;
      this.uniqueId     = uniqueId;
      this.keySize      = keySize;
      this.epkiItem     = epkiItem;
      // Copies the elements into a new Vector owned by this item, so later changes to the caller's
      // Vector do not reach the chain.
      this.setCertificateChain(certificatesChain);
      this.udfBER       = udfBER;
      this.isTrustedRoot= isTrustedRoot;
      this.isDefault    = isDefault;

      if (udfBER != null) {
         isUserDefinedFieldPresent = true;
      }
      else {
         isUserDefinedFieldPresent = false;
      }
      if ( (this.certificatesChain != null) && (!this.certificatesChain.isEmpty()) ) {
         hasCertificate = true;
      }
      else {
         hasCertificate = false;
      }
      isSiteCertificate = false;
 
      if (epkiItem != null) {
         hasPrivateKey = true;
      }
      else {
         hasPrivateKey = false;
      }

      certReq   = null;
      desKey    = null;
      hasCRL    = false;

   }



   public KeyItem(String           keyLabel,
           short            uniqueId,
           short            keySize,
           EncryptedPrivateKeyInfoItem epkiItem,
           CertificateItem[] certItem,
           BERObject        udfBER,
           boolean          isTrustedRoot,
           boolean          isDefault)  {

      itemType          = RSA_KEY_ENTRY;
      this.keyLabel     = keyLabel;
      this.uniqueId     = uniqueId;
      this.keySize      = keySize;
      this.epkiItem     = epkiItem;
      this.setCertificateChain(certItem);
      this.udfBER       = udfBER;
      this.isTrustedRoot= isTrustedRoot;
      this.isDefault    = isDefault;

      if (udfBER != null) {
         isUserDefinedFieldPresent = true;
      }
      else {
         isUserDefinedFieldPresent = false;
      }
      if ( (certificatesChain != null) && (!certificatesChain.isEmpty()) ) {
         hasCertificate = true;
      }
      else {
         hasCertificate = false;
      }
      isSiteCertificate = false;
 
      if (epkiItem != null) {
         hasPrivateKey = true;
      }
      else {
         hasPrivateKey = false;
      }

      certReq   = null;
      desKey    = null;
      hasCRL    = false;

   }



   /**
    * Builds a site certificate entry with no private key that is neither trusted nor default. A
    * null certItem leaves the chain null rather than empty, because addCertificate returns before
    * creating the Vector.
    */
   public KeyItem(String           keyLabel,
           short            uniqueId,
           short            keySize,
           CertificateItem  certItem) {

      itemType          = RSA_KEY_ENTRY;
      this.keyLabel     = keyLabel;
      this.uniqueId     = uniqueId;
      this.keySize      = keySize;
      this.epkiItem     = null;
      addCertificate(certItem);
      this.udfBER       = null;
      this.isTrustedRoot= false;
      this.isDefault    = false;
      isUserDefinedFieldPresent = false;


      if (certItem != null) {
         hasCertificate = true;
      }

      else {
         hasCertificate = false;
      }

      isSiteCertificate = true;

      hasPrivateKey = false;

      this.certReq      = null;
      this.desKey       = null;
      this.hasCRL       = false;

   }



   /**
    * Builds an entry for a pending certificate request. The chain is null, so hasCertificate is
    * false and getKeyItemsForCertChain returns just this item.
    */
   public KeyItem(String           keyLabel,
           short            uniqueId,
           short            keySize,
           EncryptedPrivateKeyInfoItem epkiItem,
           CertificateRequestItem certReq,
           BERObject        udfBER)  {

      itemType          = RSA_KEY_ENTRY;
      this.keyLabel     = keyLabel;
      this.uniqueId     = uniqueId;
      this.keySize      = keySize;
      this.epkiItem     = epkiItem;
      this.certificatesChain = null;
      this.udfBER       = udfBER;
      this.isTrustedRoot= false;
      this.isDefault    = false;

      if (udfBER != null) {
         isUserDefinedFieldPresent = true;
      }
      else {
         isUserDefinedFieldPresent = false;
      }
      hasCertificate = false;
      isSiteCertificate = false;
 
      if (epkiItem != null) {
         hasPrivateKey = true;
      }
      else {
         hasPrivateKey = false;
      }

      this.certReq   = certReq;
      desKey         = null;
      this.hasCRL    = false;

   }



   //---------------------------------------
   // Get Methods
   //---------------------------------------

   public boolean isDefault() {

      return isDefault;

   }



   public boolean isTrusted() {

      return isTrustedRoot;

   }



   public boolean isSiteCertificate() {

      return isSiteCertificate;

   }



   public int getItemType()  {

      return itemType;

   }



   public String getKeyLabel()  {

      return keyLabel;

   }



   public short getKeySize()  {

      return keySize;

   }



   public void setKeySize(short keySize)  {

      this.keySize = keySize;

   }



   /**
    * Returns the live Vector, not a copy, and it may be null.
    */
   public Vector getCertificateChain()  {

      return certificatesChain;

   }



   /**
    * The existing Vector is reused and cleared rather than replaced. Anyone holding the result of
    * getCertificateChain sees the new contents. hasCertificate is true when at least one element
    * is added, and false for a null or empty chain.
    */
   public void setCertificateChain(CertificateItem[] certItems) {

      if (certificatesChain == null) {
         certificatesChain = new Vector();
      }
      else {
         certificatesChain.removeAllElements();
      }
      hasCertificate = false;

      if (certItems != null) {
         for (int i = 0; i < certItems.length; i++) {
            certificatesChain.addElement(certItems[i]);
            hasCertificate = true;
         }
      }

   }



   /**
    * Works like the array form. Each element is cast to CertificateItem, so any other element type
    * throws ClassCastException.
    */
   public void setCertificateChain(Vector certVector) {

      if (certificatesChain == null) {
         certificatesChain = new Vector();
      }
      else {
         certificatesChain.removeAllElements();
      }
      hasCertificate = false;

      if (certVector != null) {
         for (int i = 0; i < certVector.size(); i++) {
            CertificateItem item = (CertificateItem) certVector.elementAt(i);
            certificatesChain.addElement(item);
            hasCertificate = true;
         }
      }

   }



   /**
    * Appends to the end of the chain and returns the new chain length, for example 1 for the first
    * certificate. A null certificate is ignored: the method returns 0 and does not create the
    * Vector.
    */
   public int addCertificate(CertificateItem certItem) {

      if (certItem == null) {
         return 0;
      }

      if (certificatesChain == null) {
         certificatesChain = new Vector();
      }

      certificatesChain.addElement(certItem);
      hasCertificate = true;

      return certificatesChain.size();

      
   }



   /**
    * hasCertificate is tested first, so size() is not reached on a null chain when the flag is
    * false.
    */
   public boolean hasMultipleCertificateChain() {

      return (hasCertificate && certificatesChain.size() > 1);

   }



   /**
    * Splits the chain into one KeyItem per certificate, in chain order. Each new item is trusted,
    * holds only its own certificate and key size, and stores that certificate's encoding as its
    * user-defined field. Only the first item inherits this item's label and private key. A
    * three-certificate chain therefore gives one labelled personal entry followed by two
    * unlabelled trusted ones. A null chain yields an array holding only this item, and an empty
    * chain yields an empty array.
    */
   public KeyItem[] getKeyItemsForCertChain() {

      if (certificatesChain == null) {

         return new KeyItem[] {this};

      }

      int length           = certificatesChain.size();
      KeyItem[] keyItems   = new KeyItem[length];
      for (int i = 0; i < length; i++) {

         CertificateItem cert = (CertificateItem) certificatesChain.elementAt(i);
         KeyItem newKeyItem   = new KeyItem(null,
                                            (short)0,
                                            (short)0,
                                            null,
                                            (Vector)null,
                                            new BERObject(cert.getEncoded()), //userDefinedField
                                            true,                             // TrustedRoot
                                            false);                           // isDefault

         newKeyItem.addCertificate(cert);
         newKeyItem.setKeySize(cert.getKeySize());

         //
         // Only set the first one as a personal certificate
         //
         if (i == 0) {

            newKeyItem.setKeyLabel(this.keyLabel);
            newKeyItem.setEncryptedPrivateKeyInfoItem(this.epkiItem);

         }

         keyItems[i] = newKeyItem;

      }

      return keyItems;

   }



   public EncryptedPrivateKeyInfoItem getEncryptedPrivateKeyInfoItem() {

      return epkiItem;

   }



   public BERObject getUserDefinedFields()  {

      return udfBER;

   }



   public CertificateRequestItem getCertificateRequestItem() {

      return certReq;

   }



   public String getDESKey() {

      return desKey;

   }



   public boolean hasPrivateKey()  {

      return hasPrivateKey;

   }



   public void setHasPrivateKey( boolean flag )   {

      hasPrivateKey = flag;

   }



   public boolean hasCertificate()  {

      return hasCertificate;

   }



   /**
    * Checks each certificate in the chain and returns true at the first one whose isExpired is
    * true. A null or empty chain gives false.
    */
   public boolean containExpiredCertificate() {

     if (certificatesChain != null) {
        int length = certificatesChain.size();
        for (int i = 0; i < length; i++) {
           if ( ((CertificateItem)certificatesChain.elementAt(i)).isExpired()) {
              return true;
           }
        }
     }

     return false;
   }



   public boolean hasUserDefinedFields()  {

      return isUserDefinedFieldPresent;

   }



   public String toString()   {


      return paramString();
   }


   
   public String paramString()   {


      // super.toString() is Object's class-name-and-hash form. The chain prints through
      // Vector.toString, which calls toString on each CertificateItem.
      return (super.toString() +
              ", type=" + itemType +
              ", keyLabel=" + keyLabel +
              ", isDefault=" + isDefault +
              ", isTrusted=" + isTrustedRoot +
              ", isPrivateKeyPresent=" + hasPrivateKey +
              ", keySize=" + keySize +
              ", certificate=" + certificatesChain +
              ", certificateRequest=" + certReq);

   }



   //---------------------------------------
   // Set Methods
   //---------------------------------------


   public void setEncryptedPrivateKeyInfoItem(EncryptedPrivateKeyInfoItem epki) {

      // A null argument is ignored, so this cannot clear the key. After construction,
      // setHasPrivateKey is the only way to make hasPrivateKey false.
      if (epki != null) {
         this.epkiItem = epki;
         hasPrivateKey = true;
      }

   }




   public void setKeyLabel(String newKeyLabel) {

      this.keyLabel = newKeyLabel;

   }

   
   public void setTrusted(boolean trustedFlag) {

      this.isTrustedRoot=trustedFlag;

   }



   public void setDefault(boolean defaultFlag) {

      this.isDefault=defaultFlag;

   }



   /**
    * Compares only the fingerprints of the first certificate in each chain. Two items without
    * certificates count as equal, and an item with a certificate never equals one without. keyItem
    * must not be null.
    */
   public boolean equalsCert(KeyItem keyItem) {

      if (hasCertificate && keyItem.hasCertificate()) {

         String fingerPrint = 
            ((CertificateItem) certificatesChain.elementAt(0)).getFingerPrint();
         String keyFingerPrint =
            ((CertificateItem) keyItem.getCertificateChain().elementAt(0)).getFingerPrint();
         if (fingerPrint.equals(keyFingerPrint)) {

            return true;

         }

         else {

            return false; 

         }
      }
      
      else if (!hasCertificate && !keyItem.hasCertificate()) {

         return true;

      }

      else {

         return false;

      }

   }



   public void setSiteCertificate(boolean flag)        {

      isSiteCertificate = flag;
   
   }



   //
   // Routines to get the subjectAlternativeName from the certificate
   //



   public String getSubAltEmail() {

      // Lazy decode: the first call to any of the three getters parses all three names together.
      if (!subAltNamesParsed) {

         parseSubAltNames();

      }

      return subAltEmail;

   }



   public String getSubAltIP() {

      if (!subAltNamesParsed) {

         parseSubAltNames();

      }

      return subAltIP;

   }



   public String getSubAltDNS() {

      if (!subAltNamesParsed) {

         parseSubAltNames();

      }

      return subAltDNS;

   }



   /**
    * Only non-empty arguments overwrite. A null or empty value keeps whatever was stored before,
    * so parsing a certificate with no IP name leaves an earlier subAltIP in place.
    */
   public void setSubAltNames(String subAltEmail, String subAltIP, String subAltDNS) {

      if (subAltEmail != null && subAltEmail.length() > 0) {
         this.subAltEmail = new String(subAltEmail);
      }

      if (subAltIP != null && subAltIP.length() > 0) {
         this.subAltIP = new String(subAltIP);
      }

      if (subAltDNS != null && subAltDNS.length() > 0) {
         this.subAltDNS = new String(subAltDNS);
      }
   }



   /**
    * Decodes the first chain certificate with the X509 classes and reads at most one email, one IP
    * and one DNS name from its SubjectAlternativeName extension.
    */
   public void parseSubAltNames() {

      KMUtil.debugMsg("KeyItem::parseSubAltNames 0000");

      // Marked before decoding so that a failure is not retried through the getters.
      subAltNamesParsed = true;

      // Without a certificate nothing is decoded and the cached names stay as they are.
      if (hasCertificate) {

         CertificateItem certItem = (CertificateItem) certificatesChain.elementAt(0);

         try {

            String email = null;
            String ip = null;
            String dns = null;

            KMUtil.debugMsg("KeyItem::parseSubAltNames 0100");

            X509CertImpl x509CertImpl     = new X509CertImpl(certItem.getEncoded());

            KMUtil.debugMsg("KeyItem::parseSubAltNames 0110");

            X509CertInfo x509CertInfo     = (X509CertInfo)x509CertImpl.get("x509.info");


            KMUtil.debugMsg("KeyItem::parseSubAltNames 0120");

            CertificateExtensions     exts    = (CertificateExtensions)x509CertInfo.get("extensions");


            KMUtil.debugMsg("KeyItem::parseSubAltNames 0130");

            if (exts != null) {

               SubjectAlternativeNameExtension san = (SubjectAlternativeNameExtension)exts.get("SubjectAlternativeName");

               KMUtil.debugMsg("KeyItem::parseSubAltNames 0150");

               GeneralNames gnames                  = (GeneralNames)san.get("subject_name");

               if (gnames != null) { 

                  KMUtil.debugMsg("KeyItem::parseSubAltNames 0160");


                  // rfc822Name is used to specify an Internet email address. 
                  // By convention, the email address is formatted according
                  // to RFC 822.
                  // 

                  GeneralName gname;


                  //
                  //      Only one Alt name of each type (Email, IPAddress, DNS) is read.
                  //


                  // 1 = rfc822Name
                  gname = gnames.getGeneralName(1);
   
                  if (gname != null) {

                     // strip the type prefix from the string form
                     email = gname.toString().substring(12);

                  }

   
                  KMUtil.debugMsg("KeyItem::parseSubAltNames 0180");

                  // 7 = iPAddress
                  gname = gnames.getGeneralName(7);

                  if (gname != null) {

                     // The IP value comes from IPAddressName.getName instead of trimming toString,
                     // as is done for the email and DNS names.
                     ip = ((IPAddressName)gname.getName()).getName();

                  }



                  KMUtil.debugMsg("KeyItem::parseSubAltNames 0200");

                  // 2 = dNSName; the type prefix is removed from the front of the string
                  gname = gnames.getGeneralName(2);

                  if (gname != null) {

                     dns = gname.toString().substring(9);

                  }

               }   // gnames
            }      // exts

            KMUtil.debugMsg("KeyItem::parseSubAltNames 0300");

            // Called once with all three results; any result that stayed null leaves its field
            // untouched.
            setSubAltNames(email, ip, dns);

         }
         catch(Exception ex) {

            // Any exception from decoding or from the casts above is logged here and swallowed.
            // setSubAltNames is then skipped, so the cached names keep their earlier values.
            KMUtil.debugMsg("KeyItem::parseSubAltNames 8000, Exception=" + ex);


         }

      }

      KMUtil.debugMsg("KeyItem::parseSubAltNames 9999");

   }

}
