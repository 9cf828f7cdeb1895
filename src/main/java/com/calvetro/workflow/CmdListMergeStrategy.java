package com.calvetro.workflow;

/** How a list option goes on the command line: its parameter before each value, or once before all. */
public enum CmdListMergeStrategy {
	/**
	 * With parameter -i and values a, b: Each gives "-i a -i b", Once gives "-i a b" with the
	 * list's separator.
	 */
	Each, Once
}
