/* Stand-in for the outside class com.ibm.security.x509.GeneralNames, which can't be had here: only the members this project calls, on BouncyCastle. */
package com.ibm.security.x509;

/** A list of X.509 GeneralName values. */
public class GeneralNames {

	private final org.bouncycastle.asn1.x509.GeneralName[] names;

	GeneralNames(org.bouncycastle.asn1.x509.GeneralNames names) {
		this.names = names.getNames();
	}

	public int size() {
		return names.length;
	}

	/** The first name with that GeneralName tag (1 rfc822Name, 2 dNSName, 7 iPAddress, ...), or null. */
	public GeneralName getGeneralName(int nameType) {
		for (org.bouncycastle.asn1.x509.GeneralName name : names) {
			if (name.getTagNo() == nameType) return new GeneralName(name);
		}
		return null;
	}
}
