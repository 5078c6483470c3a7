/* Stand-in for the outside class com.ibm.security.util.DerValue, which can't be had here: only the members this project calls, written on the JDK. */
package com.ibm.security.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** One DER value: a one-byte tag and its content octets. */
public class DerValue {

	private final byte tag;
	private final byte[] content;

	/** A string of that tag: UTF-8 for UTF8String (0x0C), UTF-16BE for BMPString (0x1E), else one byte a char. */
	public DerValue(byte tag, String value) {
		this.tag = tag;
		this.content = value.getBytes(tag == 0x0C ? StandardCharsets.UTF_8 : tag == 0x1E ? StandardCharsets.UTF_16BE : StandardCharsets.ISO_8859_1);
	}

	/** value is the content octets (e.g. already-encoded elements of a SET). */
	public DerValue(byte tag, byte[] value) {
		this.tag = tag;
		this.content = value.clone();
	}

	/** Tag, definite length, content. */
	public byte[] toByteArray() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(tag);
		int len = content.length;
		if (len < 0x80) {
			out.write(len);
		} else {
			int n = (32 - Integer.numberOfLeadingZeros(len) + 7) / 8;
			out.write(0x80 | n);
			for (int i = n - 1; i >= 0; i--) out.write(len >>> (8 * i));
		}
		out.write(content);
		return out.toByteArray();
	}
}
