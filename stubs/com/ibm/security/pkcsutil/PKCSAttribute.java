/* Stand-in for the outside class com.ibm.security.pkcsutil.PKCSAttribute, which can't be had here: only the members this project calls, on BouncyCastle. */
package com.ibm.security.pkcsutil;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.pkcs.Attribute;

/** One PKCS attribute: SEQUENCE { type OID, SET OF values }. */
public class PKCSAttribute {

	private final Attribute attribute;

	/** derEncodedValues is the DER SET of the attribute's values; IOException if it isn't a SET. */
	public PKCSAttribute(ASN1ObjectIdentifier oid, byte[] derEncodedValues) throws IOException {
		try {
			attribute = new Attribute(oid, ASN1Set.getInstance(ASN1Primitive.fromByteArray(derEncodedValues)));
		} catch (RuntimeException e) {
			throw new IOException("Attribute values are not a DER SET: " + e.getMessage(), e);
		}
	}

	Attribute toASN1() {
		return attribute;
	}
}
