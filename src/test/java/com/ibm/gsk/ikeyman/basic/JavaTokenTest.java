package com.ibm.gsk.ikeyman.basic;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * KeyStoreManager type 3, the Java cryptographic token, on a SoftHSM2 token of its own: the
 * token folder is set through SOFTHSM2_CONF, so the work runs in a child JVM given that setting.
 */
class JavaTokenTest {

	static final String MODULE = "/usr/lib/softhsm/libsofthsm2.so";

	@TempDir
	Path dir;

	String run(String... cmd) throws Exception {
		ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).redirectInput(new File("/dev/null"));
		pb.environment().put("SOFTHSM2_CONF", dir.resolve("softhsm2.conf").toString());
		Process p = pb.start();
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(0, p.waitFor(), out);
		return out;
	}

	@Test
	void opensTokenCreatesSelfSignedCertificateAndListsIt() throws Exception {
		Files.createDirectory(dir.resolve("tokens"));
		Files.writeString(dir.resolve("softhsm2.conf"), "directories.tokendir = " + dir.resolve("tokens") + "\nobjectstore.backend = file\n");
		run("softhsm2-util", "--init-token", "--free", "--label", "ikm", "--pin", "1234", "--so-pin", "5678");
		String out = run(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), Child.class.getName(), MODULE, "1234");
		assertTrue(out.contains("opened true, labels [tok], certificate true"), out);
	}

	/** Opens the token, creates a certificate, then lists and reads it through a second opening. */
	public static class Child {
		public static void main(String[] args) throws Exception {
			KeyStoreManager token = new KeyStoreManager(3, args[0], args[1], 0, true);
			token.open();
			boolean opened = KeyStoreManager.isJSSECryptokiOpened;
			token.createNewSelfSignedCertificate("tok", 2048, 3, new DNItem("Token", "Unit", "Org", "US"), 30, null, null, null);
			token.close();
			KeyStoreManager again = new KeyStoreManager(3, args[0], args[1], 0, true);
			again.open();
			System.out.println("opened " + opened + ", labels " + again.getMyCertLabelList() + ", certificate "
					+ again.getKeyItemByLabel("tok").hasCertificate());
		}
	}
}
