package com.calvetro.workflow.variables;

import static com.calvetro.workflow.executer.BashHelper.quote;

import java.util.List;

import com.calvetro.workflow.descriptors.VariableDescriptor;

/**
 * A list of samples, one a line, each one file or a pair's two files separated by a comma. In bash
 * it is an associative array keyed "mate,sample", with its sample count and format beside it.
 */
public class FileListVariable extends FileVariable {

	public FileListVariable(String jobId, VariableDescriptor desc) {
		super(jobId, desc);
	}

	@Override
	public String getBashVarDecleration() {
		// Keys are "mate,sample": for "a.fq,b.fq\nc.fq" this gives [0,0]=a.fq, [1,0]=b.fq,
		// [0,1]=c.fq and a count of 2.
		StringBuilder decl = new StringBuilder("declare -A " + bashName + "=(");
		List<String> samples = getValues();
		for (int i = 0; i < samples.size(); i++) {
			String[] files = samples.get(i).split(",");
			// Only the first two files of a line are kept; a third is dropped.
			for (int p = 0; p < files.length && p < 2; p++)
				decl.append("[\"" + p + "," + i + "\"]=" + quote(files[p].trim()) + " ");
		}
		decl.append(")\n");
		decl.append(bashName + "_count=" + samples.size() + "\n");
		decl.append(formatDecleration());
		return decl.toString();
	}

	/** The format, and the sample count read off the keys the script has set. */
	@Override
	public String getPropertiesAsBashVar() {
		// The count is the highest sample index in the keys plus one, since ${_k#*,} keeps the
		// part after the comma; with no keys it stays 0.
		return formatDecleration() + bashName + "_count=0\n"
				+ "for _k in \"${!" + bashName + "[@]}\"; do [ \"${_k#*,}\" -lt \"$" + bashName + "_count\" ] || "
				+ bashName + "_count=$(( ${_k#*,} + 1 )); done\n";
	}
}
