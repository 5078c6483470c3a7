/* Stand-in for the outside class com.ibm.security.x509.GeneralName, which can't be had here: only the members this project calls, on BouncyCastle. */
package com.ibm.security.x509;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1String;

/** One X.509 GeneralName. */
public class GeneralName {

	private final org.bouncycastle.asn1.x509.GeneralName name;

	GeneralName(org.bouncycastle.asn1.x509.GeneralName name) {
		this.name = name;
	}

	/** An IPAddressName for an iPAddress, the text for a string-valued name, else the BouncyCastle value. */
	public Object getName() {
		if (name.getTagNo() == org.bouncycastle.asn1.x509.GeneralName.iPAddress) {
			return new IPAddressName(ASN1OctetString.getInstance(name.getName()).getOctets());
		}
		if (name.getName() instanceof ASN1String) return ((ASN1String) name.getName()).getString();
		return name.getName();
	}

	/** "RFC822Name: value", "DNSName: value", "IPAddress: value", else "tag n: value". */
	public String toString() {
		switch (name.getTagNo()) {
		case org.bouncycastle.asn1.x509.GeneralName.rfc822Name: return "RFC822Name: " + getName();
		case org.bouncycastle.asn1.x509.GeneralName.dNSName: return "DNSName: " + getName();
		case org.bouncycastle.asn1.x509.GeneralName.iPAddress: return "IPAddress: " + ((IPAddressName) getName()).getName();
		default: return "tag " + name.getTagNo() + ": " + getName();
		}
	}
}
