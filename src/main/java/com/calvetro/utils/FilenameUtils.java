package com.calvetro.utils;

/** File name parts as the jobs use them. */
public final class FilenameUtils {

	private FilenameUtils() {
	}

	/** The last extension with its dot (".bwt"), or null when there is none. */
	public static String getExtension(String path) {
		String ext = org.apache.commons.io.FilenameUtils.getExtension(path);
		// Commons IO gives "" for no extension, turned into null here: "ref.fa.bwt" gives ".bwt".
		return ext == null || ext.isEmpty() ? null : "." + ext;
	}

	/** The file name, without its last extension when removeExtension is set. */
	public static String getBasename(String path, boolean removeExtension) {
		String name = org.apache.commons.io.FilenameUtils.getName(path);
		// Only the last extension goes: "a.fq.gz" gives "a.fq".
		return removeExtension ? org.apache.commons.io.FilenameUtils.removeExtension(name) : name;
	}
}
