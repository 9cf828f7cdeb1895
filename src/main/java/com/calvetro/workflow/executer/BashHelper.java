package com.calvetro.workflow.executer;

import com.calvetro.workflow.variables.FileListVariable;
import com.calvetro.workflow.variables.FilesVariable;
import com.calvetro.workflow.variables.JobVariable;

/**
 * Builds the bash of a job script. The batchers loop over a variable's entries: for a FileList per
 * sample (_i, _inputFile1, _inputFile2, inputFile1BaseName, inputFile2BaseName) or per file (_p, _i,
 * _inputFile, inputFileBaseName), for a Files variable per index (_i). A sample with a second file
 * runs the paired command, else the single one. Tracked commands log their start, end and exit status
 * through the helper functions in {@link #HELPERS}; a failed one fails the job.
 */
public final class BashHelper {

	/** The bash functions every job script defines before its commands. */
	public static final String HELPERS = ""
			+ "hlp_trackLog() { local IFS=$'\\t'; printf '%s\\t%s\\n' \"$(date '+%Y-%m-%d %H:%M:%S')\" \"$*\" >> \"$_g_track_log\"; }\n"
			+ "hlp_trackStart() { hlp_trackLog START \"$1\" \"$2\"; }\n"
			+ "hlp_trackEnd() { hlp_trackLog END \"$2\" \"$3\" \"status=$1\"; [ \"$1\" = 0 ] || hlp_trackLog FAILED \"$2\" \"$3\" \"status=$1\"; }\n"
			+ "hlp_baseName() { local b=\"${1##*/}\"; echo \"${b%.*}\"; }\n"
			+ "hlp_lncName() {\n"
			+ "  local a=\"$1\" b=\"$2\" n=0\n"
			+ "  while [ $n -lt ${#a} ] && [ \"${a:$n:1}\" = \"${b:$n:1}\" ]; do n=$((n + 1)); done\n"
			+ "  a=\"${a:0:$n}\"\n"
			+ "  while [[ \"$a\" == *[_.-] ]]; do a=\"${a%?}\"; done\n"
			+ "  echo \"$a\"\n"
			+ "}\n";

	private BashHelper() {
	}

	/** An if statement built in steps; toString() gives the bash. */
	public static final class IfBuilder {
		private final String condition;
		private String then = "";
		/**
		 * null gives no else branch; "" gives an else that runs ":".
		 */
		private String otherwise;

		private IfBuilder(String condition) {
			this.condition = condition;
		}

		public IfBuilder Then(String then) {
			this.then = then;
			return this;
		}

		public IfBuilder Else(String otherwise) {
			this.otherwise = otherwise;
			return this;
		}

		@Override
		public String toString() {
			// A condition already in brackets is kept; otherwise "-n \"$x\"" becomes "[ -n "$x"
			// ]".
			String test = condition.trim().startsWith("[") ? condition : "[ " + condition + " ]";
			return "if " + test + "; then\n" + block(then)
					+ (otherwise == null ? "" : "else\n" + block(otherwise)) + "fi\n";
		}
	}

	public static final class Path {
		private Path() {
		}

		public static String path(String first, String second) {
			// No slash handling: "a/" and "b" give "a//b".
			return first + "/" + second;
		}
	}

	/** Bash code that may be empty, made safe to stand alone in a block. */
	private static String block(String code) {
		// Bash rejects an empty then, else or do body; ":" does nothing.
		if (code == null || code.isBlank())
			return ":\n";
		// Ends with a newline so the closing keyword starts its own line.
		return code.endsWith("\n") ? code : code + "\n";
	}

	/** Single-quotes a value for bash. */
	public static String quote(String value) {
		// Each quote closes, adds an escaped quote, reopens: it's gives 'it'\''s'; nothing inside
		// is expanded.
		return "'" + value.replace("'", "'\\''") + "'";
	}

	public static IfBuilder If(String condition) {
		return new IfBuilder(condition);
	}

	public static String IF(String condition, String then) {
		return If(condition).Then(then).toString();
	}

	public static String IF(String condition, String then, String otherwise) {
		return If(condition).Then(then).Else(otherwise).toString();
	}

	public static String assign(String name, String value) {
		// Double quotes, so $ references in the value are expanded at assignment.
		return name + "=\"" + value + "\"";
	}

	public static String assign(String name, JobVariable value) {
		return assign(name, value.$());
	}

	public static String assign(JobVariable var, String value) {
		return assign(var.getBashVarName(), value);
	}

	public static String echo(String message) {
		return "echo \"" + message + "\"\n";
	}

	public static String moveWithWarning(String from, String to) {
		// A missing source only prints a warning to standard error; the if still ends with status
		// 0.
		return "if [ -e \"" + from + "\" ]; then mv \"" + from + "\" \"" + to + "\"; "
				+ "else echo \"Warning: " + from + " was not found.\" >&2; fi\n";
	}

	/** The text after the last dot of the named variable's value. */
	public static String getExt(String varName) {
		// Drops everything up to the last dot: "a.fq.gz" gives "gz"; a value without a dot is
		// returned whole.
		return "${" + varName + "##*.}";
	}

	public static String forIndex(String var, String limit, String step, String body) {
		// forIndex("_i", "n", "_i++", body) gives for (( _i=0; _i<n; _i++ )).
		return "for (( " + var + "=0; " + var + "<" + limit + "; " + step + " )); do\n" + block(body) + "done\n";
	}

	public static String forEachIndex(String var, String arrayName, String body) {
		// Loops over the array's indices, so gaps in a sparse array are skipped.
		return "for " + var + " in \"${!" + arrayName + "[@]}\"; do\n" + block(body) + "done\n";
	}

	/** Runs cmd and records its start, end and exit status in the tracking log. */
	public static String command_withTrack(String trackedFile, String cmd, String title) {
		// An empty command is not logged at all.
		if (cmd == null || cmd.isBlank())
			return ":\n";
		// The subshell with set -e stops at the first failing line, and its status reaches
		// hlp_trackEnd as $?; variables set inside do not survive it.
		return "hlp_trackStart \"" + title + "\" \"" + trackedFile + "\"\n"
				+ "( set -e\n" + block(cmd) + ")\n"
				+ "hlp_trackEnd $? \"" + title + "\" \"" + trackedFile + "\"\n";
	}

	private static String inBackground(String code) {
		// Runs the code as a background subshell; the callers add the wait.
		return "(\n" + code + ") &\n";
	}

	private static String singleOrPaired(String single, String paired) {
		// The paired command runs when the sample has a second file.
		return IF("[ -n \"$_inputFile2\" ]", paired, single);
	}

	private static String forEachSample(FileListVariable files, String body) {
		// Index 0 and 1 pick the sample's first and second file.
		return forIndex("_i", files.getCountAsBashVarName(), "_i++",
				"_inputFile1=\"" + files.$("0,$_i") + "\"\n"
						+ "_inputFile2=\"" + files.$("1,$_i") + "\"\n"
						+ "inputFile1BaseName=$(hlp_baseName \"$_inputFile1\")\n"
						+ "inputFile2BaseName=$(hlp_baseName \"$_inputFile2\")\n" + block(body));
	}

	private static String forEachFile(FileListVariable files, String body) {
		return forIndex("_i", files.getCountAsBashVarName(), "_i++",
				"for _p in 0 1; do\n"
						+ "_inputFile=\"" + files.$("$_p,$_i") + "\"\n"
						+ "[ -n \"$_inputFile\" ] || continue\n"
						+ "inputFileBaseName=$(hlp_baseName \"$_inputFile\")\n" + block(body) + "done\n");
	}

	/** Samples one after another in the current shell, each command's exit status tracked. */
	public static String Batcher(FileListVariable files, String pre, String single, String paired, String post) {
		// One title for every sample; the tracked file tells the entries apart.
		String title = files.getBashVarName();
		return forEachSample(files, block(pre)
				+ singleOrPaired(command_withTrack("$_inputFile1", single, title),
						command_withTrack("$_inputFile1", paired, title))
				+ block(post));
	}

	public static String Batcher_noLog(FileListVariable files, String pre, String single, String paired, String post,
			boolean inCurrentShell) {
		return forEachSample(files, block(pre) + singleOrPaired(single, paired) + block(post));
	}

	public static String Batcher_noLog(FileListVariable files, String body, boolean inCurrentShell) {
		return forEachFile(files, body);
	}

	public static String Batcher_noLog(FilesVariable files, String body, boolean inCurrentShell) {
		return forEachIndex("_i", files.getBashVarName(), body);
	}

	public static String Batcher_noLog(FileListVariable files, String before, String body, String after) {
		return before + forEachFile(files, body) + after;
	}

	/** Each file in a background subshell, its status tracked; then waits for all. */
	public static String BatcherParallel(FileListVariable files, String body) {
		// All files start at once with no limit; wait returns 0 anyway, so a failure shows only as
		// a FAILED line in the log, which fails the job.
		return forEachFile(files, inBackground(command_withTrack("$_inputFile", body, files.getBashVarName())))
				+ "wait\n";
	}

	public static String BatcherParallel(FileListVariable files, String pre, String beforeSingle, String single,
			String beforePaired, String paired, String post) {
		// Pre, the branch and post run as one tracked command per sample.
		return forEachSample(files, inBackground(command_withTrack("$_inputFile1",
				block(pre) + singleOrPaired(block(beforeSingle) + single, block(beforePaired) + paired) + block(post),
				files.getBashVarName()))) + "wait\n";
	}

	public static String BatcherParallelSingleton(FileListVariable files, String pre, String single, String paired) {
		return forEachSample(files, inBackground(command_withTrack("$_inputFile1",
				block(pre) + singleOrPaired(single, paired), files.getBashVarName()))) + "wait\n";
	}

	public static String BatcherParallelSingleton(FilesVariable files, String pre, String body, String title) {
		// The tracked file is element _i of the array.
		return forEachIndex("_i", files.getBashVarName(),
				inBackground(command_withTrack(files.$("$_i"), block(pre) + body, title))) + "wait\n";
	}
}
