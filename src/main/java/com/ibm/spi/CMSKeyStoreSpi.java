/*
 * Keeps key entries, trusted certificates and certificate requests with their private keys in an
 * ordered in-memory map. It serializes that map, the default alias and the password expiry time
 * into one body and encrypts it. engineStore writes a fixed magic header, a random salt and IV,
 * then the AES-GCM ciphertext; engineLoad reverses each step and rebuilds the map, so the two must
 * agree on field order. The password of the last load or successful store is kept for stashing.
 * The file-name, class and CMS variants all pass through the stream load and store.
 */
package com.ibm.spi;

import com.ibm.gsk.ikeyman.basic.DNItem;
import com.ibm.gsk.ikeyman.basic.KeyStoreManager;
import com.ibm.security.pkcs10.CertificationRequest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The SPI of the CMS and SSLight key databases: key entries, trusted certificates, certificate
 * requests with their keys, a default key, a trusted flag, site certificates (SSLight) and a
 * password expiry time. The database is written whole, encrypted and authenticated with AES-GCM
 * under a key derived from its password (PBKDF2), so a wrong password fails to load.
 */
public class CMSKeyStoreSpi extends KeyStoreSpi implements IBMKeyStoreSpi {

	/** The IOException message of a load whose password has expired. */
	public static final String PASSWORD_EXPIRED = "Key database password expired";

	/**
	 * The magic is written in the clear before salt and IV, and it is also bound into GCM as
	 * additional authenticated data.
	 */
	private static final byte[] MAGIC = "IKMKDB01".getBytes(StandardCharsets.US_ASCII);
	/**
	 * These kind values are written into the file, so changing them makes existing files read
	 * wrongly.
	 */
	private static final int KEY_ENTRY = 1, CERT_ENTRY = 2, REQ_ENTRY = 3;
	/**
	 * Each stashed password byte is XORed with this mask, and applying it again restores the byte.
	 */
	private static final byte STASH_MASK = (byte) 0xf5;

	/**
	 * One alias's record. Key entries hold key and chain, certificate entries a one-element chain,
	 * and request entries a request and key.
	 */
	private static class Entry {
		int kind;
		PrivateKey key;
		Certificate[] chain;
		byte[] request;
		boolean trusted;
		boolean site;
		/**
		 * Defaults to construction time; engineLoad replaces it with the stored date.
		 */
		Date date = new Date();
	}

	/**
	 * Insertion order is kept for enumeration and storing, and replacing an alias keeps its
	 * original position.
	 */
	private Map entries = new LinkedHashMap();
	/**
	 * Null when there is no default; written as an empty string and turned back to null on load.
	 */
	private String defaultAlias = null;
	/**
	 * 0 means no expiry; otherwise the value is milliseconds since the epoch.
	 */
	private long expireTime = 0;
	private char[] password = null;
	/**
	 * Set by every engineLoad call, even one with a null stream or one that later fails.
	 */
	private boolean initialized = false;

	private Entry entry(String alias) {
		return (Entry) entries.get(alias);
	}

	//---- KeyStoreSpi

	public Key engineGetKey(String alias, char[] password) {
		Entry e = entry(alias);
		// Key and request entries return their key; certificate entries have none and yield null.
		return (e == null) ? null : e.key;
	}

	public Certificate[] engineGetCertificateChain(String alias) {
		Entry e = entry(alias);
		// Only key entries return a chain, as a copy of the array.
		return (e == null || e.kind != KEY_ENTRY) ? null : e.chain.clone();
	}

	public Certificate engineGetCertificate(String alias) {
		Entry e = entry(alias);
		// The first chain element is the entry's own certificate; request entries have no chain
		// and yield null.
		return (e == null || e.chain == null) ? null : e.chain[0];
	}

	public Date engineGetCreationDate(String alias) {
		Entry e = entry(alias);
		return (e == null) ? null : e.date;
	}

	public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
		if (!(key instanceof PrivateKey) || chain == null || chain.length == 0) {
			throw new KeyStoreException("A private key with its certificate chain is required");
		}
		Entry e = new Entry();
		e.kind = KEY_ENTRY;
		e.key = (PrivateKey) key;
		// The chain array is copied, so later changes to the caller's array do not reach the
		// entry.
		e.chain = chain.clone();
		// Replaces any existing entry under the alias, whatever its kind.
		entries.put(alias, e);
	}

	public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
		throw new KeyStoreException("Method not supported");
	}

	public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
		Entry old = entry(alias);
		// A certificate may replace another certificate entry but not a key or request entry.
		if (old != null && old.kind != CERT_ENTRY) {
			throw new KeyStoreException("Alias " + alias + " already names a key entry");
		}
		Entry e = new Entry();
		e.kind = CERT_ENTRY;
		e.chain = new Certificate[] { cert };
		// New certificate entries start trusted; engineSetSiteCertificateEntry clears the flag
		// afterwards.
		e.trusted = true;
		entries.put(alias, e);
	}

	public void engineDeleteEntry(String alias) {
		entries.remove(alias);
		// Deleting the default key entry also clears the default.
		if (alias.equals(defaultAlias)) {
			defaultAlias = null;
		}
	}

	public Enumeration engineAliases() {
		// Enumerates a copy of the keys, so entries can be deleted during the enumeration.
		return Collections.enumeration(new ArrayList(entries.keySet()));
	}

	public boolean engineContainsAlias(String alias) {
		return entries.containsKey(alias);
	}

	public int engineSize() {
		return entries.size();
	}

	public boolean engineIsKeyEntry(String alias) {
		Entry e = entry(alias);
		return e != null && e.kind == KEY_ENTRY;
	}

	public boolean engineIsCertificateEntry(String alias) {
		Entry e = entry(alias);
		return e != null && e.kind == CERT_ENTRY;
	}

	public String engineGetCertificateAlias(Certificate cert) {
		for (Iterator it = entries.entrySet().iterator(); it.hasNext();) {
			Map.Entry me = (Map.Entry) it.next();
			Entry e = (Entry) me.getValue();
			// Only the first certificate of each chain is compared, and the first matching alias
			// in insertion order wins.
			if (e.chain != null && e.chain[0].equals(cert)) {
				return (String) me.getKey();
			}
		}
		return null;
	}

	public void engineStore(OutputStream os, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
		if (password == null) {
			throw new IOException("A password is required");
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bos);
		out.writeLong(expireTime);
		out.writeUTF(defaultAlias == null ? "" : defaultAlias);
		out.writeInt(entries.size());
		for (Iterator it = entries.entrySet().iterator(); it.hasNext();) {
			Map.Entry me = (Map.Entry) it.next();
			Entry e = (Entry) me.getValue();
			out.writeUTF((String) me.getKey());
			out.writeByte(e.kind);
			out.writeBoolean(e.trusted);
			out.writeBoolean(e.site);
			out.writeLong(e.date.getTime());
			// Per entry, the request comes first (requests only), then the key algorithm and
			// encoded key (when a key is present), then the chain (all kinds but requests);
			// engineLoad reads them in this order.
			if (e.kind == REQ_ENTRY) {
				writeBytes(out, e.request);
			}
			if (e.key != null) {
				out.writeUTF(e.key.getAlgorithm());
				writeBytes(out, e.key.getEncoded());
			}
			if (e.kind != REQ_ENTRY) {
				out.writeInt(e.chain.length);
				for (int i = 0; i < e.chain.length; i++) {
					writeBytes(out, e.chain[i].getEncoded());
				}
			}
		}
		out.flush();
		// A fresh 16-byte salt and 12-byte IV on each store give a new key and nonce every time
		// the file is written.
		byte[] salt = new byte[16];
		byte[] iv = new byte[12];
		SecureRandom random = new SecureRandom();
		random.nextBytes(salt);
		random.nextBytes(iv);
		try {
			Cipher c = cipher(Cipher.ENCRYPT_MODE, password, salt, iv);
			// Layout: 8-byte magic, 16-byte salt, 12-byte IV, then the ciphertext with its 16-byte
			// GCM tag appended by doFinal.
			os.write(MAGIC);
			os.write(salt);
			os.write(iv);
			os.write(c.doFinal(bos.toByteArray()));
			os.flush();
		} catch (GeneralSecurityException e) {
			throw new IOException(e.toString());
		}
		// The password is remembered only after the write has succeeded.
		this.password = password.clone();
	}

	public void engineLoad(InputStream is, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
		// All state is reset before reading, so a failed load leaves an empty store instead of the
		// previous contents.
		entries = new LinkedHashMap();
		defaultAlias = null;
		expireTime = 0;
		this.password = (password == null) ? null : password.clone();
		initialized = true;
		// A null stream creates an empty store.
		if (is == null) {
			return;
		}
		DataInputStream raw = new DataInputStream(is);
		byte[] magic = new byte[MAGIC.length];
		byte[] salt = new byte[16];
		byte[] iv = new byte[12];
		raw.readFully(magic);
		if (!java.util.Arrays.equals(magic, MAGIC)) {
			throw new IOException("Not a key database");
		}
		raw.readFully(salt);
		raw.readFully(iv);
		byte[] body;
		try {
			// GCM checks the tag in doFinal, so a wrong password or any changed byte, including
			// the header through the AAD, fails here.
			body = cipher(Cipher.DECRYPT_MODE, password, salt, iv).doFinal(raw.readAllBytes());
		} catch (GeneralSecurityException e) {
			throw new IOException("Keystore was tampered with, or password was incorrect");
		}
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		expireTime = in.readLong();
		defaultAlias = in.readUTF();
		// An empty default alias was written for null and becomes null again.
		if (defaultAlias.length() == 0) {
			defaultAlias = null;
		}
		for (int n = in.readInt(); n > 0; n--) {
			String alias = in.readUTF();
			Entry e = new Entry();
			e.kind = in.readByte();
			e.trusted = in.readBoolean();
			e.site = in.readBoolean();
			e.date = new Date(in.readLong());
			if (e.kind == REQ_ENTRY) {
				e.request = readBytes(in);
			}
			// Both key and request entries carry a key.
			if (e.kind != CERT_ENTRY) {
				String algorithm = in.readUTF();
				try {
					// The key is rebuilt through a KeyFactory for the stored algorithm name, e.g.
					// RSA, from its PKCS#8 bytes.
					e.key = KeyFactory.getInstance(algorithm).generatePrivate(new PKCS8EncodedKeySpec(readBytes(in)));
				} catch (GeneralSecurityException ex) {
					throw new IOException(ex.toString());
				}
			}
			if (e.kind != REQ_ENTRY) {
				e.chain = new Certificate[in.readInt()];
				for (int i = 0; i < e.chain.length; i++) {
					e.chain[i] = cf.generateCertificate(new ByteArrayInputStream(readBytes(in)));
				}
			}
			entries.put(alias, e);
		}
	}

	private static Cipher cipher(int mode, char[] password, byte[] salt, byte[] iv) throws GeneralSecurityException {
		// PBKDF2 with HMAC-SHA256 and 20000 iterations turns password and salt into a 256-bit AES
		// key; store and load must use the same parameters.
		byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
				.generateSecret(new PBEKeySpec(password, salt, 20000, 256)).getEncoded();
		Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
		// 128-bit tag; the magic is then added as AAD before any data, which GCM requires to come
		// first.
		c.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
		c.updateAAD(MAGIC);
		return c;
	}

	private static void writeBytes(DataOutputStream out, byte[] b) throws IOException {
		// Length-prefixed so readBytes knows how many bytes follow.
		out.writeInt(b.length);
		out.write(b);
	}

	private static byte[] readBytes(DataInputStream in) throws IOException {
		// Reads the 4-byte length, then exactly that many bytes; readFully fails at end of stream
		// instead of returning fewer.
		byte[] b = new byte[in.readInt()];
		in.readFully(b);
		return b;
	}

	/**
	 * The password expiry time (milliseconds since the epoch, 0 for none) of a database file.
	 */
	public static long getExpireTime(String keyfname, String keyfpwd) throws IOException {
		// A separate instance reads the file without touching this one, and the expiry is returned
		// even when it has passed.
		CMSKeyStoreSpi spi = new CMSKeyStoreSpi();
		try (InputStream is = new FileInputStream(keyfname)) {
			spi.engineLoad(is, (keyfpwd == null) ? null : keyfpwd.toCharArray());
		} catch (GeneralSecurityException e) {
			throw new IOException(e.toString());
		}
		return spi.expireTime;
	}

	//---- IBMKeyStoreSpi

	public String engineGetDefaultKeyEntry() {
		return defaultAlias;
	}

	public boolean engineIsDefaultKeyEntry(String alias) {
		// A null alias is never the default.
		return alias != null && alias.equals(defaultAlias);
	}

	public void engineSetDefaultKeyEntry(String alias) throws KeyStoreException {
		// Only key entries can become the default.
		if (!engineIsKeyEntry(alias)) {
			throw new KeyStoreException("No key entry " + alias);
		}
		defaultAlias = alias;
	}

	public boolean engineIsSiteCertificateEntry(String alias) {
		Entry e = entry(alias);
		return e != null && e.site;
	}

	public void engineSetSiteCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
		// Stored as a certificate entry, then marked as site and untrusted, so it counts as both a
		// certificate entry and a site entry.
		engineSetCertificateEntry(alias, cert);
		entry(alias).site = true;
		entry(alias).trusted = false;
	}

	/**
	 * Loads the named file. An expired password still loads the entries, so that the password can
	 * be changed, but ends in an IOException with the message PASSWORD_EXPIRED.
	 */
	public void engineLoad(String keyfname, String keyfpwd) throws IOException {
		try (InputStream is = new FileInputStream(keyfname)) {
			engineLoad(is, (keyfpwd == null) ? null : keyfpwd.toCharArray());
		} catch (GeneralSecurityException e) {
			throw new IOException(e.toString());
		}
		// Checked after loading, so the entries stay in place when this throws; an expiry one
		// second in the past throws, while 0 never does.
		if (expireTime != 0 && expireTime < System.currentTimeMillis()) {
			throw new IOException(PASSWORD_EXPIRED);
		}
	}

	public void engineLoadFromClass(InputStream is, char[] password) throws IOException, CertificateException, NoSuchAlgorithmException {
		// Class files use the same encrypted format as the stream load.
		engineLoad(is, password);
	}

	public void engineStoreAsClass(OutputStream os, char[] password, String type) throws IOException, CertificateException, NoSuchAlgorithmException {
		// The type argument does not change the written format.
		engineStore(os, password);
	}

	public boolean isInitialized() {
		return initialized;
	}

	/**
	 * Only the key stream is used: certificate requests are kept with the keys, and no revocation
	 * lists are held.
	 */
	public void engineLoadCMS(InputStream key, InputStream cert, InputStream crl, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
		engineLoad(key, password);
	}

	public void engineStoreCMS(String key, String cert, String crl, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
		// Only the key file name is written to; try-with-resources closes the stream even when
		// engineStore throws.
		try (OutputStream os = new FileOutputStream(key)) {
			engineStore(os, password);
		}
	}

	public void engineSetExpireTime(long expiredTime) {
		// Takes effect in the file at the next engineStore; 0 turns expiry off.
		expireTime = expiredTime;
	}

	public boolean engineIsCertReqEntry(String alias) {
		Entry e = entry(alias);
		return e != null && e.kind == REQ_ENTRY;
	}

	public void engineSetCertReqEntry(String alias, CertificationRequest req, Key pri) throws KeyStoreException {
		if (!(pri instanceof PrivateKey)) {
			throw new KeyStoreException("A private key is required");
		}
		Entry e = new Entry();
		e.kind = REQ_ENTRY;
		// Kept as encoded bytes and parsed again on each engineGetCertReqEntry.
		e.request = req.getEncoded();
		e.key = (PrivateKey) pri;
		entries.put(alias, e);
	}

	public CertificationRequest engineGetCertReqEntry(String alias) throws KeyStoreException {
		if (!engineIsCertReqEntry(alias)) {
			// Aliases that are not request entries yield null.
			return null;
		}
		try {
			return new CertificationRequest(entry(alias).request);
		} catch (IOException e) {
			throw new KeyStoreException(e.toString());
		}
	}

	public boolean engineIsTrusted(String alias) {
		Entry e = entry(alias);
		return e != null && e.trusted;
	}

	public void engineSetTrusted(String alias, boolean trusted) {
		Entry e = entry(alias);
		// An unknown alias is ignored.
		if (e != null) {
			e.trusted = trusted;
		}
	}

	/**
	 * The stash file holds the password's UTF-8 bytes, each masked with 0xF5.
	 */
	public void engineStashKeydbPwd(OutputStream os) throws IOException {
		// The password comes from the last load or successful store.
		if (password == null) {
			throw new IOException("No password to stash");
		}
		// The password becomes UTF-8 bytes; e.g. 'a' is 0x61, which the mask turns into 0x94.
		byte[] b = new String(password).getBytes(StandardCharsets.UTF_8);
		for (int i = 0; i < b.length; i++) {
			b[i] ^= STASH_MASK;
		}
		os.write(b);
		os.flush();
	}

	/**
	 * Creates a key pair and a self-signed certificate for the subject, kept as a key entry under
	 * the subject's common name; the first key entry becomes the default one.
	 */
	public void engineCreateNewSelfSignedCertificate(int version, String sigAlg, int keySize, DNItem subject, int validDays, int isCA, Vector crlUrls) throws KeyStoreException {
		try {
			// The returned array holds the private key at index 0 and the certificate at index 1.
			Object[] keyAndCert = KeyStoreManager.createSelfSignedCertificate(version, sigAlg, keySize, subject, validDays, null, null, null, isCA, crlUrls);
			// The alias is the subject's common name, so a later certificate with the same name
			// replaces this entry.
			engineSetKeyEntry(subject.getCommonName(), (Key) keyAndCert[0], password, new Certificate[] { (Certificate) keyAndCert[1] });
			// The default is set only when none exists yet.
			if (defaultAlias == null) {
				defaultAlias = subject.getCommonName();
			}
		} catch (KeyStoreException e) {
			// A KeyStoreException passes through as it is, and other failures are wrapped with
			// their text.
			throw e;
		} catch (Exception e) {
			throw new KeyStoreException(e.toString());
		}
	}
}
