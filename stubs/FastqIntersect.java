// Stand-in for FastqIntersect.jar, the maker's own tool, which no registry serves. Written from the
// call in PreProcessingFastqIntersectJob and its help texts:
//   java -jar FastqIntersect.jar [-m] [-n] [-u] -o <folder> -i1 <file1> -i2 <file2> [-v]
// Keeps the reads whose name (without the comment after a space and a trailing /1 or /2) is in both
// FASTQ files and writes them to <folder>/<base1>_intersect.fastq and <folder>/<base2>_intersect.fastq
// (base = file name without its last extension). The second file's reads follow the first file's
// order unless -u. -m also writes the names found in one file only to <folder>/<base1>_<base2>_mismatch.txt,
// -n the reads that did not match to <folder>/<base>_nonmatching.fastq, and -v prints the counts.
import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FastqIntersect {

	public static void main(String[] args) {
		String out = null, in1 = null, in2 = null;
		boolean mismatch = false, nonMatching = false, unsorted = false, verbose = false;
		for (int i = 0; i < args.length; i++) {
			switch (args[i]) {
			case "-o": out = i + 1 < args.length ? args[++i] : null; break;
			case "-i1": in1 = i + 1 < args.length ? args[++i] : null; break;
			case "-i2": in2 = i + 1 < args.length ? args[++i] : null; break;
			case "-m": mismatch = true; break;
			case "-n": nonMatching = true; break;
			case "-u": unsorted = true; break;
			case "-v": verbose = true; break;
			default: out = null; i = args.length;
			}
		}
		if (out == null || in1 == null || in2 == null) {
			System.err.println("usage: FastqIntersect [-m] [-n] [-u] [-v] -o <folder> -i1 <file1> -i2 <file2>");
			System.exit(2);
		}
		try {
			Map<String, String> reads1 = read(in1), reads2 = read(in2);
			String base1 = base(in1), base2 = base(in2);
			List<String> both = reads1.keySet().stream().filter(reads2::containsKey).toList();
			write(Path.of(out, base1 + "_intersect.fastq"), reads1, both);
			write(Path.of(out, base2 + "_intersect.fastq"), reads2,
					unsorted ? reads2.keySet().stream().filter(reads1::containsKey).toList() : both);
			if (mismatch)
				try (PrintWriter w = new PrintWriter(Files.newBufferedWriter(Path.of(out, base1 + "_" + base2 + "_mismatch.txt")))) {
					reads1.keySet().stream().filter(n -> !reads2.containsKey(n)).forEach(n -> w.println(base1 + "\t" + n));
					reads2.keySet().stream().filter(n -> !reads1.containsKey(n)).forEach(n -> w.println(base2 + "\t" + n));
				}
			if (nonMatching) {
				write(Path.of(out, base1 + "_nonmatching.fastq"), reads1, reads1.keySet().stream().filter(n -> !reads2.containsKey(n)).toList());
				write(Path.of(out, base2 + "_nonmatching.fastq"), reads2, reads2.keySet().stream().filter(n -> !reads1.containsKey(n)).toList());
			}
			if (verbose) {
				System.out.println("Reads in " + in1 + ": " + reads1.size());
				System.out.println("Reads in " + in2 + ": " + reads2.size());
				System.out.println("Reads in both: " + both.size());
			}
		} catch (IOException | IllegalArgumentException e) {
			System.err.println("FastqIntersect: " + e.getMessage());
			System.exit(1);
		}
	}

	/** The records of a FASTQ file by read name, in file order. */
	private static Map<String, String> read(String file) throws IOException {
		Map<String, String> reads = new LinkedHashMap<>();
		try (BufferedReader r = Files.newBufferedReader(Path.of(file))) {
			for (String header; (header = r.readLine()) != null;) {
				if (header.isEmpty())
					continue;
				String seq = r.readLine(), plus = r.readLine(), qual = r.readLine();
				if (!header.startsWith("@") || qual == null || !plus.startsWith("+"))
					throw new IllegalArgumentException(file + " is not a FASTQ file");
				String name = header.substring(1).split("\\s", 2)[0].replaceFirst("/[12]$", "");
				reads.put(name, header + "\n" + seq + "\n" + plus + "\n" + qual + "\n");
			}
		}
		return reads;
	}

	private static void write(Path file, Map<String, String> reads, List<String> names) throws IOException {
		try (PrintWriter w = new PrintWriter(Files.newBufferedWriter(file))) {
			names.forEach(n -> w.print(reads.get(n)));
		}
	}

	private static String base(String file) {
		String name = Path.of(file).getFileName().toString();
		int dot = name.lastIndexOf('.');
		return dot > 0 ? name.substring(0, dot) : name;
	}
}
