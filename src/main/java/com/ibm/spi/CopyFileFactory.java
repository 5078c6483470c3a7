package com.ibm.spi;

import com.ibm.gsk.ikeyman.basic.KMUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Chooses between the locking and the plain copy implementation once the platform has been
 * checked.
 */
public class CopyFileFactory {

	/**
	 * Cached result of the platform check. Null means it has not been computed yet; after that the
	 * system properties are not read again.
	 */
	private static Boolean lockingSupported = null;

	public static ICopyFile getCopyFile(File filename) {
		ICopyFile rc;

		if (!isLockingSupported())
			rc = new CopyFile(filename);
		else
			rc = new CopyFileLocking(filename);
		return rc;
	}

	private static boolean isLockingSupported() {
		boolean jdkSupport, osSupport, sysSupport;
		String jdk_version, os_name, os_arch;

		KMUtil.debugMsg("CopyFileFactory::isLockingSupported()() 0000");
		if (lockingSupported == null) {
			jdk_version = System.getProperty("java.specification.version");
			os_name = System.getProperty("os.name");
			os_arch = System.getProperty("os.arch");
			KMUtil.debugMsg("CopyFileFactory::isLockingSupported()() 0100 " + "java.specification.version = " + jdk_version
					+ " os.name = " + os_name + " os.arch = " + os_arch);
			// This is a lexical string comparison: "1.3" sorts below "1.4", while "1.8" and "11"
			// sort at or above it.
			jdkSupport = (jdk_version.compareTo("1.4") >= 0);
			// File locking is not used on HP-UX running on Itanium
			osSupport = !os_name.toLowerCase().equals("hp-ux") || !os_arch.toLowerCase().startsWith("ia64");
			KMUtil.debugMsg("CopyFileFactory::isLockingSupported()() 0200 " + "jdkSupport = " + jdkSupport
					+ " osSupport = " + osSupport);
			// Both conditions are already computed, so the non-short-circuit & gives the same
			// result as &&.
			sysSupport = jdkSupport & osSupport;
			lockingSupported = new Boolean(sysSupport);
		}
		KMUtil.debugMsg("CopyFileFactory::isLockingSupported()() 9999 " + "returning " + lockingSupported.booleanValue());
		return lockingSupported.booleanValue();
	}

	public static interface ICopyFile { 
		/**
		 * Creates or rewrites an existing file with the content of this file.
		 * 
		 * @param filename
		 * 
		 * @return True if the content was copied, false if this file does not exist or no target is given
		 * 
		 * @throws IOException
		 */
		public boolean to(String filename) throws FileNotFoundException, IOException;
	}
}
