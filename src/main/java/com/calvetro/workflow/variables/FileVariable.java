package com.calvetro.workflow.variables;

import static com.calvetro.workflow.executer.BashHelper.quote;

import java.util.List;

import com.calvetro.workflow.descriptors.VariableDescriptor;

/** A file or folder variable, with the format of the file(s) it names. */
public class FileVariable extends JobVariable {

	private String fileFormat;
	private boolean showPairingOptions;

	public FileVariable(String jobId, VariableDescriptor desc) {
		super(jobId, desc);
		List<String> formats = desc.getAcceptedFileFormats();
		// The first accepted format is the default; with none accepted it is empty.
		fileFormat = formats.isEmpty() ? "" : formats.get(0);
	}

	public String getFileFormat() {
		return fileFormat;
	}

	public void setFileFormat(String fileFormat) {
		this.fileFormat = fileFormat;
	}

	public void setShowPairingOptions(boolean showPairingOptions) {
		this.showPairingOptions = showPairingOptions;
	}

	/** The bash line that sets the format. */
	protected String formatDecleration() {
		return bashName + "_format=" + quote(fileFormat) + "\n";
	}

	/** A reference to the format, for use inside bash expressions. */
	public String getFormatAsBashVarName() {
		return "${" + bashName + "_format}";
	}

	/** A reference to the number of samples, for use inside bash expressions. */
	public String getCountAsBashVarName() {
		return "${" + bashName + "_count}";
	}

	/** Bash stating this variable's format, and its sample count as that of the variable it comes from. */
	public String getFileFormatAsBashVar(JobVariable from) {
		// The count refers to the other variable's count when bash runs this line, so the other
		// variable's count must already be set by then.
		return formatDecleration() + bashName + "_count=\"${" + from.getBashVarName() + "_count}\"\n";
	}
}
