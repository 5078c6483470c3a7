/* Stand-in for the cryptographic module behind the native methods of CryptographicToken, which can't be had here; ikmjni.c hands each call to the static method of the same name. */
package ikmstub;

import static com.ibm.gsk.ikeyman.basic.CMSKeyDatabaseException.*;
import static ikmstub.StandIns.*;

import com.ibm.gsk.ikeyman.basic.CryptographicToken;
import com.ibm.gsk.ikeyman.basic.DNItem;
import com.ibm.gsk.ikeyman.basic.KMUtil;
import com.ibm.gsk.ikeyman.basic.KeyItem;
import com.ibm.gsk.ikeyman.basic.KeyStoreManager;
import com.ibm.security.pkcs10.CertificationRequest;
import com.ibm.spi.IBMKeyStore;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;

/**
 * A plain token module. The module path names a folder holding one CMS key database per token,
 * "label.kdb", whose password is the token password. Each call opens the token's database through
 * KeyStoreManager, does its work there, saves, and answers 0 or a CMSKeyDatabaseException RC_*
 * code (-1 for any other failure, which getErrKey turns into GSKKM_ERR_DATABASE). Only RSA keys
 * and SHA256withRSA are made, whatever key type and signature algorithm are asked for.
 */
public class CryptokiStandIn {

	/** Runs the work and answers 0, or the code of its failure. */
	private static int rc(String call, Work work) {
		return StandIns.rc("CryptokiStandIn", call, work);
	}

	/** Opens the database of the token; fails with RC_LIBRARY_NOT_LOADED, RC_LABEL_NOT_EXIST or RC_OPEN_FAILED. */
	private static KeyStoreManager open(String path, String label, String pw) throws Rc {
		if (path == null || !new File(path).isDirectory())
			throw new Rc(RC_LIBRARY_NOT_LOADED, "no module folder " + path);
		File db = new File(path, label + EXT);
		if (label == null || !db.isFile())
			throw new Rc(RC_LABEL_NOT_EXIST, "no token " + label);
		return StandIns.open(db, pw);
	}

	private static void write(String file, String type, byte[] der, boolean base64) throws IOException {
		byte[] out = !base64 ? der : ("-----BEGIN " + type + "-----\n"
				+ Base64.getMimeEncoder(64, new byte[] { '\n' }).encodeToString(der)
				+ "\n-----END " + type + "-----\n").getBytes(StandardCharsets.US_ASCII);
		Files.write(Paths.get(file), out);
	}

	private static boolean samePublicKey(Certificate c, X509Certificate cert) {
		return c != null && Arrays.equals(c.getPublicKey().getEncoded(), cert.getPublicKey().getEncoded());
	}

	private static boolean issued(X509Certificate by, X509Certificate c) {
		if (!by.getSubjectX500Principal().equals(c.getIssuerX500Principal()))
			return false;
		try {
			c.verify(by.getPublicKey());
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** The signer certificates of the token, and of the CMS database keyDbPath when one is named. */
	private static List<X509Certificate> signers(KeyStoreManager t, String keyDbPath, String keyDbPwd) throws Exception {
		List<X509Certificate> signers = new ArrayList<>();
		List<KeyStoreManager> dbs = new ArrayList<>(List.of(t));
		if (keyDbPath != null) {
			KeyStoreManager db = new KeyStoreManager(1, keyDbPath, keyDbPwd, 0, true);
			db.open();
			dbs.add(db);
		}
		for (KeyStoreManager db : dbs)
			for (Object l : list(db.getCaCertLabelList()))
				signers.add((X509Certificate) db.getKeyStoreInstance().getCertificate((String) l));
		return signers;
	}

	/**
	 * cert and its issuers as far as the signers reach. With needIssuer, a cert that is not
	 * self-issued and has no issuer among the signers fails with RC_ISSUER_NOT_FOUND.
	 */
	private static Certificate[] chain(X509Certificate cert, List<X509Certificate> signers, boolean needIssuer) throws Rc {
		List<Certificate> chain = new ArrayList<>();
		for (X509Certificate c = cert; c != null && !chain.contains(c) && chain.size() < 10;) {
			chain.add(c);
			X509Certificate next = null;
			if (!issued(c, c))
				for (X509Certificate s : signers)
					if (issued(s, c))
						next = s;
			if (next == null && c == cert && needIssuer && !issued(c, c))
				throw new Rc(RC_ISSUER_NOT_FOUND, "no issuer " + c.getIssuerX500Principal());
			c = next;
		}
		return chain.toArray(new Certificate[0]);
	}

	private static void addSigner(KeyStoreManager t, String keyLabel, X509Certificate cert) throws Exception {
		t.getKeyStoreInstance().setCertificateEntry(keyLabel, cert);
		((IBMKeyStore) t.getKeyStoreInstance()).setTrusted(keyLabel, true);
	}

	/** The personal certificate label whose key is that of cert, or null. */
	private static String personalFor(KeyStoreManager t, X509Certificate cert) throws Exception {
		for (Object l : list(t.getMyCertLabelList()))
			if (samePublicKey(t.getKeyStoreInstance().getCertificate((String) l), cert))
				return (String) l;
		return null;
	}

	/** Puts cert (with its chain) over the key of alias, a request or a personal certificate. */
	private static void setCertificate(KeyStoreManager t, String pw, String alias, Certificate[] chain) throws Exception {
		KeyStore ks = t.getKeyStoreInstance();
		ks.setKeyEntry(alias, ks.getKey(alias, pw.toCharArray()), pw.toCharArray(), chain);
		t.save();
	}

	//
	// The calls of CryptographicToken
	//

	public static int c_GetCryptoTokenLabelList(String path) {
		File dir = (path == null) ? null : new File(path);
		if (dir == null || !dir.isDirectory())
			return RC_LIBRARY_NOT_LOADED;
		String[] names = dir.list();
		Arrays.sort(names);
		for (String n : names)
			if (n.endsWith(EXT) && new File(dir, n).isFile())
				CryptographicToken.addTokenLabel(n.substring(0, n.length() - EXT.length()));
		return 0;
	}

	/** Every token database has a password. */
	public static boolean c_IsPasswordRequired(String path, String label) {
		return true;
	}

	public static int c_BuildKeyLabelList(CryptographicToken self, String path, String label, String pw) {
		return rc("c_BuildKeyLabelList", () -> {
			KeyStoreManager t = open(path, label, pw);
			for (Object l : list(t.getMyCertLabelList()))
				self.addPersonalKeyLabel((String) l);
			for (Object l : list(t.getReqKeyLabelList()))
				self.addRequestKeyLabel((String) l);
			for (Object l : list(t.getCaCertLabelList()))
				self.addSignerKeyLabel((String) l);
		});
	}

	public static int c_ChangeKeyDbPwd(CryptographicToken self, String path, String label, String oldPwd, String newPwd) {
		return rc("c_ChangeKeyDbPwd", () -> open(path, label, oldPwd).changeKeyDbPwd(oldPwd, newPwd, 0));
	}

	/** The certificate goes onto the request with the same public key. */
	public static int c_ReceivePersonalCertificate(CryptographicToken self, String path, String label, String pw,
			String keyDbPath, String keyDbPwd, String certFile, boolean isBase64Armored) {
		return rc("c_ReceivePersonalCertificate", () -> {
			X509Certificate cert = readCert(certFile);
			KeyStoreManager t = open(path, label, pw);
			IBMKeyStore ks = (IBMKeyStore) t.getKeyStoreInstance();
			SubjectPublicKeyInfo spki = SubjectPublicKeyInfo.getInstance(cert.getPublicKey().getEncoded());
			String alias = null;
			for (Object l : list(t.getReqKeyLabelList()))
				if (new PKCS10CertificationRequest(ks.getCertReqEntry((String) l).getEncoded()).getSubjectPublicKeyInfo().equals(spki))
					alias = (String) l;
			if (alias == null)
				throw new Rc(RC_KEY_NOT_FOUND, "no request for " + cert.getSubjectX500Principal());
			setCertificate(t, pw, alias, chain(cert, signers(t, keyDbPath, keyDbPwd), true));
		});
	}

	public static boolean c_IsPersonalCertificateRenewal(CryptographicToken self, String path, String label, String pw,
			int certLen, byte[] certBuf) {
		try {
			return personalFor(open(path, label, pw), cert(certBuf)) != null;
		} catch (Exception e) {
			KMUtil.debugMsg("CryptokiStandIn::c_IsPersonalCertificateRenewal() 8000, " + e);
			return false;
		}
	}

	/** The certificate replaces the personal certificate with the same public key. */
	public static int c_RenewPersonalCertificate(CryptographicToken self, String path, String label, String pw,
			int certLen, byte[] certBuf) {
		return rc("c_RenewPersonalCertificate", () -> {
			X509Certificate cert = cert(bytes(certBuf, certLen));
			KeyStoreManager t = open(path, label, pw);
			String alias = personalFor(t, cert);
			if (alias == null)
				throw new Rc(RC_KEY_NOT_FOUND, "no key for " + cert.getSubjectX500Principal());
			setCertificate(t, pw, alias, chain(cert, signers(t, null, null), true));
		});
	}

	public static int c_DeleteKeyItemByLabel(CryptographicToken self, String path, String label, String pw,
			String keyLabel, boolean isRequest) {
		return rc("c_DeleteKeyItemByLabel", () -> {
			KeyStoreManager t = open(path, label, pw);
			if (!has(t, keyLabel))
				throw new Rc(RC_KEY_NOT_FOUND, keyLabel);
			t.getKeyStoreInstance().deleteEntry(keyLabel);
			t.save();
		});
	}

	public static KeyItem c_GetKeyItemByLabel(CryptographicToken self, String path, String label, String pw,
			String keyLabel, boolean isRequest) {
		try {
			KeyStoreManager t = open(path, label, pw);
			return has(t, keyLabel) ? t.getKeyItemByLabel(keyLabel) : null;
		} catch (Exception e) {
			KMUtil.debugMsg("CryptokiStandIn::c_GetKeyItemByLabel() 8000, " + e);
			return null;
		}
	}

	/** A personal certificate when a key comes with it, else a signer certificate. */
	public static int c_ImportCertificate(CryptographicToken self, String path, String label, String pw,
			String keyDbPath, String keyDbPwd, String keyLabel, int certLen, byte[] certBuf, int pkeyLen, byte[] pkeyBuf) {
		return rc("c_ImportCertificate", () -> {
			X509Certificate cert = cert(bytes(certBuf, certLen));
			PrivateKey key = (pkeyBuf == null || pkeyLen <= 0) ? null : key(path, pkeyBuf, pkeyLen);
			KeyStoreManager t = open(path, label, pw);
			free(t, keyLabel);
			if (key != null)
				t.getKeyStoreInstance().setKeyEntry(keyLabel, key, pw.toCharArray(), chain(cert, signers(t, null, null), false));
			else
				addSigner(t, keyLabel, cert);
			t.save();
		});
	}

	public static int c_ImportPersonalCertificateRequest(CryptographicToken self, String path, String label, String pw,
			String keyLabel, int requestLen, byte[] requestBuf, int pkeyLen, byte[] pkeyBuf) {
		return rc("c_ImportPersonalCertificateRequest", () -> {
			CertificationRequest req;
			try {
				req = new CertificationRequest(bytes(requestBuf, requestLen));
			} catch (IOException e) {
				throw new Rc(RC_INVALID_DATA, e.getMessage());
			}
			PrivateKey key = key(path, pkeyBuf, pkeyLen);
			KeyStoreManager t = open(path, label, pw);
			free(t, keyLabel);
			((IBMKeyStore) t.getKeyStoreInstance()).setCertReqEntry(keyLabel, req, key);
			t.save();
		});
	}

	/** A new base64 request for the key and subject of a request or a personal certificate. */
	public static int c_RecreatePersonalCertificateRequest(CryptographicToken self, String path, String label, String pw,
			String keyLabel, int signatureAlg, String outputFile) {
		return rc("c_RecreatePersonalCertificateRequest", () -> {
			KeyStoreManager t = open(path, label, pw);
			IBMKeyStore ks = (IBMKeyStore) t.getKeyStoreInstance();
			PKCS10CertificationRequestBuilder builder;
			if (list(t.getReqKeyLabelList()).contains(keyLabel)) {
				PKCS10CertificationRequest old = new PKCS10CertificationRequest(ks.getCertReqEntry(keyLabel).getEncoded());
				builder = new PKCS10CertificationRequestBuilder(old.getSubject(), old.getSubjectPublicKeyInfo());
			} else if (list(t.getMyCertLabelList()).contains(keyLabel)) {
				X509Certificate c = (X509Certificate) ks.getCertificate(keyLabel);
				builder = new PKCS10CertificationRequestBuilder(X500Name.getInstance(c.getSubjectX500Principal().getEncoded()),
						SubjectPublicKeyInfo.getInstance(c.getPublicKey().getEncoded()));
			} else
				throw new Rc(RC_KEY_NOT_FOUND, keyLabel);
			PrivateKey key = (PrivateKey) ks.getKey(keyLabel, pw.toCharArray());
			write(outputFile, "CERTIFICATE REQUEST", builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(key)).getEncoded(), true);
		});
	}

	public static int c_CreateSelfSignedCertificate(CryptographicToken self, String path, String label, String pw,
			int keyType, String keyLabel, int keySize, DNItem subject, int validDays, int signatureAlg) {
		return rc("c_CreateSelfSignedCertificate", () -> {
			KeyStoreManager t = open(path, label, pw);
			free(t, keyLabel);
			t.createNewSelfSignedCertificate(keyLabel, keySize, 3, subject, validDays, null, null, null);
		});
	}

	public static int c_ExtractCertificate(CryptographicToken self, String path, String label, String pw,
			String keyLabel, String outputFile, boolean isBase64Armored) {
		return rc("c_ExtractCertificate", () -> {
			KeyStoreManager t = open(path, label, pw);
			Certificate c = has(t, keyLabel) ? t.getKeyStoreInstance().getCertificate(keyLabel) : null;
			if (c == null)
				throw new Rc(RC_KEY_NOT_FOUND, keyLabel);
			write(outputFile, "CERTIFICATE", c.getEncoded(), isBase64Armored);
		});
	}

	public static int c_CreatePersonalCertificateRequest(CryptographicToken self, String path, String label, String pw,
			String keyLabel, int keySize, DNItem subject, int signatureAlg, String requestFile) {
		return rc("c_CreatePersonalCertificateRequest", () -> {
			KeyStoreManager t = open(path, label, pw);
			free(t, keyLabel);
			t.createNewCertificateRequest(keyLabel, keySize, subject, requestFile, null, null, null);
		});
	}

	public static int c_ExtractPersonalCertificateRequest(CryptographicToken self, String path, String label, String pw,
			String keyLabel, String requestFile) {
		return rc("c_ExtractPersonalCertificateRequest", () -> {
			KeyStoreManager t = open(path, label, pw);
			if (!list(t.getReqKeyLabelList()).contains(keyLabel))
				throw new Rc(RC_KEY_NOT_FOUND, keyLabel);
			write(requestFile, "CERTIFICATE REQUEST", ((IBMKeyStore) t.getKeyStoreInstance()).getCertReqEntry(keyLabel).getEncoded(), true);
		});
	}

	/** Adds a trusted signer certificate read from a DER or PEM file. */
	public static int c_AddSignerCertificate(CryptographicToken self, String path, String label, String pw,
			String keyLabel, String certFile, boolean isBase64Armored) {
		return rc("c_AddSignerCertificate", () -> {
			X509Certificate cert = readCert(certFile);
			KeyStoreManager t = open(path, label, pw);
			free(t, keyLabel);
			addSigner(t, keyLabel, cert);
			t.save();
		});
	}
}
