package com.ibm.gsk.ikeyman.basic;

/**
 * One certificate extension value, such as a subject alternative name written "DNS:host",
 * "IP:10.0.0.1" or "email:me@host".
 */
public class KMExtensionItem {

	private Object fieldValue;

	public KMExtensionItem(Object fieldValue) {
		this.fieldValue = fieldValue;
	}

	public Object getFieldValue() {
		return fieldValue;
	}
}
