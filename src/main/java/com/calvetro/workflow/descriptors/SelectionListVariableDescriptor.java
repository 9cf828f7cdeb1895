package com.calvetro.workflow.descriptors;

import java.util.ArrayList;
import java.util.List;

/** A variable whose value is one of a list of options, each with a name, a value and a help text. */
public class SelectionListVariableDescriptor extends VariableDescriptor {

	/**
	 * Each entry is {name, value, help}.
	 */
	private final List<String[]> options = new ArrayList<>();

	SelectionListVariableDescriptor(String id, VariableRole role) {
		super(id, VariableType.SelectionList, role);
	}

	public void addOptionValue(String nameAndValue) {
		// The text is both name and value, with no help.
		addOptionValue(nameAndValue, nameAndValue, "");
	}

	public void addOptionValue(String name, String value, String help) {
		options.add(new String[] { name, value, help });
	}

	/** The default value becomes the value of the option at that index. */
	public void setDefaultIndexValue(int index) {
		// Takes the value (element 1), not the name; an index past the options added so far throws
		// IndexOutOfBoundsException, so add options first.
		setDefaultValue(options.get(index)[1]);
	}
}
