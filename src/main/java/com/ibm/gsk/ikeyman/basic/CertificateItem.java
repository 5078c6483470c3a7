/*
 * The constructor stores the encoding through BERObject and parses it once into an X509Certificate
 * with the platform factory; an encoding the factory rejects makes it throw CertificateException.
 * Every getter reads the parsed certificate, not the bytes. The static getFingerPrint and
 * getKeySize work on a raw encoding or key, so the package can use them without a CertificateItem.
 */
package com.ibm.gsk.ikeyman.basic;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAKey;
import java.security.Key;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * An X.509 certificate, kept in its DER encoding.
 */
public class CertificateItem extends BERObject {

	/**
	 * The version names, index 0 being version 1.
	 */
	public static final String[] CERTIFICATE_VERSIONS = { "X509 V1", "X509 V2", "X509 V3" };

	/**
	 * Set once in the constructor and read by every getter.
	 */
	private X509Certificate cert;

	public CertificateItem(byte[] berData) throws CertificateException {
		super(berData);
		cert = (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(berData));
	}

	public int getVersion() {
		return cert.getVersion();
	}

	public DNItem getSubject() {
		return new DNItem(cert.getSubjectX500Principal().getEncoded());
	}

	public DNItem getIssuer() {
		return new DNItem(cert.getIssuerX500Principal().getEncoded());
	}

	public Date getValidNotBefore() {
		return cert.getNotBefore();
	}

	public Date getValidNotAfter() {
		return cert.getNotAfter();
	}

	public boolean isExpired() {
		// Only a time strictly after notAfter counts, and a notBefore still in the future does
		// not.
		return new Date().after(cert.getNotAfter());
	}

	public String getSigAlgorithmIdOID() {
		return cert.getSigAlgOID();
	}

	public String getSigAlgorithmIdOIDName() {
		return cert.getSigAlgName();
	}

	/**
	 * The digest covers the whole DER encoding of the certificate.
	 */
	public String getFingerPrint() {
		return getFingerPrint(berData);
	}

	public short getKeySize() {
		return getKeySize(cert.getPublicKey());
	}

	/**
	 * The SHA-1 digest of the encoding, as colon-separated hex pairs.
	 */
	static String getFingerPrint(byte[] encoded) {
		try {
			// Each byte becomes two uppercase hex digits, e.g. 0x0A and 0xFF give "0A:FF"; a
			// 20-byte SHA-1 digest gives 59 characters, and any failure gives null.
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(encoded);
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < digest.length; i++) {
				if (i > 0) {
					sb.append(':');
				}
				sb.append(String.format("%02X", digest[i] & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			return null;
		}
	}

	static short getKeySize(Key key) {
		// RSA gives the modulus bit length, DSA the bit length of its prime P, and EC the field
		// size, e.g. 256 for a 256-bit curve; any other key gives 0.
		if (key instanceof RSAKey) {
			return (short) ((RSAKey) key).getModulus().bitLength();
		} else if (key instanceof DSAPublicKey) {
			return (short) ((DSAPublicKey) key).getParams().getP().bitLength();
		} else if (key instanceof ECPublicKey) {
			return (short) ((ECPublicKey) key).getParams().getCurve().getField().getFieldSize();
		}
		return 0;
	}
}
