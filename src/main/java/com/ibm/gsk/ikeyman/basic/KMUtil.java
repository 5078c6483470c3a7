package com.ibm.gsk.ikeyman.basic;

import java.io.File;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Small helpers shared by the key manager: tracing, file names and the checks of text typed by
 * the user.
 */
public class KMUtil {

	/**
	 * The file name without its extension: the text before its last dot, when that dot lies in the
	 * file's own name. "d.x/a.kdb" gives "d.x/a", while "d.x/a" stays as it is.
	 */
	public static String stripExtension(String fileName) {
		int dot = fileName.lastIndexOf('.');
		return (dot > fileName.lastIndexOf(File.separatorChar)) ? fileName.substring(0, dot) : fileName;
	}

	/**
	 * Tracing is on when the system property "ikeyman.debug" is "true".
	 */
	public static boolean debugOn = Boolean.getBoolean("ikeyman.debug");

	public static void debugMsg(String msg) {
		if (debugOn) {
			System.err.println(msg);
		}
	}

	/**
	 * Trims leading and trailing blanks. Null or blank text gives null.
	 */
	public static String trimBlankSpace(String s) {
		if (s == null) {
			return null;
		}
		String t = s.trim();
		return (t.length() == 0) ? null : t;
	}

	/**
	 * True when the text holds a character outside the single-byte range.
	 */
	public static boolean isDBCSString(String s) {
		if (s == null) {
			return false;
		}
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) > 0xff) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Splits a field holding several values, separated by commas or blanks. Blank text gives null.
	 */
	public static String[] getStrings(String s) {
		if (trimBlankSpace(s) == null) {
			return null;
		}
		Vector v = new Vector();
		StringTokenizer st = new StringTokenizer(s, ", \t");
		while (st.hasMoreTokens()) {
			v.addElement(st.nextToken());
		}
		String[] result = new String[v.size()];
		v.copyInto(result);
		return result;
	}

	/**
	 * True when one of the addresses in the text (see getStrings) is not a valid IPv4 address of
	 * four decimal parts from 0 to 255.
	 */
	public static boolean isInvalidIPAddressValid(String s) {
		String[] addresses = getStrings(s);
		if (addresses == null) {
			return true;
		}
		for (int a = 0; a < addresses.length; a++) {
			String[] parts = addresses[a].split("\\.", -1);
			if (parts.length != 4) {
				return true;
			}
			for (int i = 0; i < parts.length; i++) {
				if (!parts[i].matches("[0-9]{1,3}") || Integer.parseInt(parts[i]) > 255) {
					return true;
				}
			}
		}
		return false;
	}
}
