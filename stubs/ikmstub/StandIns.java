/* Shared helpers of the two stand-ins for the native library that can't be had, CryptokiStandIn and CertStoreStandIn. */
package ikmstub;

import static com.ibm.gsk.ikeyman.basic.CMSKeyDatabaseException.*;

import com.ibm.gsk.ikeyman.basic.CMSKeyDatabase;
import com.ibm.gsk.ikeyman.basic.EncryptedPrivateKeyInfoItem;
import com.ibm.gsk.ikeyman.basic.KMUtil;
import com.ibm.gsk.ikeyman.basic.KeyStoreManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Vector;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;

/**
 * What both stand-ins do alike: the key database files, the run of a call to its return code (0,
 * a CMSKeyDatabaseException RC_* code, or RC_OTHER for any other failure) with its debug traces,
 * and the reading of labels, data, certificates and keys handed in.
 */
final class StandIns {

	/** The file extension of the key databases, one a token or store. */
	static final String EXT = ".kdb";
	static final int RC_OTHER = -1;

	/** A failure with its return code. */
	static class Rc extends Exception {
		final int rc;

		Rc(int rc, String why) {
			super(why);
			this.rc = rc;
		}
	}

	interface Work {
		void run() throws Exception;
	}

	private StandIns() {
	}

	/** Runs the work and answers 0, or the code of its failure; the traces name the stand-in and the call. */
	static int rc(String standIn, String call, Work work) {
		KMUtil.debugMsg(standIn + "::" + call + "() 0000");
		try {
			work.run();
			return 0;
		} catch (Rc e) {
			KMUtil.debugMsg(standIn + "::" + call + "() 9999-" + e.rc + ", " + e.getMessage());
			return e.rc;
		} catch (Exception e) {
			KMUtil.debugMsg(standIn + "::" + call + "() 8000, " + e);
			return RC_OTHER;
		}
	}

	/** Opens the key database db; fails with RC_OPEN_FAILED. */
	static KeyStoreManager open(File db, String pw) throws Rc {
		try {
			KeyStoreManager k = new KeyStoreManager(1, db.getPath(), pw, 0, true);
			k.open();
			return k;
		} catch (Exception e) {
			throw new Rc(RC_OPEN_FAILED, e.getMessage());
		}
	}

	static Vector list(Vector v) {
		return (v == null) ? new Vector() : v;
	}

	/** Whether the label names a personal certificate, a request or a signer certificate. */
	static boolean has(KeyStoreManager k, String keyLabel) {
		return list(k.getMyCertLabelList()).contains(keyLabel) || list(k.getReqKeyLabelList()).contains(keyLabel)
				|| list(k.getCaCertLabelList()).contains(keyLabel);
	}

	/** Fails with RC_DUPLICATE_KEY_LABEL when the label is taken. */
	static void free(KeyStoreManager k, String keyLabel) throws Rc {
		if (has(k, keyLabel))
			throw new Rc(RC_DUPLICATE_KEY_LABEL, keyLabel);
	}

	static byte[] bytes(byte[] buf, int len) throws Rc {
		if (buf == null || len <= 0)
			throw new Rc(RC_INVALID_DATA, "no data");
		return (len < buf.length) ? Arrays.copyOf(buf, len) : buf;
	}

	/** A certificate in DER or PEM. */
	static X509Certificate cert(byte[] data) throws Rc {
		try {
			return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(data));
		} catch (Exception e) {
			throw new Rc(RC_INVALID_DATA, e.toString());
		}
	}

	/** A certificate read from a DER or PEM file. */
	static X509Certificate readCert(String file) throws Rc {
		byte[] data;
		try {
			data = Files.readAllBytes(Paths.get(file));
		} catch (Exception e) {
			throw new Rc(RC_FILE_NOT_FOUND, "cannot read " + file);
		}
		return cert(data);
	}

	/** A private key handed in as made by CMSKeyDatabase.encryptPrivateKey(pki, secret): a token's module path, a store's password. */
	static PrivateKey key(String secret, byte[] buf, int len) throws Rc {
		try {
			byte[] pki = CMSKeyDatabase.decryptPrivateKey(new EncryptedPrivateKeyInfoItem(bytes(buf, len)), secret).getEncoded();
			return new JcaPEMKeyConverter().getPrivateKey(PrivateKeyInfo.getInstance(pki));
		} catch (Rc e) {
			throw e;
		} catch (Exception e) {
			throw new Rc(RC_INVALID_DATA, "key: " + e);
		}
	}
}
