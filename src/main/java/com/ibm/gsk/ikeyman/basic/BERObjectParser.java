package com.ibm.gsk.ikeyman.basic;

/**
 * A BER object that keeps its encoding in fields: expand fills the fields from the encoding, and
 * collapse drops the encoding after the fields have changed.
 */
public interface BERObjectParser {
	void expand();
	void collapse();
}
