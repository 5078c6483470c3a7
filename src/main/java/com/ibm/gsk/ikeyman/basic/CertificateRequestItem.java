/*
 * Wraps the DER bytes of a PKCS#10 certificate request. The superclass keeps the raw bytes, and a
 * Bouncy Castle request parsed from the same bytes answers the subject and signature-algorithm
 * queries.
 */
package com.ibm.gsk.ikeyman.basic;

import java.io.IOException;

import org.bouncycastle.operator.DefaultAlgorithmNameFinder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

/**
 * A PKCS#10 certificate request, kept in its DER encoding.
 */
public class CertificateRequestItem extends BERObject {

	/**
	 * Parsed once in the constructor from the bytes given to the superclass; the subject and
	 * algorithm getters read from it.
	 */
	private PKCS10CertificationRequest request;

	public CertificateRequestItem(byte[] berData) throws IOException {
		super(berData);
		request = new PKCS10CertificationRequest(berData);
	}

	public DNItem getSubject() {
		try {
			// The subject is re-encoded to DER and wrapped; if encoding fails the method returns
			// null, so callers must allow for a null subject.
			return new DNItem(request.getSubject().getEncoded());
		} catch (IOException e) {
			return null;
		}
	}

	public String getFingerPrint() {
		// Computed by CertificateItem's static helper over the request's whole raw encoding.
		return CertificateItem.getFingerPrint(berData);
	}

	public String getSigAlgorithmIdOID() {
		return request.getSignatureAlgorithm().getAlgorithm().getId();
	}

	public String getSigAlgorithmIdOIDName() {
		DefaultAlgorithmNameFinder finder = new DefaultAlgorithmNameFinder();
		// The name is looked up only when the default finder knows the OID; otherwise the result
		// is null, and callers can fall back to getSigAlgorithmIdOID.
		return finder.hasAlgorithmName(request.getSignatureAlgorithm().getAlgorithm())
				? finder.getAlgorithmName(request.getSignatureAlgorithm()) : null;
	}
}
