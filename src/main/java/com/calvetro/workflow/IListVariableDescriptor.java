package com.calvetro.workflow;

/** A descriptor of a variable that holds a list of values. */
public interface IListVariableDescriptor {

	/**
	 * The text put between the values when the strategy is Once.
	 */
	void setCmdListMergerSep(String sep);

	String getCmdListMergerSep();

	void setCmdListMergeStrategy(CmdListMergeStrategy strategy);

	CmdListMergeStrategy getCmdListMergeStrategy();
}
