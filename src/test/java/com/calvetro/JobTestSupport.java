package com.calvetro;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/** Small data and runs for the job tests. */
public final class JobTestSupport {

	/** A finished process: its exit code and its standard output and error together. */
	public record Run(int exitCode, String output) {
	}

	private JobTestSupport() {
	}

	public static String randomSequence(Random random, int length) {
		StringBuilder seq = new StringBuilder();
		for (int i = 0; i < length; i++)
			seq.append("ACGT".charAt(random.nextInt(4)));
		return seq.toString();
	}

	/** Writes a one-chromosome FASTA of random bases and returns the sequence. */
	public static String writeGenome(Path fasta, int length) throws IOException {
		// Seeded by the length, so the same length always gives the same genome.
		String genome = randomSequence(new Random(length), length);
		// Writes 60 bases a line.
		Files.writeString(fasta, ">chr1\n" + genome.replaceAll("(.{60})", "$1\n") + "\n");
		return genome;
	}

	public static String fastq(String name, String seq) {
		return "@" + name + "\n" + seq + "\n+\n" + "I".repeat(seq.length()) + "\n";
	}

	public static String reverseComplement(String seq) {
		StringBuilder rc = new StringBuilder();
		for (int i = seq.length() - 1; i >= 0; i--)
			rc.append("TGCA".charAt("ACGT".indexOf(seq.charAt(i))));
		return rc.toString();
	}

	/** Writes pairs of reads taken from the genome (mate 2 on the reverse strand, 200 bases on). */
	public static void writePairs(String genome, Path mate1, Path mate2, int count, int length) throws IOException {
		// Seeded by the count, so the reads repeat between runs.
		Random random = new Random(count);
		StringBuilder fq1 = new StringBuilder(), fq2 = new StringBuilder();
		for (int i = 0; i < count; i++) {
			// Starts lie below genome length - 200 - length so mate 2's window fits; 3000 and 50
			// give starts below 2750. The genome must be longer than 200 + length, or nextInt
			// throws.
			int at = random.nextInt(genome.length() - 200 - length);
			fq1.append(fastq("read" + i + "/1", genome.substring(at, at + length)));
			fq2.append(fastq("read" + i + "/2", reverseComplement(genome.substring(at + 200, at + 200 + length))));
		}
		Files.writeString(mate1, fq1);
		if (mate2 != null)
			Files.writeString(mate2, fq2);
	}

	/** Runs a job script with bash in the given folder. */
	public static Run runScript(String script, Path dir) throws IOException, InterruptedException {
		// A job that fails its checks gives a null script; this stops the test with a plain
		// message instead of running "null".
		if (script == null)
			throw new AssertionError("the job is not valid");
		Path file = Files.createTempFile(dir, "job", ".sh");
		Files.writeString(file, script);
		return run(dir, "bash", file.toString());
	}

	/** Runs RunJob in a new JVM, as a user does. */
	public static Run runJob(Path dir, String... args) throws IOException, InterruptedException {
		// Uses the same java and class path as the test, so RunJob and everything it loads is
		// found.
		List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), RunJob.class.getName()));
		command.addAll(List.of(args));
		return run(dir, command.toArray(new String[0]));
	}

	public static Run run(Path dir, String... command) throws IOException, InterruptedException {
		// Errors go into the same stream. The output is read to its end before waitFor, so a full
		// pipe cannot stall the process.
		Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		return new Run(process.waitFor(), output);
	}
}
