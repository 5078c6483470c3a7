package com.ibm.gsk.ikeyman.basic;

/**
 * One certificate extension field, named by its type and carrying its text value.
 */
public class KMExtensionItem {

	private String fieldName;
	private Object fieldValue;

	public KMExtensionItem(String fieldName, Object fieldValue) {
		this.fieldName = fieldName;
		this.fieldValue = fieldValue;
	}

	public Object getFieldValue() {
		return fieldValue;
	}
}
