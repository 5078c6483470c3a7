package com.ibm.gsk.ikeyman.basic;

/**
 * A PKCS#8 PrivateKeyInfo, the private key in the clear.
 */
public class PrivateKeyInfoItem extends BERObject {

	public PrivateKeyInfoItem(byte[] berData) {
		super(berData);
	}
}
