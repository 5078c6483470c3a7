/*
 * Marks raw BER bytes as a PKCS#8 encrypted key, without parsing them.
 */
package com.ibm.gsk.ikeyman.basic;

/**
 * A PKCS#8 EncryptedPrivateKeyInfo.
 */
public class EncryptedPrivateKeyInfoItem extends BERObject {

	public EncryptedPrivateKeyInfoItem(byte[] berData) {
		super(berData);
	}
}
