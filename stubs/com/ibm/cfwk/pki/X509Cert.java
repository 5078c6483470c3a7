/* Stand-in for the outside class com.ibm.cfwk.pki.X509Cert, which can't be had here: only the members this project calls, on the JDK. */
package com.ibm.cfwk.pki;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

/** An X.509 certificate kept in DER form. */
public class X509Cert {

	private final byte[] der;

	/** Checks the bytes are an X.509 certificate; CertificateException if not. */
	public X509Cert(byte[] der) throws CertificateException {
		if (der == null) throw new CertificateException("No certificate encoding");
		this.der = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der)).getEncoded();
	}

	public byte[] getEncoded() {
		return der.clone();
	}
}
