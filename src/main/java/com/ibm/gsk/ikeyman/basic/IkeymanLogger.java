package com.ibm.gsk.ikeyman.basic;

/**
 * Error log of the key manager: one line on standard error per entry, when tracing is on.
 */
public class IkeymanLogger {

	public static void error(String className, String location, String message) {
		KMUtil.debugMsg("ERROR " + className + "::" + location + ": " + message);
	}
}
