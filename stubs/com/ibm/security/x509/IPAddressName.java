/* Stand-in for the outside class com.ibm.security.x509.IPAddressName, which can't be had here: only the members this project calls, on the JDK. */
package com.ibm.security.x509;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.bouncycastle.util.encoders.Hex;

/** The iPAddress form of a GeneralName. */
public class IPAddressName {

	private final byte[] address;

	IPAddressName(byte[] address) {
		this.address = address.clone();
	}

	/** The dotted IPv4 or textual IPv6 address (no DNS look-up); other lengths as hex. */
	public String getName() {
		try {
			return InetAddress.getByAddress(address).getHostAddress();
		} catch (UnknownHostException e) {
			return Hex.toHexString(address);
		}
	}
}
