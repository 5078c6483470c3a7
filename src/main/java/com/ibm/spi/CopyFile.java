package com.ibm.spi;

import com.ibm.gsk.ikeyman.basic.KMUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Plain copy, used when file locking is not available. The source file is fixed at construction
 * and each call to to() copies it again.
 */
class CopyFile implements CopyFileFactory.ICopyFile {

	private File existingFile;

	public CopyFile(File filename) {
		existingFile = filename;
	}

	/**
	 * Creates or rewrites an existing file with the content of this file.
	 * 
	 * @param filename
	 * 
	 * @return True if the content was copied, false if this file does not exist or no target is given
	 * 
	 * @throws IOException
	 */
	public boolean to(String filename) throws FileNotFoundException, IOException {
		final int BUF_SIZE = 4096;
		String fromFilename;

		byte buffer[] = new byte[BUF_SIZE];
		int numBytesRead;
		BufferedInputStream is;
		BufferedOutputStream os;

		// When the source is missing or no target name is given, nothing is opened and the target
		// is left untouched.
		if (existingFile.exists() && (filename != null)) {
			fromFilename = existingFile.getName();
			KMUtil.debugMsg("CopyFile::to() 0100 from filename=" + fromFilename);
			is = new BufferedInputStream(new FileInputStream(existingFile));
			try (is) {
				// Opening with append set to false truncates any existing target before the first byte
				// is written.
				os = new BufferedOutputStream(new FileOutputStream(filename, false));
				try (os) {
					// Only the bytes actually read are written, so the last partial block is not padded
					// out to 4096 bytes.
					while ((numBytesRead = is.read(buffer, 0, buffer.length)) != -1)
						os.write(buffer, 0, numBytesRead);
				}
			}
			return true;
		}

		return false;
	}

}
