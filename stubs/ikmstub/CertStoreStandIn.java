/* Stand-in for the certificate store behind the native methods of MSCertificateStore, which can't be had here; ikmjni.c hands each call to the static method of the same name. */
package ikmstub;

import com.ibm.gsk.ikeyman.basic.CMSKeyDatabaseException;
import com.ibm.gsk.ikeyman.basic.DNItem;
import com.ibm.gsk.ikeyman.basic.KeyItem;
import com.ibm.gsk.ikeyman.basic.MSCertificateStore;

/**
 * Not filled in yet: every call reports that the store is not there (an error code or null).
 */
public class CertStoreStandIn {

	private static final int NONE = CMSKeyDatabaseException.RC_LIBRARY_NOT_LOADED;

	public static int c_GetCSPNameList() {
		return NONE;
	}

	public static int c_BuildKeyLabelList(MSCertificateStore self, String cspName, String password) {
		return NONE;
	}

	public static int c_DeleteKeyItemByLabel(MSCertificateStore self, String cspName, String password, String keyLabel) {
		return NONE;
	}

	public static KeyItem c_GetKeyItemByLabel(MSCertificateStore self, String cspName, String password, String keyLabel) {
		return null;
	}

	public static KeyItem[] c_GetKeyItemListByLabel(MSCertificateStore self, String cspName, String password, String keyLabel) {
		return null;
	}

	public static KeyItem[] c_GetKeyItemsByPublicKey(MSCertificateStore self, String cspName, String password,
			int derEncodedKeyLength, byte[] derEncodeKey) {
		return null;
	}

	public static int c_ImportCertificate(MSCertificateStore self, String cspName, String password, String keyLabel,
			int certLength, byte[] derEncodeCert, int keySize, byte[] derEncodedKey) {
		return NONE;
	}

	public static int c_AddSignerCertificate(MSCertificateStore self, String cspName, String password,
			String label, String fileName, boolean trustFlag) {
		return NONE;
	}

	public static int c_CreateNewSelfSignedCertificate(MSCertificateStore self, String cspName, String password,
			int keySize, String keyLabel, int keyType, DNItem x500Name, int validity, int extLengthValue,
			int extLength, byte[] extValue) {
		return NONE;
	}
}
