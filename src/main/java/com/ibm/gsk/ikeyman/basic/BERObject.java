package com.ibm.gsk.ikeyman.basic;

/**
 * Holds the BER (DER) encoding of an object. A subclass that is a BERObjectParser fills its
 * fields from each encoding it is given.
 */
public class BERObject {

	protected byte[] berData;

	public BERObject() {
	}

	public BERObject(byte[] berData) {
		setEncoded(berData);
	}

	public byte[] getEncoded() {
		return berData;
	}

	public int getLength() {
		return (berData == null) ? 0 : berData.length;
	}

	public void setEncoded(byte[] berData) {
		this.berData = berData;
		if (berData != null && this instanceof BERObjectParser) {
			((BERObjectParser) this).expand();
		}
	}
}
