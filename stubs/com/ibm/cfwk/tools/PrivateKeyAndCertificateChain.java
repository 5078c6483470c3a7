/* Stand-in for the outside class com.ibm.cfwk.tools.PrivateKeyAndCertificateChain, which can't be had here: only the members this project calls, on BouncyCastle's PKCS#12 classes. */
package com.ibm.cfwk.tools;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.DERBMPString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.InputDecryptorProvider;
import org.bouncycastle.operator.OutputEncryptor;
import org.bouncycastle.pkcs.PKCS12PfxPdu;
import org.bouncycastle.pkcs.PKCS12PfxPduBuilder;
import org.bouncycastle.pkcs.PKCS12SafeBag;
import org.bouncycastle.pkcs.PKCS12SafeBagBuilder;
import org.bouncycastle.pkcs.PKCS12SafeBagFactory;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.jcajce.JcePKCS12MacCalculatorBuilder;
import org.bouncycastle.pkcs.jcajce.JcePKCS12MacCalculatorBuilderProvider;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEInputDecryptorProviderBuilder;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEOutputEncryptorBuilder;

import com.ibm.cfwk.pkcs.PKCS12PBE;
import com.ibm.cfwk.pki.X509Cert;
import com.ibm.cfwk.pki.X509Chain;

/** A private key with its certificate chain and friendly names, written to and read from PKCS#12 (PFX). */
public class PrivateKeyAndCertificateChain {

	private static final Provider BC = new BouncyCastleProvider();

	private final byte[] privateKey;
	private final X509Chain chain;
	private final String[] friendlyNames;

	/** friendlyNames[i] names chain cert i (index 0 also names the key); bagIds are not used. */
	public PrivateKeyAndCertificateChain(byte[] pkcs8PrivateKey, X509Chain chain, String[] friendlyNames, byte[] bagIds) {
		this.privateKey = pkcs8PrivateKey.clone();
		this.chain = chain;
		this.friendlyNames = friendlyNames == null ? new String[0] : friendlyNames.clone();
	}

	/** Reads a PFX: checks its MAC with the password, decrypts its bags; the key's certificate comes first, then its issuers. */
	public PrivateKeyAndCertificateChain(byte[] pkcs12Pdu, String password) throws Exception {
		char[] pwd = password.toCharArray();
		PKCS12PfxPdu pfx = new PKCS12PfxPdu(pkcs12Pdu);
		if (pfx.hasMac() && !pfx.isMacValid(new JcePKCS12MacCalculatorBuilderProvider().setProvider(BC), pwd)) {
			throw new IOException("PKCS#12 MAC check failed: wrong password or damaged data");
		}
		InputDecryptorProvider decryptor = new JcePKCSPBEInputDecryptorProviderBuilder().setProvider(BC).build(pwd);
		PrivateKeyInfo key = null;
		byte[] keyId = null;
		String keyName = null;
		List<X509CertificateHolder> certs = new ArrayList<>();
		List<PKCS12SafeBag> certBags = new ArrayList<>();
		for (ContentInfo info : pfx.getContentInfos()) {
			PKCS12SafeBagFactory factory = info.getContentType().equals(PKCSObjectIdentifiers.encryptedData)
					? new PKCS12SafeBagFactory(info, decryptor) : new PKCS12SafeBagFactory(info);
			for (PKCS12SafeBag bag : factory.getSafeBags()) {
				Object value = bag.getBagValue();
				if (value instanceof X509CertificateHolder) {
					certs.add((X509CertificateHolder) value);
					certBags.add(bag);
				} else if (key == null && (value instanceof PKCS8EncryptedPrivateKeyInfo || value instanceof PrivateKeyInfo)) {
					key = value instanceof PrivateKeyInfo ? (PrivateKeyInfo) value : ((PKCS8EncryptedPrivateKeyInfo) value).decryptPrivateKeyInfo(decryptor);
					keyId = attributeOctets(bag, PKCSObjectIdentifiers.pkcs_9_at_localKeyId);
					keyName = attributeString(bag, PKCSObjectIdentifiers.pkcs_9_at_friendlyName);
				}
			}
		}
		privateKey = key == null ? null : key.getEncoded(ASN1Encoding.DER);
		// Order: the certificate sharing the key's localKeyId, then each issuer in turn, then any others in file order.
		List<Integer> order = new ArrayList<>();
		for (int i = 0; i < certs.size() && keyId != null; i++) {
			if (Arrays.equals(keyId, attributeOctets(certBags.get(i), PKCSObjectIdentifiers.pkcs_9_at_localKeyId))) {
				order.add(i);
				break;
			}
		}
		if (order.isEmpty() && !certs.isEmpty()) order.add(0);
		while (!order.isEmpty()) {
			X509CertificateHolder last = certs.get(order.get(order.size() - 1));
			int issuer = -1;
			for (int i = 0; i < certs.size() && issuer < 0 && !last.getIssuer().equals(last.getSubject()); i++) {
				if (!order.contains(i) && certs.get(i).getSubject().equals(last.getIssuer())) issuer = i;
			}
			if (issuer < 0) break;
			order.add(issuer);
		}
		for (int i = 0; i < certs.size(); i++) {
			if (!order.contains(i)) order.add(i);
		}
		X509Cert[] chainCerts = new X509Cert[order.size()];
		friendlyNames = new String[order.size()];
		for (int n = 0; n < order.size(); n++) {
			int i = order.get(n);
			chainCerts[n] = new X509Cert(certs.get(i).getEncoded());
			String name = attributeString(certBags.get(i), PKCSObjectIdentifiers.pkcs_9_at_friendlyName);
			if (name == null && n == 0) name = keyName;
			friendlyNames[n] = name != null ? name : commonName(certs.get(i));
		}
		chain = new X509Chain(chainCerts);
	}

	/** The PKCS#8 DER encoding of the key, or null when the PFX held none. */
	public byte[] getPrivateKey() {
		return privateKey == null ? null : privateKey.clone();
	}

	public X509Chain getCertificateChain() {
		return chain;
	}

	public String[] getFriendlyNames() {
		return friendlyNames.clone();
	}

	/** Builds a PFX: key bag and certificates encrypted with pbeAlgorithm (only PKCS12PBE.SHA1_3DES3), SHA-1 HMAC over it all. */
	public byte[] makePKCS12PDU(String password, String pbeAlgorithm, Object unused, int iterations) throws Exception {
		if (!PKCS12PBE.SHA1_3DES3.equals(pbeAlgorithm)) throw new NoSuchAlgorithmException("Unsupported PKCS#12 PBE: " + pbeAlgorithm);
		char[] pwd = password.toCharArray();
		OutputEncryptor encryptor = new JcePKCSPBEOutputEncryptorBuilder(PKCSObjectIdentifiers.pbeWithSHAAnd3_KeyTripleDES_CBC)
				.setProvider(BC).setIterationCount(iterations).build(pwd);
		X509Cert[] certs = chain.getCertArray();
		byte[] keyId = certs.length > 0 ? MessageDigest.getInstance("SHA-1").digest(certs[0].getEncoded()) : null;
		PKCS12SafeBag[] certBags = new PKCS12SafeBag[certs.length];
		for (int i = 0; i < certs.length; i++) {
			PKCS12SafeBagBuilder builder = new PKCS12SafeBagBuilder(new X509CertificateHolder(certs[i].getEncoded()));
			addAttributes(builder, i < friendlyNames.length ? friendlyNames[i] : null, i == 0 ? keyId : null);
			certBags[i] = builder.build();
		}
		PKCS12SafeBagBuilder keyBuilder = new PKCS12SafeBagBuilder(PrivateKeyInfo.getInstance(privateKey), encryptor);
		addAttributes(keyBuilder, friendlyNames.length > 0 ? friendlyNames[0] : null, keyId);
		PKCS12PfxPduBuilder pfx = new PKCS12PfxPduBuilder();
		pfx.addEncryptedData(encryptor, certBags);
		pfx.addData(keyBuilder.build());
		return pfx.build(new JcePKCS12MacCalculatorBuilder().setProvider(BC).setIterationCount(iterations), pwd).getEncoded(ASN1Encoding.DER);
	}

	private static void addAttributes(PKCS12SafeBagBuilder builder, String friendlyName, byte[] keyId) {
		if (friendlyName != null) builder.addBagAttribute(PKCSObjectIdentifiers.pkcs_9_at_friendlyName, new DERBMPString(friendlyName));
		if (keyId != null) builder.addBagAttribute(PKCSObjectIdentifiers.pkcs_9_at_localKeyId, new DEROctetString(keyId));
	}

	private static ASN1Encodable attribute(PKCS12SafeBag bag, ASN1ObjectIdentifier type) {
		Attribute[] attrs = bag.getAttributes();
		for (int i = 0; attrs != null && i < attrs.length; i++) {
			if (attrs[i].getAttrType().equals(type) && attrs[i].getAttrValues().size() > 0) return attrs[i].getAttrValues().getObjectAt(0);
		}
		return null;
	}

	private static byte[] attributeOctets(PKCS12SafeBag bag, ASN1ObjectIdentifier type) {
		ASN1Encodable value = attribute(bag, type);
		return value instanceof ASN1OctetString ? ((ASN1OctetString) value).getOctets() : null;
	}

	private static String attributeString(PKCS12SafeBag bag, ASN1ObjectIdentifier type) {
		ASN1Encodable value = attribute(bag, type);
		return value instanceof ASN1String ? ((ASN1String) value).getString() : null;
	}

	/** The subject's first CN, or "" when it has none. */
	private static String commonName(X509CertificateHolder cert) {
		RDN[] cns = cert.getSubject().getRDNs(BCStyle.CN);
		return cns.length > 0 ? IETFUtils.valueToString(cns[0].getFirst().getValue()) : "";
	}
}
