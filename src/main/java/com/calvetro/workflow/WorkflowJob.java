package com.calvetro.workflow;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.calvetro.workflow.descriptors.JobDescriptor;
import com.calvetro.workflow.descriptors.ListVariableDescriptor;
import com.calvetro.workflow.descriptors.VariableDescriptor;
import com.calvetro.workflow.descriptors.VariableDescriptor.VariableRole;
import com.calvetro.workflow.descriptors.VariableDescriptor.VariableType;
import com.calvetro.workflow.executer.BashHelper;
import com.calvetro.workflow.variables.FileListVariable;
import com.calvetro.workflow.variables.FileVariable;
import com.calvetro.workflow.variables.FilesVariable;
import com.calvetro.workflow.variables.JobVariable;

/**
 * A job of a pipeline: the host creates it, sets its variables' values and asks it for a bash
 * script ({@link #getJobCommand()}) that runs the job's tools and leaves the results in the job
 * output folder, a folder named after the job id inside the run's INPUT_OUTPUT_FOLDER.
 */
public abstract class WorkflowJob {

	public static final String INPUT_OUTPUT_FOLDER = "INPUT_OUTPUT_FOLDER";
	public static final String JOB_OUTPUT_FOLDER = "JOB_OUTPUT_FOLDER";

	protected String jobName;
	protected JobDescriptor jobDesc;
	/** The pipeline job this one is part of; null for a standalone job. */
	protected WorkflowJob parent;
	/**
	 * Insertion order: the base folder first, then descriptor order; this is the order of bash
	 * declarations and of options on the command line.
	 */
	private final Map<String, JobVariable> variables = new LinkedHashMap<>();

	public static VariableDescriptor createJobOutputFolderVar() {
		VariableDescriptor var = VariableDescriptor.createDescriptorFor(JOB_OUTPUT_FOLDER, VariableType.Folder,
				VariableRole.Internal);
		var.setVariableName("Job Output Folder");
		return var;
	}

	/** Makes one variable per descriptor, after the run's base folder that every job has. */
	protected void initJobFromDesc(JobDescriptor desc) {
		// Added only when the descriptor has none; a descriptor's own base folder variable is used
		// as it stands.
		if (desc.getVariableDescById(INPUT_OUTPUT_FOLDER) == null) {
			VariableDescriptor folder = VariableDescriptor.createDescriptorFor(INPUT_OUTPUT_FOLDER, VariableType.Folder,
					VariableRole.Input);
			// Required, so a job never validates without a base folder.
			folder.isRequired = true;
			folder.setVariableName("Input Output Folder");
			addVariable(folder);
		}
		for (VariableDescriptor var : desc.getVariables())
			addVariable(var);
	}

	private void addVariable(VariableDescriptor var) {
		String jobId = getJobDescID();
		JobVariable jobVar;
		switch (var.getType()) {
		case FileList:
			jobVar = new FileListVariable(jobId, var);
			break;
		case Files:
			jobVar = new FilesVariable(jobId, var);
			break;
		case File:
		case Folder:
			jobVar = new FileVariable(jobId, var);
			break;
		default:
			jobVar = new JobVariable(jobId, var);
		}
		// A descriptor with an id already present replaces the earlier variable but keeps its
		// place in the order.
		variables.put(var.getId(), jobVar);
	}

	public String getJobDescID() {
		return jobDesc.getId();
	}

	public WorkflowJob getParent() {
		return parent;
	}

	public JobVariable getVariable(String key) {
		return variables.get(key);
	}

	public Collection<JobVariable> getVariables() {
		return variables.values();
	}

	/** The variable's value, "" when unset. */
	public String getValue(String key) {
		// An unknown key gives null from getVariable and so a NullPointerException.
		return getVariable(key).getValue();
	}

	public void setValue(String key, String value) {
		JobVariable var = getVariable(key);
		// The value stored is the one notifyVarValueChanging returns; notifyVarValueChanged gets
		// the value as passed in.
		var.setValue(notifyVarValueChanging(key, value));
		notifyVarValueChanged(key, value);
		// Rules whose source is this variable run after the new value is stored, so they see it.
		for (VariablesRule rule : var.getRules())
			rule.apply();
	}

	/** Called before a value is stored; returns the value to store. */
	public String notifyVarValueChanging(String varKey, String value) {
		return value;
	}

	public boolean notifyVarValueChanged(String varKey, String value) {
		return true;
	}

	/** Fills the inputs left empty from the variables of the same id in the parent job. */
	public void autoConnentData() {
		// A standalone job keeps only the values set on it.
		if (parent == null)
			return;
		for (JobVariable var : variables.values()) {
			JobVariable from = parent.getVariable(var.getDescriptor().getId());
			// Only empty Input variables are filled, matched by id; a value set by the host is
			// kept.
			if (var.getDescriptor().getRole() == VariableRole.Input && var.getValue().isEmpty() && from != null)
				setValue(var.getDescriptor().getId(), from.getValue());
		}
	}

	/** False when an enabled Input or Option variable that is required has no value; it gets a warning. */
	public boolean isValid() {
		boolean valid = true;
		for (JobVariable var : variables.values()) {
			VariableRole role = var.getDescriptor().getRole();
			// Disabled, Output and Internal variables never make a job invalid.
			if (var.isEnabled() && var.isRequired() && (role == VariableRole.Input || role == VariableRole.Option)
					&& var.getValue().isEmpty()) {
				var.setWarning("A value is required.");
				valid = false;
			}
		}
		return valid;
	}

	protected static String st(String line) {
		return line + "\n";
	}

	/** The command-line options that go to no sub-program, as bash references; starts and ends with a space. */
	public String getOptionParamatersStrAs$() {
		return options(null, true);
	}

	/** The command-line options of the named sub-program, as bash references. */
	public String getOptionParamatersStrAs$(String subProgName) {
		return options(subProgName, true);
	}

	/** The command-line options that go to no sub-program, with their values written out. */
	public String getOptionParamaters() {
		return options(null, false);
	}

	private String options(String subProgName, boolean asReference) {
		// Starts with a space and each option is followed by one, so with no options the result is
		// " ".
		StringBuilder opts = new StringBuilder(" ");
		for (JobVariable var : variables.values()) {
			VariableDescriptor desc = var.getDescriptor();
			String param = desc.getCommandParamater();
			// Skips variables that are not enabled options with a parameter, belong to another
			// sub-program (null matches only null), or are empty.
			if (desc.getRole() != VariableRole.Option || param == null || !var.isEnabled()
					|| !Objects.equals(desc.getSubProgName(), subProgName) || var.getValue().isEmpty())
				continue;
			if (desc.getType() == VariableType.Checked) {
				// A Checked option gives only its flag, and only when its value is "true".
				if ("true".equals(var.getValue()))
					opts.append(param).append(' ');
			} else if (var instanceof FilesVariable) {
				// Files descriptors come from createDescriptorFor as ListVariableDescriptor, which
				// this cast relies on.
				ListVariableDescriptor list = (ListVariableDescriptor) desc;
				List<String> entries = var.getValues();
				List<String> values = new ArrayList<>();
				for (int i = 0; i < entries.size(); i++)
					values.add(asReference ? "\"" + var.$("" + i) + "\"" : BashHelper.quote(entries.get(i)));
				if (list.getCmdListMergeStrategy() == CmdListMergeStrategy.Once)
					opts.append(param + " " + String.join(list.getCmdListMergerSep(), values) + " ");
				else
					values.forEach(value -> opts.append(param + " " + value + " "));
			} else {
				// Written-out form: "-t '4'".
				opts.append(asReference ? var.getCMDParamaterValue() : param + " " + BashHelper.quote(var.getValue()))
						.append(' ');
			}
		}
		return opts.toString();
	}

	protected abstract void generateCommand(StringBuilder command);

	/** Bash run before generateCommand's. */
	protected void generateCommandSetUp(StringBuilder command) {
	}

	protected void generateCommandWrapUp(StringBuilder command) {
	}

	/** Bash that checks the job's results against its filters; may set _g_filter_status. */
	protected String getFilterCheckCommand() {
		return "";
	}

	/**
	 * The bash script of the job, or null when its variables are not valid. The script exits non-zero
	 * when a tracked command failed or the filter status is Fail.
	 */
	public String getJobCommand() {
		// Parent values are copied in before the check, so inputs filled from the parent count as
		// set.
		autoConnentData();
		if (!isValid())
			return null;

		JobVariable outputFolder = getVariable(JOB_OUTPUT_FOLDER);
		outputFolder.setRelativeTo(getVariable(INPUT_OUTPUT_FOLDER));
		// Relative base set first, then the value, so the folder is the job id inside
		// INPUT_OUTPUT_FOLDER; any value from the host is replaced.
		setValue(JOB_OUTPUT_FOLDER, getJobDescID());

		StringBuilder command = new StringBuilder("#!/bin/bash\n");
		command.append(BashHelper.HELPERS);
		// Declarations come before every command that refers to them, the output folder included.
		for (JobVariable var : variables.values())
			command.append(var.getBashVarDecleration());
		// The folder must exist before the next line can cd into it; if it can't be made, the
		// script exits 1.
		command.append("mkdir -p \"" + outputFolder.$() + "\" || exit 1\n");
		// An absolute log path, so commands that change directory still append to the same file.
		command.append("_g_track_log=\"$(cd \"" + outputFolder.$() + "\" && pwd)/" + getJobDescID() + ".track.log\"\n");
		// Empties the log, so the FAILED check below sees only this run.
		command.append(": > \"$_g_track_log\"\n");
		// Stays Pass unless the filter check sets it.
		command.append("_g_filter_status=\"Pass\"\n");
		generateCommandSetUp(command);
		generateCommand(command);
		command.append(getFilterCheckCommand());
		generateCommandWrapUp(command);
		// Field 2 is the first argument hlp_trackLog got, so this finds the FAILED lines
		// hlp_trackEnd writes.
		command.append("cut -f2 \"$_g_track_log\" | grep -qx FAILED && exit 1\n");
		// The last command gives the script's exit status: 0 for Pass or Warning, 1 for Fail.
		command.append("[ \"$_g_filter_status\" != \"Fail\" ]\n");
		return command.toString();
	}
}
