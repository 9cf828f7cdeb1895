package com.calvetro.workflow.descriptors;

/** A whole-number variable with the bounds the user interface offers. */
public class IntVariableDescriptor extends VariableDescriptor {

	/**
	 * With the full int range as defaults, a side has no bound until its setter is called.
	 */
	private int minValue = Integer.MIN_VALUE;
	private int maxValue = Integer.MAX_VALUE;

	IntVariableDescriptor(String id, VariableRole role) {
		super(id, VariableType.Int, role);
	}

	public void setMaxValue(int maxValue) {
		this.maxValue = maxValue;
	}

	public void setMinValue(int minValue) {
		this.minValue = minValue;
	}
}
