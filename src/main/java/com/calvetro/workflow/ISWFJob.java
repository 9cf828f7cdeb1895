package com.calvetro.workflow;

import com.calvetro.workflow.descriptors.JobDescriptor;
import com.calvetro.workflow.executer.BashHelper;

/**
 * A job built in steps: inputs, options, the job output folder, outputs, then the variables and
 * their rules. Its script sets outputFolder to the job output folder before the job's commands.
 */
public abstract class ISWFJob extends WorkflowJob {

	protected ISWFJob(String jobId, String jobName) {
		this.jobName = jobName;
		this.jobDesc = new JobDescriptor(jobId);
		// Order matters: the variables are created from the descriptors after all of them are
		// added, and rules come last because they need those variables.
		createInputs();
		createOptions();
		jobDesc.addVariable(createJobOutputFolderVar());
		createOutputs();
		initJobFromDesc(jobDesc);
		createRules();
	}

	protected abstract void createInputs();

	protected abstract void createOptions();

	protected abstract void createOutputs();

	protected abstract void createRules();

	/** A reference to the named bash variable. */
	protected static String $(String name) {
		return "${" + name + "}";
	}

	@Override
	protected void generateCommandSetUp(StringBuilder command) {
		// The setup line stores the job output folder in the bash variable outputFolder.
		command.append(st(BashHelper.assign("outputFolder", getVariable(JOB_OUTPUT_FOLDER))));
	}
}
