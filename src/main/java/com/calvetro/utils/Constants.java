package com.calvetro.utils;

/**
 * Settings read from the environment, so that a run points them at this machine's tools:
 * PIPELINE_BASE_PATH, the folder that holds STAR and FastqIntersect.jar (empty: STAR from PATH), and
 * PIPELINE_BWA_EXE, the bwa to run (default bwa from PATH).
 */
public final class Constants {

	/**
	 * Read once at class load; a trailing slash is added so a tool name can be appended:
	 * "/opt/tools" gives "/opt/tools/".
	 */
	public static final String PIPELINE_BASE_PATH = folder(System.getenv("PIPELINE_BASE_PATH"));
	public static final String PIPELINE_BWA_EXE = System.getenv().getOrDefault("PIPELINE_BWA_EXE", "bwa");

	private Constants() {
	}

	private static String folder(String path) {
		// Unset or empty gives "", so the tool is found through PATH.
		if (path == null || path.isEmpty())
			return "";
		return path.endsWith("/") ? path : path + "/";
	}
}
