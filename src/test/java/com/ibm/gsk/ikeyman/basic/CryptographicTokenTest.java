/*
 * Checks CryptographicToken against a module folder in which each CMS key database made by db()
 * shows up as a token labelled with the file's stem, so tokA.kdb and tokB.kdb become tokens tokA
 * and tokB. Setup creates both databases and only then hands the folder to
 * CryptographicToken.init, so each test starts from two new tokens in a fresh temporary folder.
 * Tests open a token through open(), act on it, and often open a second CryptographicToken on the
 * same label to show the change was stored rather than held in the first object. The openssl
 * command, which must be on the path, checks the files the token writes.
 */
package com.ibm.gsk.ikeyman.basic;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** CryptographicToken on the stand-in module: a folder of CMS key databases, one per token. */
class CryptographicTokenTest {

	/**
	 * JUnit gives each test its own empty folder, so tokens and output files never carry over
	 * between tests.
	 */
	@TempDir
	Path dir;
	/**
	 * Every certificate and request uses this name; the openssl checks look for its "Token Test"
	 * common name in the subject.
	 */
	DNItem dn = new DNItem("Token Test", "Unit", "Org", "US");

	@BeforeEach
	void tokens() throws Exception {
		// Both databases must exist before init below receives the folder; listsTokenLabels
		// expects exactly these two labels from it.
		db("tokA", "passA1").create();
		db("tokB", "passB2").create();
		assertTrue(KMSystem.isJNIEnabled());
		CryptographicToken.init(dir.toString());
	}

	/**
	 * The .kdb suffix is added here, so db("tokA", "passA1") creates or opens <dir>/tokA.kdb, the
	 * file behind token tokA.
	 */
	KeyStoreManager db(String name, String pw) throws Exception {
		return new KeyStoreManager(1, dir.resolve(name + ".kdb").toString(), pw, 0, true);
	}

	/**
	 * A new CryptographicToken on each call, so a second open() reads back what earlier calls
	 * saved instead of sharing in-memory state.
	 */
	CryptographicToken open(String label, String pw) throws Exception {
		CryptographicToken t = new CryptographicToken(label);
		t.open(pw);
		return t;
	}

	String f(String name) {
		return dir.resolve(name).toString();
	}

	/**
	 * Prepends the program name, so openssl("x509", "-in", "ca.arm") runs ["openssl", "x509",
	 * "-in", "ca.arm"] with the temp folder as working directory; relative file names therefore
	 * point at the files f() builds.
	 */
	String openssl(String... args) throws Exception {
		String[] cmd = new String[args.length + 1];
		cmd[0] = "openssl";
		System.arraycopy(args, 0, cmd, 1, args.length);
		Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
		// All output is read before waitFor so the child never blocks on a full pipe; stderr is
		// merged in, so a nonzero exit fails the test with openssl's own message.
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(0, p.waitFor(), out);
		return out;
	}

	@Test
	void listsTokenLabels() throws Exception {
		// The labels must come back in this order, not just as a set.
		assertEquals(Arrays.asList("tokA", "tokB"), CryptographicToken.getTokenLabelList());
		assertTrue(CryptographicToken.isAnyPasswordRequired());
	}

	@Test
	void opensWithRightPasswordOnly() throws Exception {
		assertTrue(open("tokA", "passA1").isOpen());
		// A wrong password must fail with this error code, and the exception message must be that
		// code's localized text.
		KMException e = assertThrows(KMException.class, () -> open("tokB", "wrong"));
		assertEquals("GSKKM_ERR_CRYPTOGRAPHIC_TOKEN_OPEN_FAILED", e.getErrCodeName());
		assertEquals(KMSystem.getNLSErrString("GSKKM_ERR_CRYPTOGRAPHIC_TOKEN_OPEN_FAILED"), e.getMessage());
	}

	@Test
	void createsCertificateAndRequest() throws Exception {
		CryptographicToken a = open("tokA", "passA1");
		a.createSelfSignedCertificate(1, "me", 2048, dn, 365, 0);
		a.createPersonalCertificateRequest("req", 2048, dn, 0, f("req.arm"));
		// The label "req" already belongs to a request, so making a certificate under it must
		// fail: labels are unique across personal certificates and requests.
		assertThrows(KMException.class, () -> a.createSelfSignedCertificate(1, "req", 2048, dn, 365, 0));
		// Extracting the stored request again must give a PKCS#10 file that openssl can parse.
		a.extractPersonalCertificateRequest("req", 0, f("again.arm"));
		assertTrue(openssl("req", "-in", "again.arm", "-noout", "-subject").contains("Token Test"));
		// Reopening shows the certificate and the request were both saved, each in its own list.
		CryptographicToken b = open("tokA", "passA1");
		assertEquals(Arrays.asList("me"), b.getPersonalKeyLabelList());
		assertEquals(Arrays.asList("req"), b.getRequestKeyLabelList());
	}

	@Test
	void extractsCertificateAndAddsItAsSigner() throws Exception {
		CryptographicToken a = open("tokA", "passA1");
		a.createSelfSignedCertificate(1, "ca", 2048, dn, 365, 0);
		// true writes armored text (ca.arm) and false writes DER (ca.der); openssl is told -inform
		// DER for the second.
		a.extractCertificate("ca", f("ca.arm"), true);
		a.extractCertificate("ca", f("ca.der"), false);
		assertTrue(openssl("x509", "-in", "ca.arm", "-noout", "-subject").contains("Token Test"));
		assertTrue(openssl("x509", "-inform", "DER", "-in", "ca.der", "-noout", "-subject").contains("Token Test"));
		// -trustout writes openssl's trusted-certificate PEM form; the token must still read it
		// and match it to its personal certificate "ca".
		openssl("x509", "-in", "ca.arm", "-trustout", "-addtrust", "serverAuth", "-out", "trusted.pem");
		assertTrue(a.isPersonalCertificateRenewal(f("trusted.pem"), true));
		// The DER copy of tokA's certificate becomes a signer in tokB, checked through a fresh
		// opening of tokB.
		open("tokB", "passB2").addSignerCertificate("ca", f("ca.der"), false);
		assertEquals(Arrays.asList("ca"), open("tokB", "passB2").getSignerKeyLabelList());
	}

	@Test
	void receivesSignedCertificate() throws Exception {
		// A two-day self-signed CA, "Test CA", with an unencrypted key, used to sign the token's
		// request.
		openssl("req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", "ca.key", "-out", "ca.pem", "-subj", "/CN=Test CA", "-days", "2");
		CryptographicToken a = open("tokA", "passA1");
		a.createPersonalCertificateRequest("srv", 2048, dn, 0, f("srv.arm"));
		openssl("x509", "-req", "-in", "srv.arm", "-CA", "ca.pem", "-CAkey", "ca.key", "-set_serial", "7", "-days", "2", "-out", "srv.pem");
		// Receiving a certificate whose issuer the token does not hold fails with this code; the
		// same call succeeds once the CA is added as a signer.
		KMException e = assertThrows(KMException.class, () -> a.receivePersonalCertificate(f("srv.pem"), true));
		assertEquals("GSKKM_ERR_ADD_ROOTCA_FIRST_RECEIVE", e.getErrCodeName());
		a.addSignerCertificate("Test CA", f("ca.pem"), true);
		a.receivePersonalCertificate(f("srv.pem"), true);
		// Receiving turns the "srv" request into a personal certificate, so the request list
		// empties and the key stays attached.
		assertEquals(Arrays.asList("srv"), a.getPersonalKeyLabelList());
		assertTrue(a.getRequestKeyLabelList().isEmpty());
		KeyItem srv = a.getKeyItemByLabel("srv");
		assertTrue(srv.hasPrivateKey());
		// Two certificates: srv itself and the "Test CA" signer it chains to.
		assertEquals(2, srv.getCertificateChain().size());
	}

	@Test
	void importsKeyItemsOfCmsDatabase() throws Exception {
		// A separate CMS database with its own password, the source of the import.
		KeyStoreManager src = db("source", "srcPw9");
		src.create();
		src.open();
		src.createNewSelfSignedCertificate("imp", 2048, 3, dn, 30, null, null, null);
		src.createNewCertificateRequest("impreq", 2048, dn, f("imp.arm"), null, null, null);
		CryptographicToken a = open("tokA", "passA1");
		// One call imports both a personal certificate and a request by label.
		a.importKeyItems(src, new String[] { "imp", "impreq" });
		CryptographicToken b = open("tokA", "passA1");
		assertEquals(Arrays.asList("imp"), b.getPersonalKeyLabelList());
		assertEquals(Arrays.asList("impreq"), b.getRequestKeyLabelList());
		// Opening tokA.kdb directly as a key database shows the keys really landed in the token
		// file under the token password.
		KeyStoreManager tok = db("tokA", "passA1");
		tok.open();
		// For each label the private key read from the token must equal the source key byte for
		// byte, though each store unlocks it with its own password.
		for (String l : new String[] { "imp", "impreq" })
			assertArrayEquals(src.getKeyStoreInstance().getKey(l, "srcPw9".toCharArray()).getEncoded(),
					tok.getKeyStoreInstance().getKey(l, "passA1".toCharArray()).getEncoded());
	}

	@Test
	void deletesAndChangesPassword() throws Exception {
		CryptographicToken a = open("tokA", "passA1");
		a.createSelfSignedCertificate(1, "gone", 2048, dn, 365, 0);
		// After deletion the label is gone from the list and a lookup by it throws.
		a.deleteKeyItemByLabel("gone");
		assertTrue(a.getPersonalKeyLabelList().isEmpty());
		assertThrows(KMException.class, () -> a.getKeyItemByLabel("gone"));
		// After the change the old password fails to open the token; the new one opens it and the
		// deletion is still there.
		a.changePassword("passA3");
		assertThrows(KMException.class, () -> open("tokA", "passA1"));
		assertTrue(open("tokA", "passA3").getPersonalKeyLabelList().isEmpty());
	}
}
