/*
 * Runs MappingBwaJob end to end: each test fills the job's variables by id, asks getJobCommand for
 * a bash script (null when the job is invalid), and then either runs that script with bash in a
 * fresh folder or checks its text. A 3000-base random genome, 100 read pairs of 50 bases and a bwa
 * index of that genome are made once and shared by all tests. Outputs go to a separate folder for
 * each test. The bwa and samtools programs are called by name, so both must be on the PATH.
 */
package com.calvetro.shared.jobs.mapping;

import static com.calvetro.JobTestSupport.runJob;
import static com.calvetro.JobTestSupport.runScript;
import static com.calvetro.JobTestSupport.writeGenome;
import static com.calvetro.JobTestSupport.writePairs;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calvetro.JobTestSupport;
import com.calvetro.JobTestSupport.Run;

class MappingBwaJobTest {

	/**
	 * Static and filled once by makeData; tests that need a file they can change copy it into dir
	 * first, as the new-index tests do.
	 */
	@TempDir
	static Path data;
	static String genome;
	@TempDir
	Path dir;

	@BeforeAll
	static void makeData() throws Exception {
		genome = writeGenome(data.resolve("ref.fa"), 3000);
		writePairs(genome, data.resolve("r_1.fq"), data.resolve("r_2.fq"), 100, 50);
		// Builds the ref.fa index files next to the FASTA; the existing-index tests point
		// INPUT_INDEX_FILE at one of them.
		assertEquals(0, JobTestSupport.run(data, "bwa", "index", "ref.fa").exitCode());
	}

	/**
	 * Points the output folder at this test's dir, then applies the arguments as id/value pairs;
	 * an odd count throws on the last id.
	 */
	private MappingBwaJob job(String... values) {
		MappingBwaJob job = new MappingBwaJob();
		job.setValue("INPUT_OUTPUT_FOLDER", dir.toString());
		for (int i = 0; i < values.length; i += 2)
			job.setValue(values[i], values[i + 1]);
		return job;
	}

	private String samtools(String... args) throws Exception {
		String[] command = new String[args.length + 1];
		command[0] = "samtools";
		System.arraycopy(args, 0, command, 1, args.length);
		// Output and error come back together, so callers search the text rather than parse it.
		return JobTestSupport.run(dir, command).output();
	}

	@Test
	void mapsPairWithNewIndexToSortedIndexedBam() throws Exception {
		Path fasta = dir.resolve("ref.fa");
		Files.copy(data.resolve("ref.fa"), fasta);
		// One sample, a pair of files split by a comma; with INPUT_INDEX_CHOICE on, the index is
		// built from the copied FASTA under the prefix myref in the output folder.
		MappingBwaJob job = job("INPUT_FILES", data.resolve("r_1.fq") + "," + data.resolve("r_2.fq"),
				"INPUT_INDEX_CHOICE", "true", "INPUT_INDEX_FASTA_FILE", fasta.toString(), "INPUT_INDEX_PREFIX", "myref");

		Run run = runScript(job.getJobCommand(), dir);

		assertEquals(0, run.exitCode(), run.output());
		assertTrue(Files.exists(dir.resolve("myref.bwt")));
		Path bam = dir.resolve("bwa/r.bam");
		// The sample is named r after r_1 and r_2, and a SO:coordinate header shows the BAM was
		// sorted.
		assertTrue(samtools("view", "-H", bam.toString()).contains("SO:coordinate"));
		assertTrue(Files.exists(dir.resolve("bwa/r.bam.bai")));
		// 200 mapped reads is both mates of all 100 pairs.
		assertTrue(Files.readString(dir.resolve("bwa/r.stats")).matches("(?s).*Mapped reads:\\s+200\\s.*"));
		// The SAM is not left behind when OPTION_KEEP_TO_SAM is not set.
		assertFalse(Files.exists(dir.resolve("bwa/r.sam")));
	}

	@Test
	void newIndexWithoutPrefixIsNamedAfterTheFasta() throws Exception {
		Path fasta = dir.resolve("ref.fa");
		Files.copy(data.resolve("ref.fa"), fasta);
		MappingBwaJob job = job("INPUT_FILES", data.resolve("r_1.fq").toString(), "INPUT_INDEX_CHOICE", "true",
				"INPUT_INDEX_FASTA_FILE", fasta.toString());

		Run run = runScript(job.getJobCommand(), dir);

		assertEquals(0, run.exitCode(), run.output());
		// With no prefix the index takes the FASTA's name without its extension, and a single file
		// keeps its own base name, r_1.
		assertTrue(Files.exists(dir.resolve("ref.bwt")));
		assertTrue(Files.exists(dir.resolve("bwa/r_1.bam")));
	}

	@Test
	void indexInputsFollowTheChoice() throws Exception {
		// With no arguments RunJob exits 1 and names each missing required input; the FASTA is not
		// required while INPUT_INDEX_CHOICE is off.
		Run run = runJob(dir, "bwa");
		assertEquals(1, run.exitCode());
		for (String missing : new String[] { "INPUT_OUTPUT_FOLDER", "INPUT_FILES", "INPUT_INDEX_FILE" })
			assertTrue(run.output().contains(missing + ": A value is required."), run.output());
		assertFalse(run.output().contains("INPUT_INDEX_FASTA_FILE: A value"));

		// Turning the choice on moves the requirement from the index file to the FASTA, and the
		// prefix stays optional.
		MappingBwaJob job = job("INPUT_FILES", "/x/a.fq", "INPUT_INDEX_CHOICE", "true");
		assertNull(job.getJobCommand());
		assertNull(job.getVariable("INPUT_INDEX_FILE").getWarning());
		assertEquals("A value is required.", job.getVariable("INPUT_INDEX_FASTA_FILE").getWarning());
		assertNull(job.getVariable("INPUT_INDEX_PREFIX").getWarning());

		job = job("INPUT_FILES", "/x/a.fq", "INPUT_INDEX_FILE", "/x/ref.fa.sa");
		// A path to one index file is cut back to the index prefix, with no warning.
		assertEquals("/x/ref.fa", job.getValue("INPUT_INDEX_FILE"));
		assertNull(job.getVariable("INPUT_INDEX_FILE").getWarning());
		assertTrue(job.getJobCommand() != null);
		job.setValue("INPUT_INDEX_FILE", "/x/ref.fa");
		assertEquals("/x/ref.fa", job.getValue("INPUT_INDEX_FILE"));
		// A value with no index extension is kept as given but draws a warning.
		assertEquals("May not be a BWA Index File.", job.getVariable("INPUT_INDEX_FILE").getWarning());
	}

	@Test
	void alnMapsPairAndSingleSampleFromExistingIndex() throws Exception {
		Files.copy(data.resolve("r_1.fq"), dir.resolve("left.fq"));
		Files.copy(data.resolve("r_2.fq"), dir.resolve("right.fq"));
		Files.copy(data.resolve("r_1.fq"), dir.resolve("s.fq"));
		// The index is given by its .bwt file; the input holds two samples, one a line: a pair,
		// then a single file.
		MappingBwaJob job = job("INPUT_INDEX_FILE", data.resolve("ref.fa.bwt").toString(),
				"INPUT_ALN_ALG", "aln/samse/sampe", "OPTION_KEEP_TO_SAM", "true",
				"INPUT_FILES", dir.resolve("left.fq") + "," + dir.resolve("right.fq") + "\n" + dir.resolve("s.fq"));

		Run run = runScript(job.getJobCommand(), dir);

		assertEquals(0, run.exitCode(), run.output());
		// The header text shows which bwa step each sample went through: sampe for the pair, samse
		// for the single file.
		assertTrue(samtools("view", "-H", dir.resolve("bwa/left_right.bam").toString()).contains("bwa sampe"));
		assertTrue(samtools("view", "-H", dir.resolve("bwa/s.bam").toString()).contains("bwa samse"));
		// Kept because OPTION_KEEP_TO_SAM is on; the pair is named left_right after both of its
		// files.
		assertTrue(Files.exists(dir.resolve("bwa/left_right.sam")));
		assertTrue(Files.exists(dir.resolve("bwa/s.bam.bai")));
		assertTrue(Files.exists(dir.resolve("bwa/s.stats")));
	}

	@Test
	void longReadsMapWithBwaswUnderTheirLibraryName() throws Exception {
		// Twenty single reads of 150 bases; passing null for mate 2 writes only the first file.
		writePairs(genome, dir.resolve("long.fq"), null, 20, 150);
		MappingBwaJob job = job("INPUT_INDEX_FILE", data.resolve("ref.fa.ann").toString(),
				"INPUT_READS_SIZE", "Long Read", "OUTPUT_LIBRARY_NAMES", "libA", "INPUT_FILES", dir.resolve("long.fq").toString());

		Run run = runScript(job.getJobCommand(), dir);

		assertEquals(0, run.exitCode(), run.output());
		// -F 4 leaves out unmapped records, so 20 means every read mapped; the BAM takes the
		// library name, not the file's.
		assertEquals("20", samtools("view", "-c", "-F", "4", dir.resolve("bwa/libA.bam").toString()).trim());
		// XF and XE are tags that only bwasw writes
		assertTrue(samtools("view", dir.resolve("bwa/libA.bam").toString()).contains("\tXF:i:"));
	}

	@Test
	void optionsReachOnlyTheirSubProgram() {
		// The script is only built, never run, so the /x paths need not exist.
		String script = job("INPUT_INDEX_FILE", "/x/ref.fa.bwt", "INPUT_FILES", "/x/a.fq", "OPTION_mem_k", "15",
				"OPTION_mem_M", "true", "OPTION_aln_N", "false").getJobCommand();
		// A set number option is passed as its bash variable and a true flag as the bare flag,
		// both on the mem line.
		assertTrue(script.contains("bwa mem   -k \"${bwa_OPTION_mem_k}\" -M   ${_outputIndexFile}"), script);
		// No other bwa sub-program line carries -k, -M or -N, so mem options stay on mem and the
		// false aln_N adds no -N.
		assertFalse(script.matches("(?s).*bwa (aln|samse|sampe|bwasw) [^\\n]*-[kMN] .*"), script);
	}

	@Test
	void failedMappingFailsTheScript() throws Exception {
		// The index prefix names files that do not exist, so bwa fails.
		MappingBwaJob job = job("INPUT_INDEX_FILE", dir.resolve("missing.bwt").toString(),
				"INPUT_FILES", data.resolve("r_1.fq").toString());

		Run run = runScript(job.getJobCommand(), dir);

		assertNotEquals(0, run.exitCode());
		// The job's track log records the failed step with a FAILED field.
		assertTrue(Files.readString(dir.resolve("bwa/bwa.track.log")).contains("\tFAILED\t"));
	}
}
