package com.ibm.gsk.ikeyman.awt;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Lets a file chooser show folders and the files that end with one extension, such as ".kdb".
 */
public class KMFilenameFilter extends FileFilter {

	private final String extension;
	private final String description;

	public KMFilenameFilter(String extension, String description) {
		this.extension = extension;
		this.description = description;
	}

	public boolean accept(File f) {
		return f.isDirectory() || f.getName().toLowerCase().endsWith(extension.toLowerCase());
	}

	public String getDescription() {
		return description + " (*" + extension + ")";
	}
}
