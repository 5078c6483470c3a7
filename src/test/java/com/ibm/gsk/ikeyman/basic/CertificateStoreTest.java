/*
 * Tests KeyStoreManager type 2 and MSCertificateStore, which here are backed by a folder of CMS
 * key databases named by DEFAULT_CERTIFICATE_STORE_LOCATION. store() writes a copy of the shipped
 * settings that adds the folder, points the settings property at it, clears the cached settings,
 * and makes Personal.kdb with an empty password by running ikeycmd in a child JVM; back() undoes
 * the property and the cache. Child JVMs receive the same settings through -D, so they see the
 * same store. All tests share one store, so each uses its own labels.
 */
package com.ibm.gsk.ikeyman.basic;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The certificate store (KeyStoreManager type 2, MSCertificateStore) on the stand-in: a folder of
 * CMS key databases named by the setting DEFAULT_CERTIFICATE_STORE_LOCATION, one per store.
 */
class CertificateStoreTest {

	@TempDir
	static Path dir;
	static DNItem dn = new DNItem("Store Test", "Unit", "Org", "US");

	/** Points the settings at a copy of the shipped ones naming the store folder, where a store is made by ikeycmd. */
	@BeforeAll
	static void store() throws Exception {
		// The folder must exist before ikeycmd creates Personal.kdb in it.
		Files.createDirectory(dir.resolve("stores"));
		String settings = new String(KMSystem.class.getResourceAsStream("ikminit.properties").readAllBytes())
				+ "\nDEFAULT_CERTIFICATE_STORE_LOCATION=" + dir.resolve("stores") + "\n";
		Files.writeString(dir.resolve("store.properties"), settings);
		System.setProperty(KMSystem.SETTINGS_PROPERTY, dir.resolve("store.properties").toString());
		resetSettings();
		// Exit code 0 is required; the empty password is the one the tests later open the store
		// with.
		assertEquals(0, java(dir, "com.ibm.gsk.ikeyman.ikeycmd", "-keydb", "-create", "-db", dir.resolve("stores/Personal.kdb").toString(), "-pw", ""));
	}

	@AfterAll
	static void back() throws Exception {
		System.clearProperty(KMSystem.SETTINGS_PROPERTY);
		resetSettings();
	}

	/**
	 * Sets KMSystem's private static initSettings to null by reflection, so settings held from
	 * before the property changed are not kept.
	 */
	static void resetSettings() throws Exception {
		Field f = KMSystem.class.getDeclaredField("initSettings");
		f.setAccessible(true);
		f.set(null, null);
	}

	/**
	 * Output of the last child run, passed as the failure message of its assertion.
	 */
	static String out;

	/** Runs the main class in a new JVM with these settings, in the folder; answers its exit code. */
	static int java(Path cwd, String main, String... args) throws Exception {
		// Uses the same java executable and class path as the test, with the settings file passed
		// by -D.
		List<String> cmd = new java.util.ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
				"-D" + KMSystem.SETTINGS_PROPERTY + "=" + dir.resolve("store.properties"), "-cp", System.getProperty("java.class.path"), main));
		Collections.addAll(cmd, args);
		// Input comes from /dev/null, so a prompt in the child reads end of stream instead of
		// waiting.
		Process p = new ProcessBuilder(cmd).directory(cwd.toFile()).redirectErrorStream(true).redirectInput(new File("/dev/null")).start();
		out = new String(p.getInputStream().readAllBytes());
		return p.waitFor();
	}

	KeyStoreManager open() throws Exception {
		// A store is opened by its name, "Personal", with an empty password, not by a file path.
		KeyStoreManager s = new KeyStoreManager(2, "Personal", "", 0, true);
		s.open();
		return s;
	}

	/** A new certificate, not in the store, written to a DER file. */
	String signerFile(String name) throws Exception {
		// Element [1] of the result is the certificate; only it is written, DER encoded, so the
		// key stays out of the store.
		X509Certificate c = (X509Certificate) KeyStoreManager.createSelfSignedCertificate(3, null, 2048, new DNItem(name, null, "CA", "US"), 30, null, null, null, 0, null)[1];
		return Files.write(dir.resolve(name + ".der"), c.getEncoded()).toString();
	}

	@Test
	void namesTheStoresOnce() throws Exception {
		// Called twice so the check also covers a repeated call not adding the name again.
		MSCertificateStore.getCSPNameList();
		assertEquals(1, Collections.frequency(MSCertificateStore.getCSPNameList(), "Personal"));
	}

	@Test
	void openListsTheLabels() throws Exception {
		// Writes through the backing CMS file directly; the store must then list the label as a
		// personal certificate, not a CA one.
		KeyStoreManager db = new KeyStoreManager(1, dir.resolve("stores/Personal.kdb").toString(), "", 0, true);
		db.open();
		db.createNewSelfSignedCertificate("listed", 2048, 3, dn, 30, null, null, null);
		KeyStoreManager s = open();
		assertTrue(s.getMyCertLabelList().contains("listed"));
		assertFalse(s.getCaCertLabelList().contains("listed"));
	}

	@Test
	void createsSelfSignedCertificateWithAltNames() throws Exception {
		open().createNewSelfSignedCertificate("web", 2048, 3, dn, 30, new String[] { "me@host" }, new String[] { "10.0.0.1" },
				new String[] { "host.example" });
		KeyItem web = open().getKeyItemByLabel("web");
		assertTrue(web.hasPrivateKey());
		assertEquals(2048, web.getKeySize());
		assertEquals("host.example", web.getSubAltDNS());
		assertEquals("10.0.0.1", web.getSubAltIP());
		assertEquals("me@host", web.getSubAltEmail());
		// The private key must decrypt with the store's empty password.
		assertNotNull(CMSKeyDatabase.decryptPrivateKey(web.getEncryptedPrivateKeyInfoItem(), ""));
	}

	@Test
	void addsSignerCertificateFile() throws Exception {
		MSCertificateStore s = new MSCertificateStore("Personal", "");
		s.open();
		// Passing true must give a trusted signer entry.
		s.addSignerCertificate("signer", signerFile("Signer CA"), true);
		assertTrue(open().getCaCertLabelList().contains("signer"));
		assertTrue(open().getKeyItemByLabel("signer").isTrusted());
	}

	@Test
	void ikeycmdConvertsTheStoreToCms() throws Exception {
		open().createNewSelfSignedCertificate("conv", 2048, 3, dn, 30, null, null, new String[] { "conv.example" });
		MSCertificateStore s = new MSCertificateStore("Personal", "");
		s.open();
		s.addSignerCertificate("convca", signerFile("Conv CA"), true);
		Path cwd = Files.createDirectory(dir.resolve("convert"));
		// The conversion runs in a fresh folder and must write MSCertificateStore.kdb there under
		// the password "secret".
		assertEquals(0, java(cwd, "com.ibm.gsk.ikeyman.ikeycmd", "-keydb", "-convert", "-db", "MSCertificateStore", "-pw", "secret", "-new_format", "cms"), out);
		KeyStoreManager cms = new KeyStoreManager(1, cwd.resolve("MSCertificateStore.kdb").toString(), "secret", 0, true);
		cms.open();
		assertTrue(cms.getMyCertLabelList().contains("conv"), cms.getMyCertLabelList().toString());
		assertTrue(cms.getCaCertLabelList().contains("convca"), cms.getCaCertLabelList().toString());
		assertEquals("conv.example", cms.getKeyItemByLabel("conv").getSubAltDNS());
	}
}
