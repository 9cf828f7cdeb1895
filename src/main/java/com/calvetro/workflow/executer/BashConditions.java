/*
 * Builds bash test expressions as strings, each already wrapped in [ ] so that IfBuilder uses it
 * as given. Values go inside double quotes, so bash still expands any variable references in them.
 */
package com.calvetro.workflow.executer;

import com.calvetro.workflow.variables.JobVariable;

/** Bash test conditions, each a [ … ] expression. */
public final class BashConditions {

	private BashConditions() {
	}

	public static String Equal(String value, String expected) {
		return "[ \"" + value + "\" = \"" + expected + "\" ]";
	}

	public static String Equal(JobVariable var, String expected) {
		return Equal(var.$(), expected);
	}

	public static String True(JobVariable var) {
		return Equal(var, "true");
	}

	/**
	 * Not equal to "true" holds for an empty value or any other value, which matches
	 * VariablesRule's False.
	 */
	public static String False(JobVariable var) {
		return "[ \"" + var.$() + "\" != \"true\" ]";
	}

	public static String emptyStr(String value) {
		return "[ -z \"" + value + "\" ]";
	}

	public static String emptyStr(JobVariable var) {
		return emptyStr(var.$());
	}

	public static String fileExist(String path) {
		return "[ -f \"" + path + "\" ]";
	}
}
