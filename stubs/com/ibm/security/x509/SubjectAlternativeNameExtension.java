/* Stand-in for the outside class com.ibm.security.x509.SubjectAlternativeNameExtension, which can't be had here: only the members this project calls, on BouncyCastle. */
package com.ibm.security.x509;

import java.io.IOException;

/** The subject alternative name extension of a certificate. */
public class SubjectAlternativeNameExtension {

	private final GeneralNames names;

	SubjectAlternativeNameExtension(org.bouncycastle.asn1.x509.GeneralNames names) {
		this.names = new GeneralNames(names);
	}

	/** "subject_name" gives the GeneralNames of the extension; any other name is refused. */
	public Object get(String name) throws IOException {
		if ("subject_name".equals(name)) return names;
		throw new IOException("Unsupported attribute: " + name);
	}
}
