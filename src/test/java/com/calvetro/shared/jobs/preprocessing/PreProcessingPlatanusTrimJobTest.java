/*
 * Checks that the Platanus internal-trim job's shell script, run in a temporary folder, cuts
 * mate-pair reads at the Nextera junction adaptor and exposes the output paths in a two-index
 * array. It also checks that an empty file list yields no command and a warning on INPUT_FILES.
 */
package com.calvetro.shared.jobs.preprocessing;

import static com.calvetro.JobTestSupport.fastq;
import static com.calvetro.JobTestSupport.randomSequence;
import static com.calvetro.JobTestSupport.runScript;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calvetro.JobTestSupport.Run;

class PreProcessingPlatanusTrimJobTest {

	static final String NEXTERA = "CTGTCTCTTATACACATCTAGATGTGTATAAGAGACAG";

	@TempDir
	Path dir;

	/** Mate-pair reads: 30 bases, the Nextera internal adaptor, 20 bases. */
	private Path reads(String name) throws Exception {
		// Seeding from the name's hash makes each file's reads the same on every run yet different
		// between files.
		Random random = new Random(name.hashCode());
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < 5; i++)
			text.append(fastq("m" + i, randomSequence(random, 30) + NEXTERA + randomSequence(random, 20)));
		Path file = dir.resolve(name + ".fq");
		Files.writeString(file, text);
		return file;
	}

	private PreProcessingPlatanusTrimJob job(String files) {
		PreProcessingPlatanusTrimJob job = new PreProcessingPlatanusTrimJob();
		job.setValue("INPUT_OUTPUT_FOLDER", dir.toString());
		job.setValue("INPUT_FILES", files);
		return job;
	}

	@Test
	void cutsEachPairAtTheInternalAdaptor() throws Exception {
		// Commas join the two mates of a pair and newlines separate pairs, giving pairs a and b.
		PreProcessingPlatanusTrimJob job = job(reads("a_1") + "," + reads("a_2") + "\n" + reads("b_1") + "," + reads("b_2"));
		job.setValue("OPTION_a", "2");
		job.setValue("OPTION_q", "20");

		String script = job.getJobCommand();
		// The assertion below expects b_1 then b_2 here, so the first index picks the mate and the
		// second the pair.
		Run run = runScript(script + "echo \"OUT=${platanus_internal_trim_OUTPUT_FILES[0,1]}|${platanus_internal_trim_OUTPUT_FILES[1,1]}|\"\n", dir);

		assertEquals(0, run.exitCode(), run.output());
		assertTrue(script.contains("platanus_internal_trim   -a \"${platanus_internal_trim_OPTION_a}\" -q \"${platanus_internal_trim_OPTION_q}\" "));
		for (String name : new String[] { "a_1", "a_2", "b_1", "b_2" }) {
			String[] lines = Files.readString(dir.resolve("platanus_internal_trim/" + name + ".fq")).split("\n");
			// Five reads of four FASTQ lines each give 20 lines.
			assertEquals(20, lines.length);
			assertEquals(30, lines[1].length());
			assertEquals(Files.readAllLines(dir.resolve(name + ".fq")).get(1).substring(0, 30), lines[1]);
		}
		assertTrue(run.output().contains("OUT=" + dir.resolve("platanus_internal_trim/b_1.fq") + "|" + dir.resolve("platanus_internal_trim/b_2.fq") + "|"), run.output());
	}

	@Test
	void missingInputsMakeTheJobInvalid() {
		PreProcessingPlatanusTrimJob job = job("");
		// A null command marks the job as invalid.
		assertNull(job.getJobCommand());
		assertEquals("A value is required.", job.getVariable("INPUT_FILES").getWarning());
	}
}
