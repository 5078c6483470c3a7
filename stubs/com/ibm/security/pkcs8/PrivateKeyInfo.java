/* Stand-in for the outside class com.ibm.security.pkcs8.PrivateKeyInfo, which can't be had here: only the members this project calls, on BouncyCastle. */
package com.ibm.security.pkcs8;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Primitive;

/** A PKCS#8 PrivateKeyInfo. */
public class PrivateKeyInfo {

	private final byte[] der;

	/** Parses a DER PrivateKeyInfo; IOException if the bytes are not one. */
	public PrivateKeyInfo(byte[] encoded) throws IOException {
		if (encoded == null) throw new IOException("No PKCS#8 encoding");
		try {
			der = org.bouncycastle.asn1.pkcs.PrivateKeyInfo.getInstance(ASN1Primitive.fromByteArray(encoded)).getEncoded(ASN1Encoding.DER);
		} catch (RuntimeException e) {
			throw new IOException("Not a PKCS#8 PrivateKeyInfo: " + e.getMessage(), e);
		}
	}

	/** The DER encoding. */
	public byte[] getEncoded() {
		return der.clone();
	}
}
