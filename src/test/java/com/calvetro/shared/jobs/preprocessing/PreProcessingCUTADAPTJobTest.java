/*
 * Builds PreProcessingCUTADAPTJob scripts from small generated read files and runs them with bash.
 * The tests check the trimmed reads, the summary for each file and the PR check lines in the track
 * log. Each test writes its inputs and outputs in its own folder.
 */
package com.calvetro.shared.jobs.preprocessing;

import static com.calvetro.JobTestSupport.fastq;
import static com.calvetro.JobTestSupport.randomSequence;
import static com.calvetro.JobTestSupport.runScript;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calvetro.JobTestSupport.Run;

class PreProcessingCUTADAPTJobTest {

	static final String ADAPTER = "AGATCGGAAGAGC";

	@TempDir
	Path dir;

	/** Reads of 30 random bases, every other one followed by the adapter. */
	private Path reads(String name, String format) throws Exception {
		// Seeding by name makes each file's reads the same on every run.
		Random random = new Random(name.hashCode());
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < 20; i++) {
			// Even-numbered reads get the adapter: 10 of 20, each 43 bases long instead of 30.
			String seq = randomSequence(random, 30) + (i % 2 == 0 ? ADAPTER : "");
			text.append(format.equals("fastq") ? fastq("r" + i, seq) : ">r" + i + "\n" + seq + "\n");
		}
		Path file = dir.resolve(name + "." + format);
		Files.writeString(file, text);
		return file;
	}

	private PreProcessingCUTADAPTJob job(String files, String... values) {
		PreProcessingCUTADAPTJob job = new PreProcessingCUTADAPTJob();
		job.setValue("INPUT_OUTPUT_FOLDER", dir.toString());
		job.setValue("INPUT_FILES", files);
		for (int i = 0; i < values.length; i += 2)
			job.setValue(values[i], values[i + 1]);
		return job;
	}

	@Test
	void trimsPairAndSingleFastqAndPassesThePrCheck() throws Exception {
		String files = reads("p_1", "fastq") + "," + reads("p_2", "fastq") + "\n" + reads("s", "fastq");
		PreProcessingCUTADAPTJob job = job(files, "INPUT_3_ADAPTERS", ADAPTER + "\nTTTTTTTT$", "INPUT_5_ADAPTERS", "CCCCCCCCCC",
				"INPUT_5_3_ADAPTERS", "GGGGGGGGGG", "OPTION_m", "10");

		// Output keys are "mate,sample": 1,0 is the pair's second file and 0,1 is the single
		// sample's file.
		Run run = runScript(job.getJobCommand() + "echo \"OUT=${CUTADAPT_OUTPUT_FILES[1,0]} ${CUTADAPT_OUTPUT_FILES[0,1]}\"\n", dir);

		assertEquals(0, run.exitCode(), run.output());
		Path out = dir.resolve("CUTADAPT");
		assertTrue(run.output().contains("OUT=" + out.resolve("p_2.fastq") + " " + out.resolve("s.fastq")), run.output());
		for (String base : new String[] { "p_1", "p_2", "s" }) {
			String trimmed = Files.readString(out.resolve(base + ".fastq"));
			// Twenty reads of four lines each means none fell under the minimum length of 10.
			assertEquals(20, trimmed.split("\n").length / 4);
			assertFalse(trimmed.contains(ADAPTER));
			assertTrue(Files.readString(out.resolve("summary/" + base + "_summary.txt")).contains(
					"-a " + ADAPTER + " -a TTTTTTTT$ -b GGGGGGGGGG -g CCCCCCCCCC -m 10 -o"));
		}
		String log = Files.readString(out.resolve("CUTADAPT.track.log"));
		// One passing PR check is logged for each of the three files.
		assertEquals(3, log.split("\tCHECK\tFilter\tPR\tPass\t", -1).length - 1, log);
	}

	@Test
	void prCheckBelowThresholdWarnsAStandaloneJob() throws Exception {
		// A 99% PR threshold is set so the check falls short.
		PreProcessingCUTADAPTJob job = job(reads("s", "fastq").toString(), "INPUT_3_ADAPTERS", ADAPTER, "OPTION_PR_FILTER", "99");

		Run run = runScript(job.getJobCommand() + "echo \"STATUS=$_g_filter_status\"\n", dir);

		assertEquals(0, run.exitCode(), run.output());
		// Falling short only warns: the script still exits 0 and sets _g_filter_status to Warning.
		assertTrue(run.output().contains("threshold 99% : Did no Pass the filter."), run.output());
		assertTrue(run.output().contains("STATUS=Warning"));
		assertTrue(Files.readString(dir.resolve("CUTADAPT/CUTADAPT.track.log")).contains("\tCHECK\tFilter\tPR\tWarning\t"));
	}

	@Test
	void withoutAdaptersIsInvalidThenTrimsFasta() throws Exception {
		PreProcessingCUTADAPTJob job = job(reads("s", "fasta").toString(), "OPTION_m", "35");
		((com.calvetro.workflow.variables.FileVariable) job.getVariable("INPUT_FILES")).setFileFormat("FASTA");

		// With no adapter in any of the three lists the job is invalid, and each list carries the
		// warning.
		assertNull(job.getJobCommand());
		for (String adapters : new String[] { "INPUT_3_ADAPTERS", "INPUT_5_ADAPTERS", "INPUT_5_3_ADAPTERS" })
			assertEquals("PLease enter at least one adapter", job.getVariable(adapters).getWarning());
		job.setValue("INPUT_5_ADAPTERS", "CCCCCCCCCC");
		Run run = runScript(job.getJobCommand(), dir);

		assertEquals(0, run.exitCode(), run.output());
		// Only a 5' adapter is given, so the 3' adapter stays in the 10 reads that carry it, and
		// at 43 bases they pass the minimum of 35.
		assertEquals(10, Files.readString(dir.resolve("CUTADAPT/s.fasta")).split(ADAPTER, -1).length - 1);
	}

	@Test
	void fastaAndQualPairsGoToOneCall() {
		PreProcessingCUTADAPTJob job = job("/x/a.fasta,/x/a.qual", "INPUT_3_ADAPTERS", ADAPTER);
		((com.calvetro.workflow.variables.FileVariable) job.getVariable("INPUT_FILES")).setFileFormat("FASTA and QUAL");
		// With the format FASTA and QUAL, the pair's two files go to one cutadapt call that writes
		// one .fastq named after the first file.
		assertTrue(job.getJobCommand().contains("$cmdPart1 -o \"${outputFolder}/${inputFile1BaseName}.fastq\" ${_inputFile1} ${_inputFile2} | tee"));
	}
}
