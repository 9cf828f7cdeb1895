/*
 * Keeps a Files variable's command-line layout for the job's option builder: Each puts the
 * parameter before every value, and Once puts it a single time before all the values joined by the
 * separator.
 */
package com.calvetro.workflow.descriptors;

import com.calvetro.workflow.CmdListMergeStrategy;
import com.calvetro.workflow.IListVariableDescriptor;

/** A Files variable: how its values are put on the command line. */
public class ListVariableDescriptor extends VariableDescriptor implements IListVariableDescriptor {

	/**
	 * A single space by default, so Once with the values a and b writes -x 'a' 'b' when the values
	 * are written out.
	 */
	private String cmdListMergerSep = " ";
	private CmdListMergeStrategy cmdListMergeStrategy = CmdListMergeStrategy.Each;

	ListVariableDescriptor(String id, VariableRole role) {
		super(id, VariableType.Files, role);
	}

	@Override
	public void setCmdListMergerSep(String sep) {
		this.cmdListMergerSep = sep;
	}

	@Override
	public String getCmdListMergerSep() {
		return cmdListMergerSep;
	}

	@Override
	public void setCmdListMergeStrategy(CmdListMergeStrategy strategy) {
		this.cmdListMergeStrategy = strategy;
	}

	@Override
	public CmdListMergeStrategy getCmdListMergeStrategy() {
		return cmdListMergeStrategy;
	}
}
