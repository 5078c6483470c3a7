/* Stand-in for the outside class com.ibm.security.x509.X509CertImpl, which can't be had here: only the members this project calls, on the JDK's certificate parser (and BouncyCastle for get("x509.info")). */
package com.ibm.security.x509;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Set;

/** An X.509 certificate parsed from its DER encoding; every X509Certificate method goes to the JDK's parsed certificate. */
public class X509CertImpl extends X509Certificate {

	private static final long serialVersionUID = 1L;

	private final X509Certificate cert;

	public X509CertImpl(byte[] der) throws CertificateException {
		if (der == null) throw new CertificateException("No certificate encoding");
		cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
	}

	/** "x509.info" gives the certificate's X509CertInfo; any other name is refused. */
	public Object get(String name) throws IOException {
		if ("x509.info".equals(name)) {
			try {
				return new X509CertInfo(cert.getEncoded());
			} catch (CertificateEncodingException e) {
				throw new IOException(e.getMessage(), e);
			}
		}
		// This stub refuses every name but "x509.info", unlike the public class, which also
		// answers for the certificate's algorithm, signature and signed-certificate parts under
		// their own "x509." names.
		throw new IOException("Unsupported attribute: " + name);
	}

	public byte[] getEncoded() throws CertificateEncodingException { return cert.getEncoded(); }
	public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException { cert.verify(key); }
	public void verify(PublicKey key, String sigProvider) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException { cert.verify(key, sigProvider); }
	public void verify(PublicKey key, Provider sigProvider) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException, SignatureException { cert.verify(key, sigProvider); }
	public String toString() { return cert.toString(); }
	public PublicKey getPublicKey() { return cert.getPublicKey(); }
	public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException { cert.checkValidity(); }
	public void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException { cert.checkValidity(date); }
	public int getVersion() { return cert.getVersion(); }
	public BigInteger getSerialNumber() { return cert.getSerialNumber(); }
	@SuppressWarnings("deprecation")
	public Principal getIssuerDN() { return cert.getIssuerDN(); }
	@SuppressWarnings("deprecation")
	public Principal getSubjectDN() { return cert.getSubjectDN(); }
	public Date getNotBefore() { return cert.getNotBefore(); }
	public Date getNotAfter() { return cert.getNotAfter(); }
	public byte[] getTBSCertificate() throws CertificateEncodingException { return cert.getTBSCertificate(); }
	public byte[] getSignature() { return cert.getSignature(); }
	public String getSigAlgName() { return cert.getSigAlgName(); }
	public String getSigAlgOID() { return cert.getSigAlgOID(); }
	public byte[] getSigAlgParams() { return cert.getSigAlgParams(); }
	public boolean[] getIssuerUniqueID() { return cert.getIssuerUniqueID(); }
	public boolean[] getSubjectUniqueID() { return cert.getSubjectUniqueID(); }
	public boolean[] getKeyUsage() { return cert.getKeyUsage(); }
	public int getBasicConstraints() { return cert.getBasicConstraints(); }
	public boolean hasUnsupportedCriticalExtension() { return cert.hasUnsupportedCriticalExtension(); }
	public Set<String> getCriticalExtensionOIDs() { return cert.getCriticalExtensionOIDs(); }
	public Set<String> getNonCriticalExtensionOIDs() { return cert.getNonCriticalExtensionOIDs(); }
	public byte[] getExtensionValue(String oid) { return cert.getExtensionValue(oid); }
}
