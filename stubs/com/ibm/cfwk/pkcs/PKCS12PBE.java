/* Stand-in for the outside class com.ibm.cfwk.pkcs.PKCS12PBE, which can't be had here: only the members this project calls. */
package com.ibm.cfwk.pkcs;

/** PKCS#12 password-based encryption algorithm names, as taken by PrivateKeyAndCertificateChain.makePKCS12PDU. */
public class PKCS12PBE {

	/** pbeWithSHAAnd3-KeyTripleDES-CBC, 1.2.840.113549.1.12.1.3. */
	public static final String SHA1_3DES3 = "PBEWithSHAAnd3-KeyTripleDES-CBC";

	private PKCS12PBE() {
	}
}
