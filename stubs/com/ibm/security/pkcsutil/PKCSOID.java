/* Stand-in for the outside class com.ibm.security.pkcsutil.PKCSOID, which can't be had here: only the members this project calls, on BouncyCastle. */
package com.ibm.security.pkcsutil;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

/** PKCS object identifiers. */
public class PKCSOID {

	/** PKCS#9 extensionRequest, 1.2.840.113549.1.9.14. */
	public static final ASN1ObjectIdentifier EXTENSION_REQUEST_OID = PKCSObjectIdentifiers.pkcs_9_at_extensionRequest;

	private PKCSOID() {
	}
}
