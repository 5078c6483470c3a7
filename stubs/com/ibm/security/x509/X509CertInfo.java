/* Stand-in for the outside class com.ibm.security.x509.X509CertInfo, which can't be had here: only the members this project calls, on BouncyCastle. */
package com.ibm.security.x509;

import java.io.IOException;

import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.Extensions;

/** The to-be-signed part of a certificate; only its extensions can be asked for. */
public class X509CertInfo {

	private final Certificate cert;

	X509CertInfo(byte[] certDer) throws IOException {
		try {
			cert = Certificate.getInstance(certDer);
		} catch (IllegalArgumentException e) {
			throw new IOException("Not an X.509 certificate: " + e.getMessage(), e);
		}
	}

	/** "extensions" gives the certificate's CertificateExtensions, or null when it has none; any other name is refused. */
	public Object get(String name) throws IOException {
		if ("extensions".equals(name)) {
			Extensions exts = cert.getTBSCertificate().getExtensions();
			return exts == null ? null : new CertificateExtensions(exts);
		}
		throw new IOException("Unsupported attribute: " + name);
	}
}
