/*
 * Runs the -keydb commands of ikeycmd in a child JVM with this JVM's class path, the temporary
 * folder as working directory and no input. Each test checks the exit code, 0 for success and 1
 * for failure, and for failures checks the output holds the localized message
 * KMSystem.getNLSErrString gives for the expected error code. Some tests first build their input
 * with keytool or KeyStoreManager, or rewrite a database directly through IBMKeyStore, and read
 * results back the same ways.
 */
package com.ibm.gsk.ikeyman.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.gsk.ikeyman.basic.DNItem;
import com.ibm.gsk.ikeyman.basic.KMSystem;
import com.ibm.gsk.ikeyman.basic.KeyStoreManager;
import com.ibm.spi.IBMKeyStore;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The -keydb commands of ikeycmd, each run as a user runs it: a new JVM whose exit code and
 * output are checked.
 */
class IkeycmdTest {

	@TempDir
	Path dir;

	/**
	 * Holds the combined output of the last ikeycmd call only; each call overwrites it, so it is
	 * checked right after the call it belongs to.
	 */
	private String out;

	/**
	 * The first four slots hold the java launcher, -cp, the class path and the main class;
	 * arguments start at index 4.
	 */
	private int ikeycmd(String... args) throws Exception {
		String[] cmd = new String[args.length + 4];
		cmd[0] = System.getProperty("java.home") + "/bin/java";
		cmd[1] = "-cp";
		cmd[2] = System.getProperty("java.class.path");
		cmd[3] = "com.ibm.gsk.ikeyman.ikeycmd";
		for (int i = 0; i < args.length; i++) {
			// A leading "@" marks a file in the temp folder: "@keys.kdb" becomes <dir>/keys.kdb,
			// while other arguments pass through unchanged.
			cmd[i + 4] = args[i].startsWith("@") ? dir.resolve(args[i].substring(1)).toString() : args[i];
		}
		// Input comes from /dev/null, so any prompt for input reads end of file instead of
		// waiting.
		Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).redirectInput(new File("/dev/null")).start();
		out = new String(p.getInputStream().readAllBytes());
		return p.waitFor();
	}

	private boolean exists(String name) {
		return new File(dir.toFile(), name).exists();
	}

	@Test
	void noArgumentsPrintsUsageAndFails() throws Exception {
		assertEquals(1, ikeycmd());
		assertTrue(out.contains("-keydb"), out);
	}

	@Test
	void createsEachTypeStashesCmsOnlyAndShowsExpiry() throws Exception {
		// CMS is the type used when -type is absent, and -stash writes keys.sth beside it.
		assertEquals(0, ikeycmd("-keydb", "-create", "-db", "@keys.kdb", "-pw", "pw1", "-stash", "-expire", "30"));
		assertTrue(exists("keys.sth"));
		for (String type : new String[] { "jks", "jceks", "pkcs12", "sslight" }) {
			assertEquals(0, ikeycmd("-keydb", "-create", "-db", "@k" + type, "-pw", "pw1", "-type", type), out);
		}
		// Names without an extension gain one by type: jks gives .jks, jceks .jck, pkcs12 .p12 and
		// sslight .class.
		assertTrue(exists("kjks.jks") && exists("kjceks.jck") && exists("kpkcs12.p12") && exists("ksslight.class"));
		// Stashing is refused for a JKS database, with its own error code.
		assertEquals(1, ikeycmd("-keydb", "-create", "-db", "@s.jks", "-pw", "pw1", "-stash"));
		assertTrue(out.contains(KMSystem.getNLSErrString("GSKKM_CLI_ERR_STASH_DB_TYPE")), out);
		assertEquals(0, ikeycmd("-keydb", "-expiry", "-db", "@keys.kdb", "-pw", "pw1"));
		// The expiry report must contain "Validity" followed somewhere by a year from 2000 to
		// 2099.
		assertTrue(out.matches("(?s).*Validity.*20\\d\\d.*"), out);
	}

	@Test
	void changePasswordThenStashAndTheOldPasswordFails() throws Exception {
		// The exit code of this setup call is not checked; the next calls show whether it worked.
		ikeycmd("-keydb", "-create", "-db", "@keys.kdb", "-pw", "old");
		assertEquals(0, ikeycmd("-keydb", "-changepw", "-db", "@keys.kdb", "-pw", "old", "-new_pw", "new"), out);
		assertEquals(0, ikeycmd("-keydb", "-stashpw", "-db", "@keys.kdb", "-pw", "new"), out);
		assertTrue(exists("keys.sth"));
		// After the change the old password is rejected as invalid.
		assertEquals(1, ikeycmd("-keydb", "-stashpw", "-db", "@keys.kdb", "-pw", "old"));
		assertTrue(out.contains(KMSystem.getNLSErrString("GSKKM_ERR_DATABASE_INVALID_PASSWORD")), out);
	}

	@Test
	void expiredPasswordIsRefusedAndChangePasswordRenewsIt() throws Exception {
		ikeycmd("-keydb", "-create", "-db", "@keys.kdb", "-pw", "old", "-expire", "1");
		String file = dir.resolve("keys.kdb").toString();
		IBMKeyStore ks = (IBMKeyStore) IBMKeyStore.getInstance("CMS");
		ks.load(file, "old");
		// The password expiry is moved 1000 ms into the past, and the file is saved again under
		// the same password.
		ks.setExpireTime(System.currentTimeMillis() - 1000);
		ks.storeCMS(file, null, null, "old".toCharArray());
		// An expired password blocks stashing, yet changepw still accepts it and sets a fresh
		// five-day expiry.
		assertEquals(1, ikeycmd("-keydb", "-stashpw", "-db", "@keys.kdb", "-pw", "old"));
		assertTrue(out.contains(KMSystem.getNLSErrString("GSKKM_ERR_PASSWORD_EXPIRATION_TIME")), out);
		assertEquals(0, ikeycmd("-keydb", "-changepw", "-db", "@keys.kdb", "-pw", "old", "-new_pw", "new", "-expire", "5"), out);
		assertEquals(0, ikeycmd("-keydb", "-stashpw", "-db", "@keys.kdb", "-pw", "new"), out);
	}

	@Test
	void wrongPasswordMissingFileAndExistingFileFail() throws Exception {
		ikeycmd("-keydb", "-create", "-db", "@keys.jks", "-pw", "right");
		// Each row gives the command, database, password and expected error code: a wrong
		// password, a missing file, and creating over an existing file.
		String[][] cases = { { "-changepw", "@keys.jks", "wrong", "GSKKM_ERR_DATABASE_INVALID_PASSWORD" },
				{ "-changepw", "@none.jks", "right", "GSKKM_ERR_CMN_FILE_NOT_FOUND" },
				{ "-create", "@keys.jks", "right", "GSKKM_ERR_DATABASE_ALREADY_EXISTS" } };
		for (String[] c : cases) {
			assertEquals(1, ikeycmd("-keydb", c[0], "-db", c[1], "-pw", c[2], "-new_pw", "x"));
			assertTrue(out.contains(KMSystem.getNLSErrString(c[3])), out);
		}
	}

	@Test
	void convertsAKeytoolStoreToCmsAndOnToJceksAndPkcs12() throws Exception {
		keytool("-genkeypair", "-keystore", "ca.jks", "-alias", "ca", "-dname", "CN=CA");
		keytool("-exportcert", "-keystore", "ca.jks", "-alias", "ca", "-file", "ca.der");
		keytool("-genkeypair", "-keystore", "src.jks", "-alias", "mykey", "-dname", "CN=me,O=Test");
		keytool("-importcert", "-noprompt", "-keystore", "src.jks", "-alias", "trusted", "-file", "ca.der");
		// Converting keeps the base name and swaps the extension: src.jks becomes src.kdb, and
		// src.kdb then gives src.jck and src.p12.
		assertEquals(0, ikeycmd("-keydb", "-convert", "-db", "@src.jks", "-pw", "secret", "-new_format", "cms"), out);
		assertEquals(0, ikeycmd("-keydb", "-convert", "-db", "@src.kdb", "-pw", "secret", "-new_format", "jceks"), out);
		assertEquals(0, ikeycmd("-keydb", "-convert", "-db", "@src.kdb", "-pw", "secret", "-new_format", "pkcs12"), out);
		// The JCEKS copy must still hold mykey as a private key entry and trusted as a certificate
		// entry.
		assertTrue(keytool("-list", "-keystore", "src.jck", "-storetype", "JCEKS").matches("(?s).*mykey.*PrivateKeyEntry.*trusted.*trustedCertEntry.*"));
		KeyStore p12 = KeyStore.getInstance("PKCS12");
		p12.load(Files.newInputStream(dir.resolve("src.p12")), "secret".toCharArray());
		assertTrue(p12.isKeyEntry("mykey") && p12.isCertificateEntry("trusted"), Collections.list(p12.aliases()).toString());
		// src.kdb already exists from the first conversion, so repeating it fails with the
		// duplicate-key error.
		assertEquals(1, ikeycmd("-keydb", "-convert", "-db", "@src.jks", "-pw", "secret", "-new_format", "cms"));
		assertTrue(out.contains(KMSystem.getNLSErrString("GSKKM_ERR_DATABASE_DUPLICATE_KEY")), out);
	}

	/**
	 * Every call gets -storepass secret; -genkeypair also gets the key password, an RSA key and
	 * JKS format, so the keys come out as the conversion test expects.
	 */
	private String keytool(String... args) throws Exception {
		java.util.List<String> cmd = new java.util.ArrayList<>(java.util.Arrays.asList(args));
		cmd.add(0, System.getProperty("java.home") + "/bin/keytool");
		Collections.addAll(cmd, "-storepass", "secret");
		if (args[0].equals("-genkeypair")) {
			Collections.addAll(cmd, "-keypass", "secret", "-keyalg", "RSA", "-storetype", "JKS");
		}
		Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).redirectInput(new File("/dev/null")).start();
		String text = new String(p.getInputStream().readAllBytes());
		// The output is returned whatever the exit code; callers match on it.
		p.waitFor();
		return text;
	}

	@Test
	void deleteRemovesTheDatabaseAndItsStashAndListNamesTheTypes() throws Exception {
		ikeycmd("-keydb", "-create", "-db", "@keys.kdb", "-pw", "pw1", "-stash");
		assertEquals(0, ikeycmd("-keydb", "-delete", "-db", "@keys.kdb", "-pw", "pw1"), out);
		assertFalse(exists("keys.kdb") || exists("keys.sth"));
		// A type 5 database created with no extension on its name.
		new KeyStoreManager(5, dir + "/plain", "secret", 0, true).create();
		// With -type jks the name "plain" is used as given and no .jks is added.
		assertEquals(0, ikeycmd("-keydb", "-delete", "-db", "@plain", "-pw", "secret", "-type", "jks"), out);
		assertFalse(exists("plain"));
		assertEquals(0, ikeycmd("-keydb", "-list"));
		// The list must name at least the CMS, JKS and PKCS12 types.
		assertTrue(out.contains("CMS") && out.contains("JKS") && out.contains("PKCS12"), out);
	}

	@Test
	void changePasswordOfACmsCryptographicToken() throws Exception {
		File tokens = dir.resolve("tokens").toFile();
		assertTrue(tokens.mkdir());
		new KeyStoreManager(1, tokens + "/t1.kdb", "old", 0, true).create();
		// -crypto takes the folder of CMS databases, and -tokenlabel picks t1.kdb inside it.
		String[] changepw = { "-keydb", "-changepw", "-crypto", tokens.toString(), "-tokenlabel", "t1", "-pw", "old", "-new_pw", "new" };
		assertEquals(0, ikeycmd(changepw), out);
		// The same command again fails because the password is now "new".
		assertEquals(1, ikeycmd(changepw), out);
		assertTrue(out.contains(KMSystem.getNLSErrString("GSKKM_ERR_CRYPTOGRAPHIC_TOKEN_OPEN_FAILED")), out);
		// Indexes 7 and 9 hold the values after -pw and -new_pw.
		changepw[7] = "new";
		changepw[9] = "newer";
		assertEquals(0, ikeycmd(changepw), out);
	}

	@Test
	void convertsACmsCryptographicTokenToJks() throws Exception {
		File mod = dir.resolve("mod").toFile();
		assertTrue(mod.mkdir());
		KeyStoreManager t = new KeyStoreManager(1, mod + "/tokA.kdb", "secret", 0, true);
		t.create();
		t.open();
		t.createNewSelfSignedCertificate("tokkey", 1024, 3, new DNItem("t", null, null, null), 30, null, null, null);
		// The output JKS is named after the token folder, mod.jks, and written beside that folder.
		assertEquals(0, ikeycmd("-keydb", "-convert", "-crypto", mod.toString(), "-tokenlabel", "tokA", "-pw", "secret", "-new_format", "jks"), out);
		assertTrue(keytool("-list", "-keystore", "mod.jks").matches("(?s).*tokkey.*PrivateKeyEntry.*"));
	}

	@Test
	void javaStoresInOneFolderKeepTheirOwnRequests() throws Exception {
		KeyStoreManager jks = new KeyStoreManager(5, dir + "/keys.jks", "secret", 0, true);
		jks.create();
		jks.open();
		for (String label : new String[] { "web", "mail" }) {
			jks.createNewCertificateRequest(label, 1024, new DNItem(label, null, null, null), dir + "/" + label + ".arm", null, null, null);
		}
		assertEquals(0, ikeycmd("-keydb", "-convert", "-db", "@keys.jks", "-pw", "secret", "-new_format", "pkcs12"), out);
		KeyStoreManager p12 = new KeyStoreManager(7, dir + "/keys.p12", "secret", 0, true);
		p12.open();
		// Both certificate requests survive conversion to PKCS#12 in their original order.
		assertEquals(List.of("web", "mail"), p12.getReqKeyLabelList());
		// Deleting the PKCS#12 copy must leave the JKS and its requests as they were.
		assertEquals(0, ikeycmd("-keydb", "-delete", "-db", "@keys.p12", "-pw", "secret"), out);
		jks = new KeyStoreManager(5, dir + "/keys.jks", "secret", 0, true);
		jks.open();
		assertEquals(List.of("web", "mail"), jks.getReqKeyLabelList());
		for (String label : new String[] { "web", "mail" }) {
			// Each request still has its private key in the JKS after the PKCS#12 copy was
			// deleted.
			assertTrue(jks.getKeyItemByLabel(label).getEncryptedPrivateKeyInfoItem() != null);
		}
	}
}
