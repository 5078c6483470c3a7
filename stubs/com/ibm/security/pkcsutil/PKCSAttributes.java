/* Stand-in for the outside class com.ibm.security.pkcsutil.PKCSAttributes, which can't be had here: only the members this project calls, on BouncyCastle. */
package com.ibm.security.pkcsutil;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.DERSet;

/** A set of PKCS attributes. */
public class PKCSAttributes {

	private final PKCSAttribute[] attributes;

	public PKCSAttributes(PKCSAttribute[] attributes) {
		this.attributes = attributes.clone();
	}

	/** The DER SET OF Attribute. */
	public byte[] generateDerEncoding() throws IOException {
		ASN1EncodableVector v = new ASN1EncodableVector();
		for (PKCSAttribute a : attributes) v.add(a.toASN1());
		return new DERSet(v).getEncoded(ASN1Encoding.DER);
	}
}
