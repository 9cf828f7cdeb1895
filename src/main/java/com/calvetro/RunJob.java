package com.calvetro;

import java.io.PrintStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import com.calvetro.shared.jobs.mapping.MappingBwaJob;
import com.calvetro.shared.jobs.mapping.MappingSTARJob;
import com.calvetro.shared.jobs.preprocessing.PreProcessingCUTADAPTJob;
import com.calvetro.shared.jobs.preprocessing.PreProcessingFastqIntersectJob;
import com.calvetro.shared.jobs.preprocessing.PreProcessingPlatanusTrimJob;
import com.calvetro.workflow.WorkflowJob;
import com.calvetro.workflow.variables.FileVariable;
import com.calvetro.workflow.variables.JobVariable;

/**
 * Does the pipeline host's part for one job: {@code RunJob <job id> KEY=VALUE...} creates the job,
 * sets its variables (a key given twice gets its values on separate lines; KEY.format=NAME sets a
 * file list's format) and prints the job's bash script. When the job is not valid it prints the
 * warnings and the job's variables and exits 1.
 */
public final class RunJob {

	/**
	 * The job ids this runner accepts. Map.of throws at class load if two jobs share an id, and
	 * its key order, as listed in the usage message, is unspecified.
	 */
	private static final Map<String, Supplier<WorkflowJob>> JOBS = Map.of(
			MappingBwaJob.JOB_ID, MappingBwaJob::new,
			MappingSTARJob.JOB_ID, MappingSTARJob::new,
			PreProcessingCUTADAPTJob.JOB_ID, PreProcessingCUTADAPTJob::new,
			PreProcessingFastqIntersectJob.JOB_ID, PreProcessingFastqIntersectJob::new,
			PreProcessingPlatanusTrimJob.JOB_ID, PreProcessingPlatanusTrimJob::new);

	private RunJob() {
	}

	public static void main(String[] args) {
		// Keeps the real standard output for the script alone; everything the jobs print goes to
		// standard error from the next line on.
		PrintStream script = System.out;
		// the jobs print notes on standard output, which here carries the script
		System.setOut(System.err);
		// The first argument is the job id; no argument or an unknown id gives the usage message
		// and exit status 2.
		Supplier<WorkflowJob> factory = args.length == 0 ? null : JOBS.get(args[0]);
		if (factory == null) {
			System.err.println("usage: RunJob <" + String.join("|", JOBS.keySet()) + "> KEY=VALUE...");
			System.exit(2);
		}
		WorkflowJob job = factory.get();
		Map<String, String> values = new LinkedHashMap<>();
		for (int i = 1; i < args.length; i++) {
			String[] pair = args[i].split("=", 2);
			// A ".format" key names the variable without its suffix: "READS.format" gives "READS"
			// (7 is the length of ".format").
			String key = pair[0].endsWith(".format") ? pair[0].substring(0, pair[0].length() - 7) : pair[0];
			// Rejects an argument without "=" and a key the job has no variable for, checked on
			// the name without ".format".
			if (pair.length < 2 || job.getVariable(key) == null) {
				System.err.println("unknown variable or missing '=': " + args[i]);
				System.exit(2);
			}
			if (pair[0].endsWith(".format"))
				((FileVariable) job.getVariable(key)).setFileFormat(pair[1]);
			else
				values.merge(key, pair[1], (a, b) -> a + "\n" + b);
		}
		// Values are set only after all arguments are read, so each key is set once, in order of
		// first appearance.
		values.forEach(job::setValue);

		// Built before the warnings are printed, because the validity check inside it is what sets
		// them.
		String command = job.getJobCommand();
		for (JobVariable var : job.getVariables())
			if (var.getWarning() != null)
				System.err.println(var.getDescriptor().getId() + ": " + var.getWarning());
		if (command == null) {
			System.err.println("The job is not valid. Its variables:");
			for (JobVariable var : job.getVariables())
				System.err.println("  " + var.getDescriptor().getId() + "\t" + var.getDescriptor().getVariableName());
			System.exit(1);
		}
		script.print(command);
	}
}
