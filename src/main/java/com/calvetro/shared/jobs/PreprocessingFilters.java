package com.calvetro.shared.jobs;

import com.calvetro.workflow.descriptors.JobDescriptor;
import com.calvetro.workflow.descriptors.VariableDescriptor;

/**
 * Records on a job descriptor that an output is checked by a preprocessing filter, for the pipeline
 * that reads them: PR, the share of good reads kept; RM, the overall alignment rate.
 */
public final class PreprocessingFilters {

	private PreprocessingFilters() {
	}

	public static void addPrepresoccesingFilter(JobDescriptor jobDesc, VariableDescriptor outputVar) {
		// The general preprocessing filter has no threshold.
		jobDesc.addFilter("Preprocessing", outputVar, null);
	}

	public static void addPrepresoccesingPRFilter(JobDescriptor jobDesc, VariableDescriptor outputVar,
			VariableDescriptor threshold) {
		// "PR" is the name the pipeline looks for; threshold is the option holding the share to
		// keep.
		jobDesc.addFilter("PR", outputVar, threshold);
	}

	public static void addPrepresoccesingRMFilter(JobDescriptor jobDesc, VariableDescriptor outputVar,
			VariableDescriptor threshold) {
		// "RM" filter, with the option that holds the alignment-rate threshold.
		jobDesc.addFilter("RM", outputVar, threshold);
	}
}
