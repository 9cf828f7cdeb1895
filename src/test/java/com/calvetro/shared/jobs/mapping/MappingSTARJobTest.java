/*
 * Runs MappingSTARJob scripts with bash and checks their files and text. A 3000-base genome, one
 * read pair, one single-read file (a copy of mate 1) and a STAR index of the genome are made once
 * in a shared folder. Every job starts with the pair and the single file as two samples, and each
 * test writes to its own folder. STAR is run from Constants.PIPELINE_BASE_PATH.
 */
package com.calvetro.shared.jobs.mapping;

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
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calvetro.JobTestSupport;
import com.calvetro.JobTestSupport.Run;
import com.calvetro.utils.Constants;

class MappingSTARJobTest {

	@TempDir
	static Path data;
	@TempDir
	Path dir;

	@BeforeAll
	static void makeData() throws Exception {
		String genome = writeGenome(data.resolve("ref.fa"), 3000);
		writePairs(genome, data.resolve("r_1.fq"), data.resolve("r_2.fq"), 100, 50);
		Files.copy(data.resolve("r_1.fq"), data.resolve("s.fq"));
		Files.createDirectory(data.resolve("index"));
		// A small --genomeSAindexNbases suits the 3000-base genome; the index folder built here is
		// what the existing-index tests use.
		Run index = JobTestSupport.run(data, Constants.PIPELINE_BASE_PATH + "STAR", "--runMode", "genomeGenerate",
				"--genomeDir", "index", "--genomeFastaFiles", "ref.fa", "--genomeSAindexNbases", "4");
		assertEquals(0, index.exitCode(), index.output());
	}

	private MappingSTARJob job(String... values) {
		MappingSTARJob job = new MappingSTARJob();
		job.setValue("INPUT_OUTPUT_FOLDER", dir.toString());
		// Two samples, one a line: r_1 and r_2 as a pair, then s.fq alone; later values may
		// replace this.
		job.setValue("INPUT_FILES", data.resolve("r_1.fq") + "," + data.resolve("r_2.fq") + "\n" + data.resolve("s.fq"));
		for (int i = 0; i < values.length; i += 2)
			job.setValue(values[i], values[i + 1]);
		return job;
	}

	@Test
	void buildsIndexAndMapsPairAndSingleSample() throws Exception {
		MappingSTARJob job = job("INPUT_INDEX_CHOICE", "true", "INDEX_FASTA_FILE", data.resolve("ref.fa").toString());

		// The echo after the script prints the job's output array, which holds one BAM path per
		// sample, in sample order.
		Run run = runScript(job.getJobCommand() + "echo \"OUT=${STAR_OUTPUT_FILES[*]}\"\n", dir);

		assertEquals(0, run.exitCode(), run.output());
		// With INPUT_INDEX_CHOICE on, the new index goes under STAR/geneomeDir in the output
		// folder.
		assertTrue(Files.exists(dir.resolve("STAR/geneomeDir/SA")));
		// Names take the sample base (r for r_1 and r_2) plus STAR's Aligned suffix; sorted output
		// is the default.
		Path paired = dir.resolve("STAR/r.Aligned.sortedByCoord.out.bam");
		Path single = dir.resolve("STAR/s.Aligned.sortedByCoord.out.bam");
		assertTrue(Files.size(paired) > 0 && Files.size(single) > 0);
		assertTrue(run.output().contains("OUT=" + paired + " " + single), run.output());
	}

	@Test
	void existingIndexAndOutputTypeChoices() throws Exception {
		Path index = data.resolve("index");
		// BAM_OUT false gives SAM output, and the @PG line shows STAR wrote it.
		Run sam = runScript(job("INPUT_INDEX_FILE", index.toString(), "BAM_OUT", "false").getJobCommand(), dir);
		assertEquals(0, sam.exitCode(), sam.output());
		assertTrue(Files.readString(dir.resolve("STAR/s.Aligned.out.sam")).contains("@PG"));

		// Both runs share dir; the unsorted BAM drops the sortedByCoord part of the name.
		Run unsorted = runScript(job("INPUT_INDEX_FILE", index.toString(), "SortedByCoordinate", "false",
				"Unsorted", "true").getJobCommand(), dir);
		assertEquals(0, unsorted.exitCode(), unsorted.output());
		assertTrue(Files.exists(dir.resolve("STAR/r.Aligned.out.bam")));
	}

	@Test
	void indexInputsAndBamChoicesFollowTheirRules() {
		MappingSTARJob job = job();
		// With neither an index nor the choice set, the index path is the required input.
		assertNull(job.getJobCommand());
		assertEquals("A value is required.", job.getVariable("INPUT_INDEX_FILE").getWarning());
		assertNull(job.getVariable("INDEX_FASTA_FILE").getWarning());

		job = job("INPUT_INDEX_CHOICE", "true");
		assertNull(job.getJobCommand());
		assertEquals("A value is required.", job.getVariable("INDEX_FASTA_FILE").getWarning());
		assertNull(job.getVariable("INPUT_INDEX_FILE").getWarning());

		// BAM_OUT turns both sort choices off, and turning it back on enables them again.
		job.setValue("BAM_OUT", "false");
		assertFalse(job.getVariable("SortedByCoordinate").isEnabled());
		assertFalse(job.getVariable("Unsorted").isEnabled());
		job.setValue("BAM_OUT", "true");
		assertTrue(job.getVariable("Unsorted").isEnabled());
	}

	@Test
	void optionsReachTheMappingCommandOnly() {
		// A two-line sjdb file list becomes an indexed array, and the true sjdbInsertSave_All
		// becomes the value All.
		String script = job("INPUT_INDEX_FILE", "/x/index", "OPTION_readMapNumber", "10",
				"OPTION_sjdbFileChrStartEnd", "/x/a.tab\n/x/b.tab", "OPTION_sjdbInsertSave_All", "true").getJobCommand();
		String options = " --sjdbFileChrStartEnd \"${STAR_OPTION_sjdbFileChrStartEnd[0]}\" \"${STAR_OPTION_sjdbFileChrStartEnd[1]}\""
				+ " --sjdbInsertSave All --readMapNumber \"${STAR_OPTION_readMapNumber}\" ${bamOutOption}";
		// Splitting with limit -1 keeps a trailing empty piece, so the piece count minus one
		// counts the options text exactly; it appears twice, and the default input has two
		// samples.
		assertEquals(2, script.split(Pattern.quote(options), -1).length - 1, script);
		// No line that sets --outFileNamePrefix holds the read files, FASTA, genome folder or BAM
		// type in these literal forms.
		for (String line : script.split("\n"))
			if (line.contains("--outFileNamePrefix"))
				assertFalse(line.matches(".*(--readFilesIn \"|--genomeFastaFiles|--genomeDir \"|--outSAMtype BAM).*"), line);
	}

	@Test
	void failedMappingFailsTheScript() throws Exception {
		// The index folder does not exist, so STAR fails and the script's exit code is not zero.
		Run run = runScript(job("INPUT_INDEX_FILE", dir.resolve("none").toString()).getJobCommand(), dir);
		assertNotEquals(0, run.exitCode());
	}
}
