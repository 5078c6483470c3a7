/*
 * Exercises IBMKeyStore's CMS and SSLight types directly, the PKCS12 key store of the IBMCMS
 * provider through java.security.KeyStore, and CopyFileFactory's file copy. Keys and certificates
 * come from keyAndCert and are saved to files or byte arrays, loaded into a fresh store, and
 * compared entry by entry. Rules checked include which alias may be the default, which entries may
 * overwrite others, password expiry and the stash encoding.
 */
package com.ibm.spi;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.gsk.ikeyman.basic.DNItem;
import com.ibm.gsk.ikeyman.basic.KeyStoreManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The CMS key store, the IBMCMS provider's PKCS12 key store and the locked copy that saves them.
 */
class CMSKeyStoreSpiTest {

	@TempDir
	Path dir;

	/**
	 * Returns the private key at index 0 and the X.509 certificate at index 1, as the casts in the
	 * tests expect.
	 */
	private static Object[] keyAndCert(String cn) throws Exception {
		return KeyStoreManager.createSelfSignedCertificate(3, null, 1024, new DNItem(cn, null, "Org", "US"), 30, null, null, null, 0, null);
	}

	@Test
	void cmsEntriesAndFlagsSurviveStoreAndLoadButNotAWrongPassword() throws Exception {
		IBMKeyStore ks = (IBMKeyStore) IBMKeyStore.getInstance("CMS");
		// Before any load the store refuses to report a default key.
		assertThrows(KeyStoreException.class, () -> ks.getDefaultKeyEntry());
		// Loading from a null stream gives an empty store to fill.
		ks.load((java.io.InputStream) null, null);
		Object[] a = keyAndCert("a");
		Object[] b = keyAndCert("b");
		ks.setKeyEntry("a", (Key) a[0], null, new X509Certificate[] { (X509Certificate) a[1] });
		ks.setCertificateEntry("b", (X509Certificate) b[1]);
		ks.setDefaultKeyEntry("a");
		ks.setTrusted("b", false);
		// Only a key entry may be the default, so the certificate entry "b" is refused.
		assertThrows(KeyStoreException.class, () -> ks.setDefaultKeyEntry("b"));
		// A certificate entry may not overwrite the key entry "a".
		assertThrows(KeyStoreException.class, () -> ks.setCertificateEntry("a", (X509Certificate) b[1]));
		String file = dir.resolve("k.kdb").toString();
		ks.storeCMS(file, null, null, "pw".toCharArray());

		IBMKeyStore back = (IBMKeyStore) IBMKeyStore.getInstance("CMS");
		back.load(file, "pw");
		assertEquals("a", back.getDefaultKeyEntry());
		// The default alias, the entry kinds and the untrusted flag on "b" all survive storing and
		// loading.
		assertTrue(back.isKeyEntry("a") && back.isCertificateEntry("b") && !back.isTrusted("b"));
		assertArrayEquals(((Key) a[0]).getEncoded(), back.getKey("a", null).getEncoded());
		assertEquals("b", back.getCertificateAlias((X509Certificate) b[1]));
		// A wrong password makes load throw IOException.
		assertThrows(IOException.class, () -> ((IBMKeyStore) IBMKeyStore.getInstance("CMS")).load(file, "wrong"));
		// A new, unloaded store answers false for an alias it does not have instead of throwing.
		assertFalse(((IBMKeyStore) IBMKeyStore.getInstance("CMS")).isTrusted("a"));
	}

	@Test
	void expiredPasswordStillLoadsTheEntriesAndStashMasksThePassword() throws Exception {
		IBMKeyStore ks = (IBMKeyStore) IBMKeyStore.getInstance("CMS");
		ks.load((java.io.InputStream) null, null);
		Object[] a = keyAndCert("a");
		ks.setKeyEntry("a", (Key) a[0], null, new X509Certificate[] { (X509Certificate) a[1] });
		// The expiry is set 1 ms in the past before storing.
		ks.setExpireTime(System.currentTimeMillis() - 1);
		String file = dir.resolve("k.kdb").toString();
		ks.storeCMS(file, null, null, "pw".toCharArray());
		IBMKeyStore back = (IBMKeyStore) IBMKeyStore.getInstance("CMS");
		// Load still throws on the expired password, with the message
		// CMSKeyStoreSpi.PASSWORD_EXPIRED, yet the entries are already there afterwards.
		IOException e = assertThrows(IOException.class, () -> back.load(file, "pw"));
		assertEquals(CMSKeyStoreSpi.PASSWORD_EXPIRED, e.getMessage());
		assertTrue(back.isKeyEntry("a"));
		ByteArrayOutputStream stash = new ByteArrayOutputStream();
		back.stashKeydbPwd(stash);
		// The stash is each password byte XORed with 0xf5, two bytes for "pw".
		assertArrayEquals(new byte[] { 'p' ^ (byte) 0xf5, 'w' ^ (byte) 0xf5 }, stash.toByteArray());
	}

	@Test
	void selfSignedCertificateCarriesTheCaFlagAndCrlUrls() throws Exception {
		IBMKeyStore ks = (IBMKeyStore) IBMKeyStore.getInstance("CMS");
		ks.load((java.io.InputStream) null, null);
		Vector urls = new Vector();
		urls.addElement("http://crl.example.org/root.crl");
		// Certificates are stored under their common name, "root" and "leaf"; the 1 asks for a CA
		// certificate and urls for CRL distribution points.
		ks.createNewSelfSignedCertificate(3, null, 1024, new DNItem("root", null, null, null), 30, 1, urls);
		ks.createNewSelfSignedCertificate(3, null, 1024, new DNItem("leaf", null, null, null), 30, 0, null);
		X509Certificate root = (X509Certificate) ks.getCertificate("root");
		X509Certificate leaf = (X509Certificate) ks.getCertificate("leaf");
		// getBasicConstraints gives Integer.MAX_VALUE for a CA with no path length limit, and -1
		// for a certificate that is not a CA.
		assertEquals(Integer.MAX_VALUE, root.getBasicConstraints());
		assertTrue(new String(root.getExtensionValue("2.5.29.31")).contains("http://crl.example.org/root.crl"));
		assertEquals(-1, leaf.getBasicConstraints());
		assertNull(leaf.getExtensionValue("2.5.29.31"));
	}

	@Test
	void sslightKeepsSiteCertificatesAndOnlySSLightHasThem() throws Exception {
		IBMKeyStore ks = (IBMKeyStore) IBMKeyStore.getInstance("SSLight");
		// Null input and password start an empty SSLight store.
		ks.loadFromClass(null, null);
		ks.setSiteCertificateEntry("site", (X509Certificate) keyAndCert("s")[1]);
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		ks.storeAsClass(os, "pw".toCharArray(), "SSLight");
		IBMKeyStore back = (IBMKeyStore) IBMKeyStore.getInstance("SSLight");
		back.loadFromClass(new ByteArrayInputStream(os.toByteArray()), "pw".toCharArray());
		assertTrue(back.isSiteCertificateEntry("site"));
		IBMKeyStore cms = (IBMKeyStore) IBMKeyStore.getInstance("CMS");
		cms.load((java.io.InputStream) null, null);
		// CMS stores have no site certificates, so even asking about one throws.
		assertThrows(KeyStoreException.class, () -> cms.isSiteCertificateEntry("site"));
	}

	@Test
	void providerPkcs12HoldsOneKeyWithItsChain() throws Exception {
		// Registers the IBMCMS provider so getInstance can find it by name.
		KeyStoreManager.loadCMSProvider();
		Object[] ca = keyAndCert("Root CA");
		Object[] a = keyAndCert("leaf");
		KeyStore p12 = KeyStore.getInstance("PKCS12", "IBMCMS");
		p12.load((java.io.InputStream) null, null);
		// The leaf chain includes the CA, which reappears after loading as a certificate entry
		// named by its common name, "Root CA".
		p12.setKeyEntry("leaf", (Key) a[0], null, new X509Certificate[] { (X509Certificate) a[1], (X509Certificate) ca[1] });
		// A certificate on its own, outside a key's chain, is refused.
		assertThrows(KeyStoreException.class, () -> p12.setCertificateEntry("x", (X509Certificate) ca[1]));
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		p12.store(os, "pw".toCharArray());
		KeyStore back = KeyStore.getInstance("PKCS12", "IBMCMS");
		back.load(new ByteArrayInputStream(os.toByteArray()), "pw".toCharArray());
		assertTrue(back.isKeyEntry("leaf") && back.isCertificateEntry("Root CA"));
		assertArrayEquals(((Key) a[0]).getEncoded(), back.getKey("leaf", null).getEncoded());
		assertEquals(2, back.getCertificateChain("leaf").length);
	}

	@Test
	void providerPkcs12TakesAnOrdinaryCertificateArray() throws Exception {
		KeyStoreManager.loadCMSProvider();
		Object[] a = keyAndCert("leaf");
		Object[] ca = keyAndCert("Root CA");
		KeyStore p12 = KeyStore.getInstance("PKCS12", "IBMCMS");
		p12.load((java.io.InputStream) null, null);
		// A plain Certificate array is accepted as well as an X509Certificate one.
		p12.setKeyEntry("leaf", (Key) a[0], null, new Certificate[] { (Certificate) a[1], (Certificate) ca[1] });
		assertTrue(p12.isKeyEntry("leaf") && p12.isCertificateEntry("Root CA"));
		// The certificate for a key alias is the first in its chain.
		assertEquals(a[1], p12.getCertificate("leaf"));
	}

	@Test
	void copyReplacesTheTargetWholeAndAMissingSourceCopiesNothing() throws Exception {
		File from = dir.resolve("from").toFile();
		File to = dir.resolve("to").toFile();
		Files.write(from.toPath(), "new".getBytes());
		// The target starts longer than the source, so a partial overwrite would leave "old and
		// longer" text behind.
		Files.write(to.toPath(), "old and longer".getBytes());
		assertTrue(CopyFileFactory.getCopyFile(from).to(to.getPath()));
		assertEquals("new", Files.readString(to.toPath()));
		// A missing source makes the copy return false.
		assertFalse(CopyFileFactory.getCopyFile(dir.resolve("none").toFile()).to(to.getPath()));
	}
}
