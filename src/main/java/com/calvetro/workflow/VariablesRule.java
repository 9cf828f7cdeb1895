package com.calvetro.workflow;

import com.calvetro.workflow.variables.JobVariable;

/** Ties a target variable's state to a condition on a source variable's value. */
public class VariablesRule {

	public enum Condition {
		True, False, EqualTo
	}

	public enum Action {
		Enable
	}

	private final JobVariable source;
	private final JobVariable target;
	private final Condition condition;
	private final Action action;
	private final String value;

	public VariablesRule(JobVariable source, JobVariable target, Condition condition, Action action, boolean applyNow) {
		this(source, target, condition, action, null, applyNow);
	}

	/** Registers itself on the source, so that each change of the source applies it again. */
	public VariablesRule(JobVariable source, JobVariable target, Condition condition, Action action, String value,
			boolean applyNow) {
		this.source = source;
		this.target = target;
		this.condition = condition;
		this.action = action;
		this.value = value;
		// Registered before the first apply, so later changes of the source apply it again.
		source.addRule(this);
		if (applyNow)
			apply();
	}

	public void apply() {
		String sourceValue = source.getValue();
		boolean holds;
		switch (condition) {
		case True:
			// Only the exact text "true" holds; "True" or "1" does not.
			holds = "true".equals(sourceValue);
			break;
		case False:
			// Holds for every value but "true", the empty value included.
			holds = !"true".equals(sourceValue);
			break;
		default:
			// Exact, case-sensitive match; a rule made without a value never holds here.
			holds = sourceValue.equals(value);
		}
		// Sets the target to the result, so a failing condition also disables it.
		if (action == Action.Enable)
			target.setEnabled(holds);
	}
}
