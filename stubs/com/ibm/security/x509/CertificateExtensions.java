/* Stand-in for the outside class com.ibm.security.x509.CertificateExtensions, which can't be had here: only the members this project calls, on BouncyCastle. */
package com.ibm.security.x509;

import java.io.IOException;

import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;

/** The extensions of a certificate; only the subject alternative name can be asked for. */
public class CertificateExtensions {

	private final Extensions exts;

	CertificateExtensions(Extensions exts) {
		this.exts = exts;
	}

	/** "SubjectAlternativeName" gives that extension, or null when the certificate has none; any other name is refused. */
	public Object get(String name) throws IOException {
		if ("SubjectAlternativeName".equals(name)) {
			Extension ext = exts.getExtension(Extension.subjectAlternativeName);
			if (ext == null) return null;
			try {
				return new SubjectAlternativeNameExtension(org.bouncycastle.asn1.x509.GeneralNames.getInstance(ext.getParsedValue()));
			} catch (IllegalArgumentException e) {
				throw new IOException("Bad SubjectAlternativeName extension: " + e.getMessage(), e);
			}
		}
		throw new IOException("Unsupported extension: " + name);
	}
}
