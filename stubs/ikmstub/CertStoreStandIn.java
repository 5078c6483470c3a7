/* Stand-in for the certificate store behind the native methods of MSCertificateStore, which can't be had here; ikmjni.c hands each call to the static method of the same name. */
package ikmstub;

import static com.ibm.gsk.ikeyman.basic.CMSKeyDatabaseException.*;
import static ikmstub.StandIns.*;

import com.ibm.gsk.ikeyman.basic.DNItem;
import com.ibm.gsk.ikeyman.basic.KMSystem;
import com.ibm.gsk.ikeyman.basic.KMUtil;
import com.ibm.gsk.ikeyman.basic.KeyItem;
import com.ibm.gsk.ikeyman.basic.KeyStoreManager;
import com.ibm.gsk.ikeyman.basic.MSCertificateStore;
import com.ibm.spi.IBMKeyStore;

import java.io.File;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.pkcs.Attribute;

/**
 * A plain certificate store. The folder named by the init setting DEFAULT_CERTIFICATE_STORE_LOCATION
 * holds one CMS key database per store, "name.kdb", whose password is the store password. Each
 * call opens the store's database through KeyStoreManager, does its work there, saves, and
 * answers 0 or a CMSKeyDatabaseException RC_* code (-1 for any other failure). Key entries are
 * the personal certificates, certificate entries the signer certificates; certificate requests
 * are not shown. Private keys come and go as EncryptedPrivateKeyInfo under the store password.
 */
public class CertStoreStandIn {

	/** The store names given to addCSPName so far, which keeps no check of its own. */
	private static final Set<String> named = new HashSet<>();

	private interface Items {
		KeyItem[] get() throws Exception;
	}

	/** Runs the work and answers 0, or the code of its failure. */
	private static int rc(String call, Work work) {
		return StandIns.rc("CertStoreStandIn", call, work);
	}

	/** The items the call finds, or null on any failure. */
	private static KeyItem[] items(String call, Items items) {
		try {
			return items.get();
		} catch (Exception e) {
			KMUtil.debugMsg("CertStoreStandIn::" + call + "() 8000, " + e);
			return null;
		}
	}

	private static File folder() throws Rc {
		String dir = KMSystem.getInitSetting("DEFAULT_CERTIFICATE_STORE_LOCATION");
		if (dir == null || !new File(dir).isDirectory())
			throw new Rc(RC_LIBRARY_NOT_LOADED, "no store folder " + dir);
		return new File(dir);
	}

	/** Opens the database of the store; fails with RC_LIBRARY_NOT_LOADED, RC_LABEL_NOT_EXIST or RC_OPEN_FAILED. */
	private static KeyStoreManager open(String name, String pw) throws Rc {
		File db = new File(folder(), name + EXT);
		if (name == null || name.isEmpty() || !db.isFile())
			throw new Rc(RC_LABEL_NOT_EXIST, "no store " + name);
		return StandIns.open(db, (pw == null) ? "" : pw);
	}

	/** The labels of the personal certificates, then of the signer certificates. */
	private static List<String> labels(KeyStoreManager s) {
		List<String> labels = new ArrayList<>(list(s.getMyCertLabelList()));
		labels.addAll(list(s.getCaCertLabelList()));
		return labels;
	}

	/** Adds the certificate as a signer; the same certificate under another label fails with RC_DUPLICATE_KEY. */
	private static void addSigner(KeyStoreManager s, String keyLabel, X509Certificate cert, boolean trusted) throws Exception {
		free(s, keyLabel);
		if (s.getKeyStoreInstance().getCertificateAlias(cert) != null)
			throw new Rc(RC_DUPLICATE_KEY, keyLabel);
		s.getKeyStoreInstance().setCertificateEntry(keyLabel, cert);
		((IBMKeyStore) s.getKeyStoreInstance()).setTrusted(keyLabel, trusted);
		s.save();
	}

	/**
	 * The subject alternative names of the extension data that MSCertificateStore.encodeExtensions
	 * makes: a SET OF Attribute whose values are strings "<DNS:a><IP:b><email:c>". Returns the
	 * e-mail addresses, IP addresses and DNS names.
	 */
	private static String[][] altNames(byte[] der) throws Rc {
		List<List<String>> names = List.of(new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
		try {
			for (ASN1Encodable a : ASN1Set.getInstance(der))
				for (ASN1Encodable v : Attribute.getInstance(a).getAttrValues()) {
					Matcher m = Pattern.compile("<([^:<>]*):([^<>]*)>").matcher(((ASN1String) v).getString());
					while (m.find()) {
						int kind = Arrays.asList("email", "ip", "dns").indexOf(m.group(1).trim().toLowerCase());
						if (kind < 0)
							throw new Rc(RC_INVALID_DATA, "extension " + m.group());
						names.get(kind).add(m.group(2).trim());
					}
				}
		} catch (Rc e) {
			throw e;
		} catch (Exception e) {
			throw new Rc(RC_INVALID_DATA, "extensions: " + e);
		}
		String[][] out = new String[3][];
		for (int i = 0; i < 3; i++)
			out[i] = names.get(i).isEmpty() ? null : names.get(i).toArray(new String[0]);
		return out;
	}

	//
	// The calls of MSCertificateStore
	//

	/** Names each store of the folder once, sorted. */
	public static int c_GetCSPNameList() {
		return rc("c_GetCSPNameList", () -> {
			String[] files = folder().list();
			Arrays.sort(files);
			for (String n : files)
				if (n.endsWith(EXT) && named.add(n.substring(0, n.length() - EXT.length())))
					MSCertificateStore.addCSPName(n.substring(0, n.length() - EXT.length()));
		});
	}

	public static int c_BuildKeyLabelList(MSCertificateStore self, String cspName, String password) {
		return rc("c_BuildKeyLabelList", () -> {
			KeyStoreManager s = open(cspName, password);
			for (Object l : list(s.getMyCertLabelList())) {
				self.addKeyLabel((String) l);
				self.addPersonalKeyLabel((String) l);
			}
			for (Object l : list(s.getCaCertLabelList())) {
				self.addKeyLabel((String) l);
				self.addSignerKeyLabel((String) l);
			}
		});
	}

	public static int c_DeleteKeyItemByLabel(MSCertificateStore self, String cspName, String password, String keyLabel) {
		return rc("c_DeleteKeyItemByLabel", () -> {
			KeyStoreManager s = open(cspName, password);
			if (!labels(s).contains(keyLabel))
				throw new Rc(RC_KEY_NOT_FOUND, keyLabel);
			s.getKeyStoreInstance().deleteEntry(keyLabel);
			s.save();
		});
	}

	public static KeyItem c_GetKeyItemByLabel(MSCertificateStore self, String cspName, String password, String keyLabel) {
		KeyItem[] found = c_GetKeyItemListByLabel(self, cspName, password, keyLabel);
		return (found == null || found.length == 0) ? null : found[0];
	}

	/** The item of the label (labels are unique here), or null when there is none. */
	public static KeyItem[] c_GetKeyItemListByLabel(MSCertificateStore self, String cspName, String password, String keyLabel) {
		return items("c_GetKeyItemListByLabel", () -> {
			KeyStoreManager s = open(cspName, password);
			return labels(s).contains(keyLabel) ? new KeyItem[] { s.getKeyItemByLabel(keyLabel) } : null;
		});
	}

	/** The items whose certificate holds the public key (a DER SubjectPublicKeyInfo); none gives an empty array. */
	public static KeyItem[] c_GetKeyItemsByPublicKey(MSCertificateStore self, String cspName, String password,
			int derEncodedKeyLength, byte[] derEncodeKey) {
		return items("c_GetKeyItemsByPublicKey", () -> {
			byte[] key = bytes(derEncodeKey, derEncodedKeyLength);
			KeyStoreManager s = open(cspName, password);
			List<KeyItem> found = new ArrayList<>();
			for (String l : labels(s)) {
				Certificate c = s.getKeyStoreInstance().getCertificate(l);
				if (c != null && Arrays.equals(c.getPublicKey().getEncoded(), key))
					found.add(s.getKeyItemByLabel(l));
			}
			return found.toArray(new KeyItem[0]);
		});
	}

	/** A personal certificate when a key (EncryptedPrivateKeyInfo under the store password) comes with it, else a trusted signer. */
	public static int c_ImportCertificate(MSCertificateStore self, String cspName, String password, String keyLabel,
			int certLength, byte[] derEncodeCert, int keyLength, byte[] derEncodedKey) {
		return rc("c_ImportCertificate", () -> {
			X509Certificate cert = cert(bytes(derEncodeCert, certLength));
			KeyStoreManager s = open(cspName, password);
			if (derEncodedKey == null || keyLength <= 0) {
				addSigner(s, keyLabel, cert, true);
				return;
			}
			PrivateKey key = key(s.getKeyDbPwd(), derEncodedKey, keyLength);
			free(s, keyLabel);
			KeyStore ks = s.getKeyStoreInstance();
			if (ks.getCertificateAlias(cert) != null)
				throw new Rc(RC_DUPLICATE_KEY, keyLabel);
			ks.setKeyEntry(keyLabel, key, s.getKeyDbPwd().toCharArray(), new Certificate[] { cert });
			s.save();
		});
	}

	/** Adds a signer certificate read from a DER or PEM file, trusted as asked. */
	public static int c_AddSignerCertificate(MSCertificateStore self, String cspName, String password,
			String label, String fileName, boolean trustFlag) {
		return rc("c_AddSignerCertificate", () -> {
			X509Certificate cert = readCert(fileName);
			addSigner(open(cspName, password), label, cert, trustFlag);
		});
	}

	/**
	 * An RSA key and a version 3 self-signed certificate with the subject alternative names of the
	 * extension data. MSCertificateStore hands in the key size less one, so one is added back.
	 */
	public static int c_CreateNewSelfSignedCertificate(MSCertificateStore self, String cspName, String password,
			int keySize, String keyLabel, int keyType, DNItem x500Name, int validity, int extLengthValue,
			int extLength, byte[] extValue) {
		return rc("c_CreateNewSelfSignedCertificate", () -> {
			String[][] names = (extValue == null || extLength <= 0) ? new String[3][] : altNames(bytes(extValue, extLength));
			KeyStoreManager s = open(cspName, password);
			free(s, keyLabel);
			s.createNewSelfSignedCertificate(keyLabel, keySize + 1, 3, x500Name, validity, names[0], names[1], names[2]);
		});
	}
}
