/*
 * Holds at most one PKCS#12 key entry in memory: a private key, its X.509 chain and a list of
 * aliases where index 0 is the key entry and later indexes name chain certificates. An entry comes
 * from engineSetKeyEntry, which builds aliases from the given alias and the chain's subjects, or
 * from engineLoad, which parses a PKCS#12 stream; engineStore writes it back out as PKCS#12. The
 * validEntry flag gates every read of the entry.
 */
package com.ibm.spi;

import com.ibm.cfwk.pkcs.PKCS12PBE;
import com.ibm.cfwk.pki.X509Cert;
import com.ibm.cfwk.pki.X509Chain;
import com.ibm.cfwk.tools.PrivateKeyAndCertificateChain;
import com.ibm.gsk.ikeyman.basic.KeyStoreManager;
import com.ibm.security.x509.X509CertImpl;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

public class PKCS12Spi extends KeyStoreSpi {
   /**
    * After engineSetKeyEntry its length equals the size of aliases; after engineLoad the two come
    * from separate parts of the file.
    */
   private X509Certificate x509Cert[] = null;
   private Key rsaKey = null;
   private Vector aliases = null;
   /**
    * False until a set or load succeeds; while false, lookups return null, false or 0 and
    * engineStore throws.
    */
   private boolean validEntry = false;
   
   
   public PKCS12Spi() {
      super();
      validEntry = false;
   }
   
   public Enumeration engineAliases() {
      // Returns null, not an empty enumeration, when no entry is held.
      if (validEntry) return aliases.elements();
      else return null;
   }
   public boolean engineContainsAlias(String alias) {
      if (validEntry) return aliases.contains(alias); 
      else return false;
   }
   /**
    * Ignores the alias: any call, even for an unknown name, hides the whole entry; the old key,
    * chain and aliases stay in their fields until replaced.
    */
   public void engineDeleteEntry(String alias){
         validEntry = false;
   }
   public Certificate engineGetCertificate(String alias) {
      int i;
      
      if (validEntry) {
         if (aliases.contains(alias)) {
            // The alias position doubles as the chain position; with aliases ["mykey", "Root CA"],
            // asking for "Root CA" returns x509Cert[1].
            i = aliases.indexOf(alias);
           return x509Cert[i];
         }
      }
      
      return null;
   }
   public String engineGetCertificateAlias(Certificate cert){
      int i;
      
      if (!validEntry) return null;
      if (!(cert instanceof X509Certificate)) return null;
      PublicKey cpk = ((X509Certificate)cert).getPublicKey();
      for (i=0;i<x509Cert.length;i++) {
         try {
            // Matches on the public key only, so the first chain certificate with an equal key
            // gives the alias; any exception stops the search with null.
            if (cpk.equals(x509Cert[i].getPublicKey())) {
               return (String) aliases.elementAt(i);
            }
         } catch (Exception pke) {
            return null;
         }
      }
      return null;
   }
   public Certificate[] engineGetCertificateChain(String alias){
      if (validEntry) {
         return x509Cert;
      } 
      return null;      
   }
   
   public Date engineGetCreationDate(String alias)  {
      return null;
   }
   
   public Key engineGetKey(String alias, char[] password){
      if (validEntry) {
         // Alias and password are ignored; the one held key is returned for any name, as the whole
         // chain is above.
         return rsaKey;
      }
      return null;
   }
   public boolean engineIsCertificateEntry(String alias) {
      if (!validEntry) return false;
      if (aliases.contains(alias) && !aliases.elementAt(0).equals(alias)) return true;
      else return false;
   }
   public boolean engineIsKeyEntry(String alias) {
      if (!validEntry) return false;
      // Only index 0, the alias passed to engineSetKeyEntry or the first friendly name loaded, is
      // the key entry.
      if (aliases.elementAt(0).equals(alias)) return true;
      else return false;
   }   
   
   public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
      throw new KeyStoreException("Method not supported, PKCS#12 cannot contain trusted cert entries");
   }
   
   public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate chain[]) throws KeyStoreException {
      int i;
      int startSubst;
      int endSubst;

      
      // Checked first, so a key of another format leaves any held entry as it was; the password
      // argument is never used or stored.
      if (!key.getFormat().equals("PKCS#8")) {
         throw new KeyStoreException("Key does not support PKCS#8 encoding");
      }
      // The names are gathered apart, so a chain that is refused leaves any earlier entry as it was.
      Vector names = new Vector(chain.length);
      
      for (i = 0; i<chain.length; i++) {
         if (!(chain[i] instanceof X509Certificate)) {
            throw new KeyStoreException("Chain not X.509");
         }
      }
       
      names.add(alias);
      // Friendly names of the remaining chain entries come from the subject's CN or OU
      for (i=1; i<chain.length; i++) {
         // Prefixes are tried in the order cn=, CN=, ou=, OU=; for subject "CN=Root CA,
         // O=Example", "CN=" is at 0 and ", " at 10, giving "Root CA", and with no later ", " the
         // rest of the string is taken. The subject of chain[0] is not read, as the caller's alias
         // names it.
         String sub= ((X509Certificate)chain[i]).getSubjectDN().getName();
         if ((startSubst = sub.indexOf("cn=")) != -1) {
         } else {
            if ((startSubst = sub.indexOf("CN=")) != -1) {
            } else {
               if ((startSubst = sub.indexOf("ou=")) != -1) {
               } else {
                  if ((startSubst = sub.indexOf("OU=")) != -1) {
                  } else throw new KeyStoreException("Cannot find a suitable friendly name");
               }
            }
         }
         if ((endSubst = sub.indexOf(", ",startSubst)) == -1) {
            names.add(sub.substring(startSubst+3));
         } else {
            names.add(sub.substring(startSubst+3,endSubst));
         }
      }
      // The chain is copied into an X509Certificate[], so a plain Certificate[] holding X.509
      // certificates is taken as well.
      x509Cert= Arrays.copyOf(chain, chain.length, X509Certificate[].class);
      rsaKey = key;
      aliases = names;
      validEntry = true;
   }
   
   public void engineSetKeyEntry(String alias, byte[] key, Certificate chain[]) throws KeyStoreException {
     throw new KeyStoreException("Method not supported");
   }
   
   public int engineSize() {
      if (validEntry) return aliases.size();
      else return 0;
   }
   
   public void engineStore(OutputStream os, char[] password) throws IOException, CertificateException {
      byte p12[];
      int i;
      int iterations = 1000;
      
      if (!validEntry) throw new CertificateException("Nothing to make a PKCS#12 out of.");
      
      if ((rsaKey != null) && (x509Cert != null) && (aliases != null)) {
         String cryptoAlg = null;
         byte bagIds[] = { 2, 3, 4 };
         String friendlyNames[] = new String[aliases.size()];
         for (i=0;i<aliases.size();i++) {
            friendlyNames[i]=(String)aliases.elementAt(i);
         }
         
         X509Chain chain;
         try {
              X509Cert localChain[] = new X509Cert[x509Cert.length];
              for (i=0;i<x509Cert.length;i++) {
                 localChain[i] = new X509Cert(x509Cert[i].getEncoded());
              }
              chain = new X509Chain(localChain);
         } catch (Exception e) {
            throw new CertificateException("Error during encoding of X.509 Certificates, "+e.getMessage());
         }
         
         try {
            cryptoAlg = PKCS12PBE.SHA1_3DES3;
            // Friendly names go in alias order, so friendlyNames[i] pairs with chain certificate
            // i; the char[] password is turned into a String for the builder.
            p12 = new PrivateKeyAndCertificateChain(rsaKey.getEncoded(),
                  chain,
                  friendlyNames,
                  bagIds).makePKCS12PDU(new String(password),
                  cryptoAlg, 
                  null,
                  iterations);
         } catch (Exception e) {
            e.printStackTrace();
            throw new CertificateException("Error during creation of PKCS#12 object: "+e.getMessage());
         }
         
         os.write(p12);
         os.flush();
      } else throw new CertificateException("Some components are missing.");
   }
   
   public void engineLoad(InputStream is, char[] password) throws IOException, CertificateException {
      PrivateKeyAndCertificateChain pkcs12 = null;
      int i;
      
      // A null stream returns at once and keeps any entry already held, rather than emptying the
      // store.
      if (is == null) return;
      int len;
      byte buf[] = new byte[4096];
      
      byte p12[] = null;
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      BufferedInputStream bis = new BufferedInputStream(is);
      // The whole stream is read into memory in 4096-byte pieces before parsing; closing the
      // buffered wrapper also closes the caller's stream.
      while ((len =bis.read(buf)) != -1) {
         bos.write(buf,0,len);
      }
      bis.close();
      bos.flush();
      p12 = bos.toByteArray();
      
      try {
         pkcs12 = new PrivateKeyAndCertificateChain(p12,new String(password));
      } catch (Exception e) {
         e.printStackTrace();
         throw new CertificateException("PKCS#12 load error: "+e.getMessage());
      }
      
      X509Cert cchain[] = pkcs12.getCertificateChain().getCertArray();
      X509Certificate certs[] = new X509CertImpl[cchain.length];
      for (i=0;i<cchain.length;i++) {
         certs[i] = new X509CertImpl(cchain[i].getEncoded());
      }
      Key key;
      try {
         byte [] encodedKey = pkcs12.getPrivateKey();
         // The key is always decoded as RSA through KeyStoreManager's JCE provider, so a file
         // holding another key type fails here with CertificateException.
         key = KeyFactory.getInstance("RSA",KeyStoreManager.JCEProvider).generatePrivate(new PKCS8EncodedKeySpec(encodedKey));
      } catch (Exception e) {
         throw new CertificateException("Error during encoding of Private Key, "+e.getMessage());
      }
      
      String [] fnames = pkcs12.getFriendlyNames();
      // Aliases follow the file's friendly-name order; the other methods treat aliases[0] as the
      // key entry and aliases[i] as naming certs[i].
      aliases = new Vector(fnames.length);
      for (i=0; i<fnames.length;i++) {
          aliases.add(fnames[i]);
      }
      // The chain and key are kept and the flag set only here, after every step that can throw, so a
      // failed load leaves the store as it was.
      x509Cert = certs;
      rsaKey = key;
      validEntry= true;
   }
}
