package com.ibm.gsk.ikeyman.cli;

import com.ibm.gsk.ikeyman.basic.KMSystem;
import com.ibm.gsk.ikeyman.basic.MSCertificateStore;

import java.util.Vector;

/**
 * Command line helpers for cryptographic token databases.
 */
public class CLICryptoDatabaseManager implements CLIConstants {

	/**
	 * True when the name is one of the certificate store's provider (CSP) names.
	 */
	public static boolean isCSPCrypto(String keyDbFileName) {
		if (!KMSystem.isJNIEnabled()) {
			return false;
		}
		Vector names = MSCertificateStore.getCSPNameList();
		return names != null && names.contains(keyDbFileName);
	}
}
