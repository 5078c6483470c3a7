package com.ibm.spi;

import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.Provider;

/**
 * The "IBMCMS" provider: the CMS and SSLight key stores (reached through IBMKeyStore), and the
 * one-entry PKCS12 key store of PKCS12Spi.
 */
public class IBMCMSProvider extends Provider {

	public IBMCMSProvider() {
		super("IBMCMS", "1.0", "CMS and SSLight key databases, PKCS#12 key files");
		put("KeyStore.CMS", CMSKeyStoreSpi.class.getName());
		put("KeyStore.SSLight", CMSKeyStoreSpi.class.getName());
		put("KeyStore.PKCS12", PKCS12Spi.class.getName());
	}

	public static boolean isSupportedType(String type) {
		return "CMS".equals(type) || "SSLight".equals(type);
	}

	public static KeyStoreSpi getSpi(String type) throws KeyStoreException {
		if (!isSupportedType(type)) {
			throw new KeyStoreException(type + " not found");
		}
		return new CMSKeyStoreSpi();
	}
}
