package com.calvetro.workflow.variables;

import com.calvetro.workflow.descriptors.VariableDescriptor;

/** A list of files, one a line; in bash an indexed array. */
public class FilesVariable extends JobVariable {

	public FilesVariable(String jobId, VariableDescriptor desc) {
		super(jobId, desc);
	}

	/**
	 * Always an array, whatever the descriptor's type, so each non-blank line is one element.
	 */
	@Override
	protected boolean isArray() {
		return true;
	}
}
