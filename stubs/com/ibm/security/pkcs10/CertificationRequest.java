/* Stand-in for the outside class com.ibm.security.pkcs10.CertificationRequest, which can't be had here: only the members this project calls, on BouncyCastle. */
package com.ibm.security.pkcs10;

import java.io.IOException;

import org.bouncycastle.pkcs.PKCS10CertificationRequest;

/** Holds a PKCS#10 certification request in DER form. */
public class CertificationRequest {

	private final byte[] der;

	/** Checks the bytes are a PKCS#10 request; IOException if not. */
	public CertificationRequest(byte[] der) throws IOException {
		if (der == null) throw new IOException("No PKCS#10 encoding");
		new PKCS10CertificationRequest(der);
		this.der = der.clone();
	}

	public byte[] getEncoded() {
		return der.clone();
	}
}
