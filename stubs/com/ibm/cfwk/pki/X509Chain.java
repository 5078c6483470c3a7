/* Stand-in for the outside class com.ibm.cfwk.pki.X509Chain, which can't be had here: only the members this project calls. */
package com.ibm.cfwk.pki;

/** A certificate chain, leaf first. */
public class X509Chain {

	private final X509Cert[] certs;

	public X509Chain(X509Cert[] certs) {
		this.certs = certs.clone();
	}

	public X509Cert[] getCertArray() {
		return certs.clone();
	}
}
