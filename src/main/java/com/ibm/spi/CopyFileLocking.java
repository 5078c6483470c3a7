package com.ibm.spi;

import com.ibm.gsk.ikeyman.basic.KMUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

/**
 * Copy that holds an exclusive lock on the target file while rewriting it.
 */
public class CopyFileLocking implements CopyFileFactory.ICopyFile {

	private File existingFile;

	public CopyFileLocking(File filename) {
		existingFile = filename;
	}

	/**
	 * Creates or rewrites an existing file with the content of this file. The target file is locked, truncated,
	 * and then overwritten; if the lock cannot be acquired an IOException is thrown.
	 * 
	 * @param filename
	 * 
	 * @return True if the content was copied, false if this file does not exist or no target is given
	 * 
	 * @throws IOException
	 */
	public boolean to(String filename) throws FileNotFoundException, IOException {
		boolean rc = false;
		String fromFilename;

		KMUtil.debugMsg("CopyFileLocking::to() 0000: " + filename);
		final int BUF_SIZE = 4096;
		byte buffer[] = new byte[BUF_SIZE];
		int numBytesRead;
		BufferedInputStream bis;
		BufferedOutputStream bos;

		if (existingFile.exists() && (filename != null)) {
			// Append mode keeps the open from truncating the target before the lock is held.
			// Truncation happens below, once the lock is held.
			FileOutputStream fos = new FileOutputStream(filename, true);
			// Closing the stream also closes its channel, which releases the lock if it is still held.
			try (fos) {
				FileChannel fc = fos.getChannel();
				// tryLock does not wait. Null means another program holds an overlapping lock, and the
				// method then throws instead of copying.
				FileLock l = fc.tryLock();
				if (l != null) {
					// Clears the old content so that a shorter source leaves no trailing bytes.
					fc.truncate(0);
					fromFilename = existingFile.getName();
					KMUtil.debugMsg("CopyFileLocking::to() 0100 from filename=" + fromFilename);
					bis = new BufferedInputStream(new FileInputStream(existingFile));
					try (bis) {
						bos = new BufferedOutputStream(fos);

						while ((numBytesRead = bis.read(buffer, 0, buffer.length)) != -1)
							bos.write(buffer, 0, numBytesRead);

						// Flushing before release makes all the data reach the file while the lock is
						// still held.
						bos.flush();
						l.release();
						bos.close();
					}
					rc = true;
					KMUtil.debugMsg("CopyFileLocking::to() 9999");
				} else
					throw new IOException("Unable to acquire file lock for " + filename);
			}
		}
		// This is false only when the source is missing or filename is null; in that case the
		// target is never opened.
		return rc;
	}
}
