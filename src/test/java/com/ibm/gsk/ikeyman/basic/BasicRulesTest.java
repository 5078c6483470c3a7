/*
 * Checks the basic layer directly, with no GUI: the string helpers, distinguished names and
 * alternative names read back from made certificates, private key encryption by password, the type
 * and error key tables, and what KeyStoreManager keeps across close, reopen and a password change.
 * Each test gets its own temp folder for its database files.
 */
package com.ibm.gsk.ikeyman.basic;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules the jobs rest on: input checks, names read back from certificates, private key
 * encryption, the type table and the key items of a database.
 */
class BasicRulesTest {

	@TempDir
	Path dir;

	@Test
	void inputChecks() {
		// Whitespace-only input gives null; only the ends are trimmed, so inner spaces stay.
		assertNull(KMUtil.trimBlankSpace("  \t"));
		assertEquals("a b", KMUtil.trimBlankSpace(" a b "));
		// Splits on commas and drops the space after each one.
		assertArrayEquals(new String[] { "a@x", "b@y" }, KMUtil.getStrings("a@x, b@y"));
		// Returns true when an address is invalid: two valid addresses separated by a space pass,
		// while an octet of 256 or only three octets fail.
		assertFalse(KMUtil.isInvalidIPAddressValid("10.0.0.1 192.168.255.255"));
		assertTrue(KMUtil.isInvalidIPAddressValid("10.0.0.256"));
		assertTrue(KMUtil.isInvalidIPAddressValid("10.0.1"));
		// A CJK character counts as a double-byte string; an accented Latin letter does not.
		assertTrue(KMUtil.isDBCSString("\u65e5"));
		assertFalse(KMUtil.isDBCSString("caf\u00e9"));
	}

	@Test
	void certificateNamesAndVersionsReadBack() throws Exception {
		// Values with commas check that quoting survives a round trip through the certificate.
		DNItem dn = new DNItem("Web, Inc", "Sales,East", "Org", "Town", "State", "12345", "US", "me@x.org");
		assertEquals("o=\"Org\",c=\"US\"", new DNItem(null, null, "Org", "US").getRFC1779String());
		// Versions 1 to 3; alternative names are expected back only from version 3.
		for (int version = 1; version <= 3; version++) {
			Object[] keyAndCert = KeyStoreManager.createSelfSignedCertificate(version, null, 1024, dn, 10,
					new String[] { "me@x.org" }, new String[] { "10.1.2.3" }, new String[] { "x.org" }, 0, null);
			CertificateItem cert = new CertificateItem(((X509Certificate) keyAndCert[1]).getEncoded());
			assertEquals(version, cert.getVersion());
			assertEquals(1024, cert.getKeySize());
			assertFalse(cert.isExpired());
			DNItem back = cert.getSubject();
			assertEquals("Web, Inc", back.getCommonName());
			assertEquals(dn.getRFC1779String(), back.getRFC1779String());
			KeyItem item = new KeyItem("l", (short) 0, (short) 1024, cert);
			assertEquals(version == 3 ? "x.org" : null, item.getSubAltDNS());
			assertEquals(version == 3 ? "10.1.2.3" : null, item.getSubAltIP());
		}
	}

	@Test
	void privateKeysDecryptOnlyWithTheirPassword() throws Exception {
		PrivateKey key = (PrivateKey) KeyStoreManager.createSelfSignedCertificate(3, null, 1024, new DNItem("a", null, null, null), 1,
				null, null, null, 0, null)[0];
		// A key encrypted under "module" decrypts to the same bytes with that password, and any
		// other password throws.
		EncryptedPrivateKeyInfoItem epki = CMSKeyDatabase.encryptPrivateKey(new PrivateKeyInfoItem(key.getEncoded()), "module");
		assertArrayEquals(key.getEncoded(), CMSKeyDatabase.decryptPrivateKey(epki, "module").getEncoded());
		assertThrows(CMSKeyDatabaseException.class, () -> CMSKeyDatabase.decryptPrivateKey(epki, "other"));
	}

	@Test
	void typeTableAndErrorKeys() {
		// Loads the CMS provider before the name lookups; as asserted, names match regardless of
		// case and an unknown name gives 0.
		KeyStoreManager.loadCMSProvider();
		assertEquals(1, KeyStoreManager.getDbTypeFromKeyStore("cms"));
		assertEquals(8, KeyStoreManager.getDbTypeFromKeyStore("SSLIGHT"));
		assertEquals(0, KeyStoreManager.getDbTypeFromKeyStore("UNKNOWN"));
		assertEquals("key.jck", KeyStoreManager.getDefaultKeyDbFileName("JCEKS"));
		assertEquals(".p12", KeyStoreManager.getKeyDbFileExtensionWithType("PKCS12"));
		// Code 146 has its own key, while -1 falls back to the general database key.
		assertEquals("GSKKM_ERR_ADD_ROOTCA_FIRST_RECEIVE", CMSKeyDatabaseException.getErrKey(146));
		assertEquals("GSKKM_ERR_DATABASE", CMSKeyDatabaseException.getErrKey(-1));
		assertThrows(KeyStoreManagerException.class, () -> new KeyStoreManager(9, "x", "pw", 0, true));
	}

	@Test
	void keyItemsOfPersonalSignerAndRequestLabels() throws Exception {
		// Types 1 and 5, the CMS and JKS types the GUI test sees.
		for (int type : new int[] { 1, 5 }) {
			KeyStoreManager km = new KeyStoreManager(type, dir.resolve("k" + type + ".db").toString(), "pw", 0, true);
			km.create();
			DNItem dn = new DNItem("me", null, "Org", "US");
			km.createNewSelfSignedCertificate("mine", 1024, 3, dn, 30, null, null, null);
			km.createNewCertificateRequest("req", 1024, dn, dir.resolve("req" + type + ".arm").toString(), null, null, null);
			// "MINE".toLowerCase() equals "mine", so the second certificate is refused as a
			// duplicate.
			assertThrows(KMException.class, () -> km.createNewSelfSignedCertificate("MINE".toLowerCase(), 1024, 3, dn, 30, null, null, null));
			// Closing and reopening proves both labels were stored, not just held in memory.
			km.close();
			km.open();
			assertEquals("[mine]", km.getMyCertLabelList().toString());
			assertEquals("[req]", km.getReqKeyLabelList().toString());
			KeyItem mine = km.getKeyItemByLabel("mine");
			assertTrue(mine.hasPrivateKey() && mine.hasCertificate());
			mine.setCertificateChain(new java.util.Vector());
			assertFalse(mine.equalsCert(km.getKeyItemByLabel("mine")));
			KeyItem req = km.getKeyItemByLabel("req");
			assertTrue(req.hasPrivateKey() && !req.hasCertificate());
			assertEquals("me", req.getCertificateRequestItem().getSubject().getCommonName());
			assertThrows(KMException.class, () -> km.getKeyItemByLabel("none"));
			// After the password change only "pw2" is used to reopen, and the request's private
			// key must still be readable.
			km.changeKeyDbPwd("pw", "pw2", 0);
			km.close();
			KeyStoreManager again = new KeyStoreManager(type, km.getKeyDbFileName(), "pw2", 0, true);
			again.open();
			assertTrue(again.getKeyItemByLabel("req").hasPrivateKey());
			// Ten more requests plus "req" give 11 request labels.
			for (int r = 0; r < 10; r++) {
				again.createNewCertificateRequest("r" + r, 1024, dn, dir.resolve("r" + r + type + ".arm").toString(), null, null, null);
			}
			assertEquals(11, again.getReqKeyLabelList().size());
		}
	}
}
