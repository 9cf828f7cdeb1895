/*
 * Checks that PreProcessingFastqIntersectJob keeps, for each pair of FASTQ files, only reads whose
 * names appear in both mates. The tests also check the script text and the warnings. Each test
 * builds small files in its own folder and runs the job's script with bash.
 */
package com.calvetro.shared.jobs.preprocessing;

import static com.calvetro.JobTestSupport.fastq;
import static com.calvetro.JobTestSupport.runScript;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calvetro.JobTestSupport.Run;

class PreProcessingFastqIntersectJobTest {

	@TempDir
	Path dir;

	private Path reads(String name, int mate, int... ids) throws Exception {
		Path file = dir.resolve(name + ".fq");
		// Every read has the same bases and differs only in its id and mate number, so only names
		// can decide what is kept.
		Files.writeString(file, IntStream.of(ids).mapToObj(i -> fastq("q" + i + "/" + mate + " x", "ACGTACGTAC"))
				.collect(Collectors.joining()));
		return file;
	}

	private static String names(Path fastq) throws Exception {
		// Header lines start with "@"; quality lines here are all I, so none is picked up.
		return Files.readAllLines(fastq).stream().filter(l -> l.startsWith("@")).collect(Collectors.joining(" "));
	}

	private PreProcessingFastqIntersectJob job(String files) {
		PreProcessingFastqIntersectJob job = new PreProcessingFastqIntersectJob();
		job.setValue("INPUT_OUTPUT_FOLDER", dir.toString());
		job.setValue("INPUT_FILES", files);
		return job;
	}

	@Test
	void keepsSharedMatesOfEachPairInTheFirstFilesOrder() throws Exception {
		// Pair a shares ids 1 and 3; pair b shares 7 and 8.
		String files = reads("a_1", 1, 1, 2, 3, 4) + "," + reads("a_2", 2, 5, 3, 1) + "\n"
				+ reads("b_1", 1, 7, 8) + "," + reads("b_2", 2, 8, 9, 7);
		PreProcessingFastqIntersectJob job = job(files);
		// Even with the heap size cleared, the echo below shows the script still runs with 4.
		job.setValue("JAVA_MAX_HEAP_SIZE", "");

		String script = job.getJobCommand();
		Run run = runScript(script + "echo \"OUT=${FastqIntersect_OUTPUT_FILES[1,1]} $FastqIntersect_OUTPUT_FILES_count -Xmx${FastqIntersect_JAVA_MAX_HEAP_SIZE}g\"\n", dir);

		assertEquals(0, run.exitCode(), run.output());
		assertTrue(script.contains("-Xmx${FastqIntersect_JAVA_MAX_HEAP_SIZE}g"));
		Path out = dir.resolve("FastqIntersect");
		assertEquals("@q1/1 x @q3/1 x", names(out.resolve("a_1.fastq")));
		// Mate 2 listed 3 before 1, but the output follows mate 1's order, as b_2 does for 7 and
		// 8.
		assertEquals("@q1/2 x @q3/2 x", names(out.resolve("a_2.fastq")));
		assertEquals("@q7/2 x @q8/2 x", names(out.resolve("b_2.fastq")));
		assertTrue(Files.readString(out.resolve("summary/a_1_a_2_summary.txt")).contains("Reads in both: 2"));
		// [1,1] is the second sample's second mate, and the count is the 2 samples.
		assertTrue(run.output().contains("OUT=" + out.resolve("b_2.fastq") + " 2 -Xmx4g"), run.output());
	}

	@Test
	void optionsPassThroughAndAFailedRunFailsTheScript() throws Exception {
		// The second mate is missing, so the run must fail.
		PreProcessingFastqIntersectJob job = job(reads("a_1", 1, 1, 2) + "," + dir.resolve("missing.fq"));
		job.setValue("OPTION_m", "true");
		job.setValue("OPTION_u", "true");

		String script = job.getJobCommand();
		Run run = runScript(script, dir);

		// True flags pass as the bare -m and -u.
		assertTrue(script.contains("FastqIntersect.jar   -m -u  -o"), script);
		assertNotEquals(0, run.exitCode());
	}

	@Test
	void missingInputsMakeTheJobInvalid() {
		// An empty list has no samples, so the required input warns.
		PreProcessingFastqIntersectJob job = job("");
		assertNull(job.getJobCommand());
		assertEquals("A value is required.", job.getVariable("INPUT_FILES").getWarning());
	}
}
