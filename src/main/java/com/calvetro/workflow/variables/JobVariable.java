package com.calvetro.workflow.variables;

import static com.calvetro.workflow.executer.BashHelper.quote;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import com.calvetro.workflow.VariablesRule;
import com.calvetro.workflow.descriptors.VariableDescriptor;
import com.calvetro.workflow.descriptors.VariableDescriptor.VariableType;

/**
 * A job variable: its value, its state (enabled, required, warning) and the bash that declares and
 * reads it. Its bash name is the job id and the variable id joined by an underscore.
 */
public class JobVariable {

	protected final VariableDescriptor desc;
	protected final String bashName;
	private String value;
	private String warning;
	private boolean required;
	private boolean enabled = true;
	private JobVariable relativeTo;
	private final List<VariablesRule> rules = new ArrayList<>();

	public JobVariable(String jobId, VariableDescriptor desc) {
		this.desc = desc;
		// For job "bwa" and id "OPTION_mem_k" this is "bwa_OPTION_mem_k".
		this.bashName = jobId + "_" + desc.getId();
		this.required = desc.isRequired;
		// Goes through setValue, so a null default is stored as "".
		setValue(desc.getDefaultValue());
	}

	public VariableDescriptor getDescriptor() {
		return desc;
	}

	/** The value text, never null; a Checked variable is "true" or "false". */
	public String getValue() {
		// Only the reading changes; the stored value stays empty.
		return value.isEmpty() && desc.getType() == VariableType.Checked ? "false" : value;
	}

	public void setValue(String value) {
		this.value = value == null ? "" : value;
	}

	/** The non-blank lines of the value, trimmed: the entries of a list variable. */
	public List<String> getValues() {
		// Reads the stored value, not getValue, so an empty Checked variable gives no entries. For
		// example, "a\n\n b " gives [a, b].
		return Arrays.stream(value.split("\n")).map(String::trim).filter(s -> !s.isEmpty())
				.collect(Collectors.toList());
	}

	public String $() {
		return "${" + bashName + "}";
	}

	public String $(String index) {
		return "${" + bashName + "[" + index + "]}";
	}

	public String getBashVarName() {
		return bashName;
	}

	public String getBashVarName(String index) {
		return bashName + "[" + index + "]";
	}

	protected boolean isArray() {
		return desc.getType() == VariableType.Strings;
	}

	public String getBashVarDecleration() {
		if (isArray())
			return bashName + "=(" + getValues().stream().map(s -> quote(s) + " ").collect(Collectors.joining()) + ")\n";
		// The prefix stays in double quotes so bash expands the other variable's value before the
		// quoted value is joined to it.
		return bashName + "=" + (relativeTo == null ? "" : "\"" + relativeTo.$() + "/\"") + quote(getValue()) + "\n";
	}

	public String getCMDParamaterValue() {
		// The double quotes keep a value with spaces as one argument.
		return desc.getCommandParamater() + " \"" + $() + "\"";
	}

	/** Bash that states the variable's properties again for jobs that come later. */
	public String getPropertiesAsBashVar() {
		return "";
	}

	public String getWarning() {
		return warning;
	}

	public void setWarning(String warning) {
		this.warning = warning;
	}

	public boolean isRequired() {
		return required;
	}

	public void setRequired(boolean required) {
		this.required = required;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/** The bash value becomes a path under the other variable's value. */
	public void setRelativeTo(JobVariable other) {
		this.relativeTo = other;
	}

	public void addRule(VariablesRule rule) {
		rules.add(rule);
	}

	public List<VariablesRule> getRules() {
		// This is the list itself, so changes made through it reach this variable.
		return rules;
	}
}
