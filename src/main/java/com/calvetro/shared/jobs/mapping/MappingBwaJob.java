/*
 * Defines a workflow job that wraps the BWA aligner. The constructor registers every input, option
 * and output on a job descriptor and then wires GUI enable rules. generateCommand turns the chosen
 * values into one bash script with a fixed order: build or reuse an index into the bash variable
 * _outputIndexFile, name each sample's outputs, and map with aln/samse/sampe, mem or bwasw. The
 * script then converts SAM to BAM, writes statistics, and sorts and indexes each BAM. Steps share
 * state only through bash variables such as outputFolder, outputFileName and the per-index output
 * variables, while notifyVarValueChanged and notifyVarValueChanging adjust the input list and the
 * index path as the user edits values.
 */
package com.calvetro.shared.jobs.mapping;

import static com.calvetro.workflow.Tracking.trackLog;
import static com.calvetro.workflow.executer.BashConditions.Equal;
import static com.calvetro.workflow.executer.BashConditions.False;
import static com.calvetro.workflow.executer.BashConditions.fileExist;
import static com.calvetro.workflow.executer.BashHelper.BatcherParallelSingleton;
import static com.calvetro.workflow.executer.BashHelper.Batcher_noLog;
import static com.calvetro.workflow.executer.BashHelper.IF;
import static com.calvetro.workflow.executer.BashHelper.If;
import static com.calvetro.workflow.executer.BashHelper.command_withTrack;
import static com.calvetro.workflow.executer.BashHelper.echo;

import com.calvetro.shared.jobs.PreprocessingFilters;
import com.calvetro.utils.Constants;
import com.calvetro.utils.FilenameUtils;
import com.calvetro.workflow.VariablesRule;
import com.calvetro.workflow.WorkflowJob;
import com.calvetro.workflow.descriptors.JobDescriptor;
import com.calvetro.workflow.descriptors.JobLink;
import com.calvetro.workflow.descriptors.Publication;
import com.calvetro.workflow.descriptors.SelectionListVariableDescriptor;
import com.calvetro.workflow.descriptors.VariableDescriptor;
import com.calvetro.workflow.descriptors.VariableDescriptor.VariableRole;
import com.calvetro.workflow.descriptors.VariableDescriptor.VariableType;
import com.calvetro.workflow.variables.FileListVariable;
import com.calvetro.workflow.variables.FileVariable;
import com.calvetro.workflow.variables.FilesVariable;

/**
 * Most public String constants below are variable ids: the constructor registers a descriptor
 * under each one, and generateCommand and the notify methods fetch it back with getVariable, so a
 * value change moves both sides at once.
 */
public class MappingBwaJob extends WorkflowJob {

	/**
	 * Passed to the JobDescriptor as the job's id, while JOB_NAME becomes jobName.
	 */
	public static final String JOB_ID = "bwa";
	public static final String JOB_NAME = "Bwa";

	/**
	 * Id of a Double option defaulting to "80". Its help text says it only feeds pipeline
	 * tracking, and the constructor hands it, together with the BAM output descriptor, to
	 * PreprocessingFilters.addPrepresoccesingRMFilter.
	 */
	public static final String OPTION_RM_FILTER = "OPTION_RM";

	// Index
	public static final String INPUT_INDEX_CHOICE = "INPUT_INDEX_CHOICE";
	/**
	 * Reference FASTA used only when INPUT_INDEX_CHOICE is checked; the script derives both the
	 * index directory and the default prefix from its path.
	 */
	public static final String INPUT_INDEX_FASTA_FILE = "INPUT_INDEX_FASTA_FILE";
	/**
	 * Optional index name. When the script finds it empty, the prefix falls back to the FASTA base
	 * name up to its first dot; either way the index is placed next to the FASTA file.
	 */
	public static final String INPUT_INDEX_PREFIX = "INPUT_INDEX_PREFIX";
	/**
	 * The selected value ("is" or "bwtsw") is pasted after -a of bwa index.
	 */
	public static final String INPUT_INDEX_ALG = "INPUT_INDEX_ALG";
	/**
	 * The script compares this value with the literal "mem": that value runs BWA-MEM, and anything
	 * else runs the aln/samse/sampe chain.
	 */
	public static final String INPUT_ALN_ALG = "INPUT_ALN_ALG";
	public static final String OPTION_ALN_ALG = "OPTION_ALN_ALG";

	/**
	 * Internal, hidden list with one library name per input entry. The naming step writes its i-th
	 * bash variable, and every later step reads it back into outputFileName.
	 */
	public static final String OUTPUT_LIBRARY_NAMES = "OUTPUT_LIBRARY_NAMES";

	/**
	 * Existing index chosen when INPUT_INDEX_CHOICE is unchecked; notifyVarValueChanging rewrites
	 * the dropped file path to the bare prefix bwa expects.
	 */
	public static final String INPUT_INDEX_FILE = "INPUT_INDEX_FILE";

	// Inputs
	public static final String INPUT_FILES = "INPUT_FILES";
	/**
	 * Holds Short Read or Long Read. It toggles pairing options on the input list and enables the
	 * algorithm choice; in the script it picks the short-read branch or bwasw.
	 */
	public static final String INPUT_READS_SIZE = "INPUT_READS_SIZE";
	/**
	 * Checked option; when false, each SAM file is removed right after its BAM is written.
	 */
	public static final String OPTION_KEEP_TO_SAM = "OPTION_KEEP_TO_SAM";

	public static final String INPTU_OPTION_ALN_ALN = "OPTIONS_ALN";
	public static final String INPTU_OPTION_ALN_MEM = "OPTIONS_MEM";
	public static final String INPTU_OPTION_ALN_SAM = "OPTIONS_SAM";

	/**
	 * The same literal is tested in notifyVarValueChanged, in the enable rule and in the bash test
	 * of generateCommand, so the three agree only because they share this constant.
	 */
	private static final String Short_Read = "Short Read";
	private static final String Long_Read = "Long Read";

	// Outputs
	public static final String OUTPUT_BAM_FILES = "OUTPUT_FILES";

	/**
	 * Internal Files variable holding one SAM path per input. Its list drives the SAM-to-BAM
	 * batch, while the BAM list drives statistics and sorting.
	 */
	public static final String OUTPUT_SAM_FILES = "OUTPUT_SAM_FILES";

	// Algorithms Options
	private static final String OPTION_ALN_BACKTRACK = "BWA-Backtrack";
	private static final String OPTION_ALN_SW = "BWS-SW";
	private static final String OPTION_ALN_MEM = "BWA-MEM";

	/**
	 * Order matters here: all descriptors are added first, then initJobFromDesc builds the job
	 * variables, and only after that can the VariablesRule calls fetch them with getVariable.
	 */
	public MappingBwaJob() {

		this.jobName = JOB_NAME;
		this.jobDesc = new JobDescriptor(JOB_ID);
		this.jobDesc.setDesc("BWA is a software package for mapping low-divergent sequences against a large reference genome, " +
				"such as the human genome. It consists of three algorithms: BWA-backtrack, BWA-SW and BWA-MEM. " +
				"The first algorithm is designed for Illumina sequence reads up to 100bp, while the rest two for longer sequences ranged from 70bp to 1Mbp. " +
				"BWA-MEM and BWA-SW share similar features such as long-read support and split alignment, but BWA-MEM, " +
				"which is the latest, is generally recommended for high-quality queries as it is faster and more accurate");
		this.jobDesc.addPublication(new Publication()
				.setAuthors("Li, H. and Durbin, R.")
				.setTitle("Fast and accurate long-read alignment with Burrows-Wheeler transform")
				.setJournal("Bioinformatics")
				.setVolume(26)
				.setIssue(5)
				.setYear(2010)
				.setPages("589-595")
				.setDOI("10.1093/bioinformatics/btp698")
				.setPubmed("20080505"));
		this.jobDesc.addLink(
				new JobLink()
						.setTitle("bwa")
						.setUrl("http://bio-bwa.sourceforge.net/bwa.shtml")
						.setType(JobLink.LinkType.Manual));

		// Checked means build a new index from a FASTA file; unchecked means reuse an existing
		// index. The rules at the end of the constructor enable the fields for one case or the
		// other.
		VariableDescriptor varIndexChioce = VariableDescriptor.createDescriptorFor(INPUT_INDEX_CHOICE,
				VariableType.Checked, VariableRole.Input);
		varIndexChioce.isRequired = true;
		varIndexChioce.setVariableName("Create new index from a Fasta File");
		varIndexChioce.setHelpMsg(
				"Create new one from a Fasta File or Use an exisiting index.");
		jobDesc.addVariable(varIndexChioce);

		// Index File
		VariableDescriptor varUsedIndexFile = VariableDescriptor.createDescriptorFor(INPUT_INDEX_FILE,
				VariableType.File, VariableRole.Input);
		varUsedIndexFile.isRequired = true;
		varUsedIndexFile.setVariableName("Index File");
		varUsedIndexFile.setShortHelpMsg("Drag an Existing index *.amb, *.ann, *.bwt, *.pac, or *.sa extension");
		varUsedIndexFile.setHelpMsg(
				"Use an Existing index - Files end with ( *.amb, *.ann, *.bwt, *.pac, or *.sa ) extension. The index should have be built with (bwa index) program.");

		jobDesc.addVariable(varUsedIndexFile);

		// Required like the existing index field; the enable rules tie this field to the checked
		// state and the existing index file to the unchecked state.
		VariableDescriptor varIndexFile = VariableDescriptor.createDescriptorFor(INPUT_INDEX_FASTA_FILE,
				VariableType.File, VariableRole.Input);
		varIndexFile.isRequired = true;
		varIndexFile.setVariableName("Input Ref Fasta File");
		varIndexFile.setShortHelpMsg("Drag a Fasta file to build a new index");
		varIndexFile.setHelpMsg("Reference Fasta file to build a new index");
		jobDesc.addVariable(varIndexFile);

		// Not marked required because the script falls back to the FASTA base name when this is
		// empty; setIsFileName flags the string as a file name.
		VariableDescriptor varIndexFilePrefix = VariableDescriptor.createDescriptorFor(INPUT_INDEX_PREFIX,
				VariableType.String, VariableRole.Input);
		varIndexFilePrefix.setVariableName("Prefix");
		varIndexFilePrefix.setIsFileName(true);

		varIndexFilePrefix.setHelpMsg("A prefix name for the output index file.");

		jobDesc.addVariable(varIndexFilePrefix);

		// Options keep their insertion order, so "is" is index 0 and "bwtsw" is index 1.
		SelectionListVariableDescriptor varIndexFileAlgorith = VariableDescriptor
				.SelectionList(INPUT_INDEX_ALG, VariableRole.Input);
		varIndexFileAlgorith.isRequired = true;
		varIndexFileAlgorith.setVariableName("Algorithm");
		varIndexFileAlgorith.addOptionValue("is", "is",
				"IS linear-time algorithm for constructing suffix array. " +
						"It requires 5.37N memory where N is the size of the database. " +
						"IS is moderately fast, but does not work with database larger than 2GB.");

		varIndexFileAlgorith.addOptionValue("bwtsw", "bwtsw",
				" Algorithm implemented in BWT-SW. This method works with the whole human genome.");
		// Index 1 selects "bwtsw", the option whose help text does not carry the 2GB database
		// limit.
		varIndexFileAlgorith.setDefaultIndexValue(1);
		varIndexFileAlgorith.setHelpMsg(
				"Algorithm for constructing BWT index.");

		jobDesc.addVariable(varIndexFileAlgorith);

		// Default index 0 selects Short Read, the first option added.
		SelectionListVariableDescriptor varMappingType = VariableDescriptor.SelectionList(INPUT_READS_SIZE,
				VariableRole.Input);
		varMappingType.isRequired = true;
		varMappingType.addOptionValue(Short_Read);
		varMappingType.addOptionValue(Long_Read);
		varMappingType.setVariableName("Reads Size");
		varMappingType.setDefaultIndexValue(0);

		jobDesc.addVariable(varMappingType);

		// Input File
		VariableDescriptor varReadInputFile = VariableDescriptor
				.createDescriptorFor(INPUT_FILES, VariableType.FileList, VariableRole.Input);
		varReadInputFile.isRequired = true;
		varReadInputFile.setVariableName("Input File");
		varReadInputFile.addAcceptedFileFormat("FASTQ", false, true);
		jobDesc.addVariable(varReadInputFile);

		// Default index 0 is "mem". The other entry never equals "mem" in the script test, so
		// choosing it falls into the aln/samse/sampe branch.
		SelectionListVariableDescriptor varAlnAlgorith = VariableDescriptor.SelectionList(INPUT_ALN_ALG,
				VariableRole.Input);
		varAlnAlgorith.isRequired = true;
		varAlnAlgorith.setVariableName("Alignment Algorithm");
		varAlnAlgorith.addOptionValue("mem");
		varAlnAlgorith.addOptionValue("aln/samse/sampe");
		varAlnAlgorith.setDefaultIndexValue(0);
		varAlnAlgorith.setHelpMsg(
				"Algorithm to use for short reads alignment");
		jobDesc.addVariable(varAlnAlgorith);

		// Library names
		VariableDescriptor outputVarLibraryName = VariableDescriptor.createDescriptorFor(OUTPUT_LIBRARY_NAMES,
				VariableType.Strings, VariableRole.Internal);
		// Internal Strings variable, hidden from the GUI because the generated script fills its
		// values rather than the user.
		outputVarLibraryName.setVariableName("Library Names");
		outputVarLibraryName.setHelpMsg("Library Names");
		outputVarLibraryName.setGUIVisible(false);
		jobDesc.addVariable(outputVarLibraryName);

		// This local is reused below for the internal SAM files descriptor after this one has been
		// added.
		VariableDescriptor varOptions = VariableDescriptor.createDescriptorFor(OPTION_RM_FILTER,
				VariableType.Double, VariableRole.Option);
		varOptions.setVariableName("Expected Overall alignment rate");
		varOptions.setHelpMsg(
				"Min/Expected overall alignment rate to consider the mapping succesfull. Has no effect of the bahavoiur of The mapper. "
						+ "Used only for managment pipeline and tracking. Default 80");
		// Default given as the text "80" even though the type is Double.
		varOptions.setDefaultValue("80");
		jobDesc.addVariable(varOptions);

		// BWA Aln Options
		createOptionVar(VariableType.Double, "-n", "Maximum edit distance-fraction of missing alignments",
				"aln",
				"Maximum edit distance if the value is INT, or the fraction of missing alignments given 2% uniform base error rate if FLOAT. "
						+ "In the latter case, the maximum edit distance is automatically chosen for different read lengths. [0.04]");
		// Each call adds one flag to a sub-program group, and the same flag letter (-k, -O, -E, -M
		// and others) appears in several groups. The group string ("aln", "mem", "bwasw", "sampe",
		// "samse") is the argument generateCommand passes to getOptionParamatersStrAs$ when it
		// builds each bwa subcommand line.
		createOptionVar(VariableType.Int, "-o", "Maximum number of gap opens",
				"aln", "Maximum number of gap opens. Default [1]");
		createOptionVar(VariableType.Int, "-e", "Maximum number of gap extensions",
				"aln",
				"Maximum number of gap extensions, -1 for k-difference mode (disallowing long gaps). Default [-1]");
		createOptionVar(VariableType.Int, "-d", "Disallow a long deletion within INT bp towards the 3’-end",
				"aln", "Disallow a long deletion within INT bp towards the 3’-end. Default [16]");
		createOptionVar(VariableType.Int, "-i", "Disallow an indel within INT bp towards the ends",
				"aln", "Disallow an indel within INT bp towards the ends. Default [5]");
		createOptionVar(VariableType.Int, "-l", "Take the first INT subsequence as seed",
				"aln", "Take the first INT subsequence as seed. If INT is larger than the query sequence, seeding will be disabled. For long reads, this option is typically ranged from 25 to 35 for -k 2. Default [inf]");
		createOptionVar(VariableType.Int, "-k", "Maximum edit distance",
				"aln", "Maximum edit distance in the seed. Default [2]");
		createOptionVar(VariableType.Int, "-M", "Mismatch penalty",
				"aln", "Mismatch penalty. BWA will not search for suboptimal hits with a score lower than (bestScore-misMsc). Default [3]");
		createOptionVar(VariableType.Int, "-O", "Gap open penalty",
				"aln", "Gap open penalty. Default [11]");
		createOptionVar(VariableType.Int, "-E", "Gap extension penalty",
				"aln", "Gap extension penalty. Default [4]");
		createOptionVar(VariableType.Int, "-R", "Proceed with suboptimal alignments if there are no more than INT equally best hits.",
				"aln", "Proceed with suboptimal alignments if there are no more than INT equally best hits. "
						+ "This option only affects paired-end mapping. Increasing this threshold helps to improve the pairing accuracy at the cost of speed, especially for short reads (~32bp).");
		createOptionVar(VariableType.Checked, "-c", "Reverse query but not complement it",
				"aln",
				"Reverse query but not complement it, which is required for alignment in the color space. (Disabled since 0.6.x)");
		createOptionVar(VariableType.Checked, "-N", "Disable iterative search",
				"aln", "Disable iterative search. All hits with no more than maxDiff differences will be found. This mode is much slower than the default.");
		createOptionVar(VariableType.Int, "-q", "Parameter for read trimming",
				"aln", "Parameter for read trimming. BWA trims a read down to " +
						"argmax_x{\\sum_{i=x+1}^l(INT-q_i)} if q_l<INT where l is the original read length. Default [0]");
		createOptionVar(VariableType.Checked, "-I", "The input is in the Illumina 1.3+ read format",
				"aln", "The input is in the Illumina 1.3+ read format (quality equals ASCII-64)");
		createOptionVar(VariableType.Int, "-B", "Length of barcode starting from the 5’-end",
				"aln", "Length of barcode starting from the 5’-end. When INT is positive, the barcode of each "
						+ "read will be trimmed before mapping and will be written at the BC SAM tag. For paired-end reads, the barcode from both ends are concatenated. Default [0]");

		// MEM Options
		createOptionVar(VariableType.Int, "-k", "Minimum seed length",
				"mem", "Minimum seed length. Matches shorter than INT will be missed. The alignment speed is usually insensitive to this value unless it significantly deviates 20. [19]");
		// MEM group; these flags are spliced only into the bwa mem lines for single and paired
		// inputs.
		createOptionVar(VariableType.Int, "-w", "Band width",
				"mem", "Band width. Essentially, gaps longer than INT will not be found. Note that the maximum gap length is also affected by the scoring matrix and the hit length, not solely determined by this option. [100]");
		createOptionVar(VariableType.Int, "-d", "Off-diagonal X-dropoff (Z-dropoff)",
				"mem", "\tOff-diagonal X-dropoff (Z-dropoff). Stop extension when the difference between the best and the current extension score is above |i-j|*A+INT, "
						+ "where i and j are the current positions of the query and reference, respectively, and A is the matching score. "
						+ "Z-dropoff is similar to BLAST’s X-dropoff except that it doesn’t penalize gaps in one of the sequences in the alignment. Z-dropoff not only avoids "
						+ "unnecessary extension, but also reduces poor alignments inside a long good alignment. [100]");
		createOptionVar(VariableType.Double, "-r", "Trigger re-seeding for a MEM longer than minSeedLen*FLOAT.",
				"mem",
				"Trigger re-seeding for a MEM longer than minSeedLen*FLOAT. This is a key heuristic parameter for tuning the performance. Larger value yields fewer seeds, which leads to faster alignment speed but lower accuracy. [1.5]");
		createOptionVar(VariableType.Int, "-c", "Discard a MEM if it has more than INT occurence in the genome",
				"mem",
				"Discard a MEM if it has more than INT occurence in the genome. This is an insensitive parameter. [10000]");
		createOptionVar(VariableType.Checked, "-P", "Perform SW in the paired-end mode",
				"mem", "In the paired-end mode, perform SW to rescue missing hits only but do not try to find hits that fit a proper pair");
		createOptionVar(VariableType.Int, "-A", "Matching score",
				"mem", "Matching score. [1]s");
		createOptionVar(VariableType.Int, "-B", "Mismatch penalty",
				"mem", "Mismatch penalty. The sequence error rate is approximately: {.75 * exp[-log(4) * B/A]}. [4]");
		createOptionVar(VariableType.Int, "-O", "Gap open penalty",
				"mem", "Gap open penalty. [6]");
		createOptionVar(VariableType.Int, "-E", "Gap extension penalty",
				"mem", "Gap extension penalty. A gap of length k costs O + k*E (i.e. -O is for opening a zero-length gap). [1]");
		createOptionVar(VariableType.Int, "-L", "Clipping penalty",
				"mem", "Clipping penalty. When performing SW extension, BWA-MEM keeps track of the best score reaching the end of query. "
						+ "If this score is larger than the best SW score minus the clipping penalty, clipping will not be applied. "
						+ "Note that in this case, the SAM AS tag reports the best SW score; clipping penalty is not deducted. [5]");
		createOptionVar(VariableType.Int, "-U", "Penalty for an unpaired read pair.",
				"mem", "Penalty for an unpaired read pair. BWA-MEM scores an unpaired read pair as scoreRead1+scoreRead2-INT and scores "
						+ "a paired as scoreRead1+scoreRead2-insertPenalty. It compares these two scores to determine whether we should force pairing. [9]");
		createOptionVar(VariableType.Checked, "-p", "Assume the first input query file is interleaved paired-end FASTA/Q",
				"mem", "Assume the first input query file is interleaved paired-end FASTA/Q.");
		createOptionVar(VariableType.String, "-R", "Complete read group header line",
				"mem", "Complete read group header line. ’\t’ can be used in STR and will be converted to a TAB in the output SAM. "
						+ "The read group ID will be attached to every read in the output. An example is \"@RG\tID:foo\tSM:bar\". [null]");
		createOptionVar(VariableType.Int, "-T", "Don’t output alignment with score lower than INT",
				"mem",
				"Don’t output alignment with score lower than INT. This option only affects output. [30]");
		createOptionVar(VariableType.Checked, "-a", "Output all found alignments",
				"mem",
				"Output all found alignments for single-end or unpaired paired-end reads. These alignments will be flagged as secondary alignments.");
		createOptionVar(VariableType.Checked, "-C", "Append append FASTA/Q comment to SAM output",
				"mem",
				"Append append FASTA/Q comment to SAM output. This option can be used to transfer read meta information (e.g. barcode) to the SAM output. "
						+ "Note that the FASTA/Q comment (the string after a space in the header line) must conform the SAM spec (e.g. BC:Z:CGTAC). Malformated comments lead to incorrect SAM output.");
		createOptionVar(VariableType.Checked, "-H", "Use hard clipping ’H’ in the SAM output",
				"mem", "Use hard clipping ’H’ in the SAM output. This option may dramatically reduce the redundancy of output when mapping long contig or BAC sequences.");
		createOptionVar(VariableType.Checked, "-M", "Mark shorter split hits as secondary",
				"mem", "Mark shorter split hits as secondary (for Picard compatibility).");

		// BWA-SW
		createOptionVar(VariableType.Int, "-a", "Score of a match",
				"bwasw", "Score of a match. Default [1]");
		// bwasw group, used only in the long-read batch, which has a command for single inputs
		// only.
		createOptionVar(VariableType.Int, "-b", "Mismatch penalty",
				"bwasw", "Mismatch penalty. Default [3]");
		createOptionVar(VariableType.Int, "-q", "Gap open penalty",
				"bwasw", "Gap open penalty. Default [5]");
		createOptionVar(VariableType.Int, "-r", "Gap extension penalty",
				"bwasw", "Gap extension penalty. The penalty for a contiguous gap of size k is q+k*r. Default [2]");
		createOptionVar(VariableType.Int, "-w", "Band width in the banded alignment",
				"bwasw", "Band width in the banded alignment. Default [33]");
		createOptionVar(VariableType.Int, "-T", "Minimum score threshold divided by a",
				"bwasw", "Minimum score threshold divided by -a (Score of a match). Default [37]");
		createOptionVar(VariableType.Double, "-c", "Coefficient for threshold adjustment according to query length",
				"bwasw", "Coefficient for threshold adjustment according to query length. Given an l-long query, "
						+ "the threshold for a hit to be retained is a*max{T,c*log(l)}. Default [5.5]");
		createOptionVar(VariableType.Int, "-z", "Z-best heuristics",
				"bwasw", "Z-best heuristics. Higher -z increases accuracy at the cost of speed. Default [1]");
		createOptionVar(VariableType.Int, "-s", "Maximum SA interval size for initiating a seed",
				"bwasw", "Maximum SA interval size for initiating a seed. Higher -s increases accuracy at the cost of speed. Default [3]");
		createOptionVar(VariableType.Int, "-N", "Minimum number of seeds supporting the resultant alignment",
				"bwasw", "Minimum number of seeds supporting the resultant alignment to skip reverse alignment. Default [5]");

		// BWA sampe
		createOptionVar(VariableType.Int, "-a", "Maximum insert size",
				"sampe", "Maximum insert size for a read pair to be considered being mapped properly. "
						+ "Since 0.4.5, this option is only used when there are not enough good alignment to infer the distribution of insert sizes. [500]");
		// sampe group, used only for paired inputs in the aln branch, after both reads of the pair
		// have been aligned.
		createOptionVar(VariableType.Int, "-o", "Maximum occurrences of a read for pairing",
				"sampe", "Maximum occurrences of a read for pairing. A read with more occurrneces will be treated as a single-end read. "
						+ "Reducing this parameter helps faster pairing. [100000]");
		createOptionVar(VariableType.Int, "-n", "Maximum number of alignments to output in the XA tag for reads paired properly",
				"sampe", "Maximum number of alignments to output in the XA tag for reads paired properly. "
						+ "If a read has more than INT hits, the XA tag will not be written. [3]");
		createOptionVar(VariableType.Int, "-N", "Maximum number of alignments to output in the XA tag for disconcordant read pairs (excluding singletons)",
				"sampe", "Maximum number of alignments to output in the XA tag for disconcordant read pairs (excluding singletons). "
						+ "If a read has more than INT hits, the XA tag will not be written. [10]");
		createOptionVar(VariableType.String, "-r", "Specify the read group",
				"sampe", "Specify the read group in a format like ‘@RG\tID:foo\tSM:bar’. [null]");

		// BWA samse
		createOptionVar(VariableType.Int, "-n", "Maximum number of alignments to output in the XA tag for reads paired properly",
				"samse", "Maximum number of alignments to output in the XA tag for reads paired properly. "
						+ "If a read has more than INT hits, the XA tag will not be written. [3]");
		// samse group, used only for single inputs in the aln branch.
		createOptionVar(VariableType.String, "-r", "Specify the read group",
				"samse", "Specify the read group in a format like ‘@RG\tID:foo\tSM:bar’. [null]");

		// Standard output folder variable; the script reads its value by the id JOB_OUTPUT_FOLDER
		// into the bash variable outputFolder.
		VariableDescriptor outputfolderVar = WorkflowJob.createJobOutputFolderVar();
		jobDesc.addVariable(outputfolderVar);

		// Unchecked by default per its help; checking it keeps the SAM files beside the BAM files.
		VariableDescriptor varConvertToSam = VariableDescriptor.createDescriptorFor(OPTION_KEEP_TO_SAM,
				VariableType.Checked, VariableRole.Option);
		varConvertToSam.setVariableName("Keep Sam Files");
		varConvertToSam.setHelpMsg(
				"Output files are coverted to bam format and sam files are deleted by default. If you need to keep "
						+ "the sam files format check this option.");
		jobDesc.addVariable(varConvertToSam);

		// Output
		VariableDescriptor outputVarAcceptedHits = VariableDescriptor.createDescriptorFor(OUTPUT_BAM_FILES,
				VariableType.Files, VariableRole.Output);
		// Public output holding one BAM per input; its i-th path is set in the naming step as
		// outputFolder/outputFileName.bam.
		outputVarAcceptedHits.setVariableName("aligned Files");
		outputVarAcceptedHits.setHelpMsg(
				"A list of read alignments in Bam format.");
		jobDesc.addVariable(outputVarAcceptedHits);

		// Internal SAM Files
		varOptions = VariableDescriptor.createDescriptorFor(OUTPUT_SAM_FILES, VariableType.Files,
				VariableRole.Internal);
		// Same local as the rate option above, now pointing at a new descriptor. The rate
		// descriptor was already added and is fetched again by id for the filter.
		varOptions.setVariableName("SAM Files");
		varOptions.setHelpMsg("SAM Files.");
		jobDesc.addVariable(varOptions);

		// Set preprocessing filters
		PreprocessingFilters.addPrepresoccesingRMFilter(jobDesc, outputVarAcceptedHits,
				jobDesc.getVariableDescById(OPTION_RM_FILTER));

		// Must follow every addVariable call, including those in createOptionVar and the filter
		// setup, and must precede the rules, which look variables up through getVariable.
		this.initJobFromDesc(jobDesc);

		// Rules
		new VariablesRule(getVariable(INPUT_INDEX_CHOICE),
				getVariable(INPUT_INDEX_FILE),
				VariablesRule.Condition.False,
				VariablesRule.Action.Enable, true);

		// Together with the rule above, checking the index box enables the FASTA, prefix and
		// algorithm fields, while unchecking it enables the existing index file field.
		new VariablesRule(getVariable(INPUT_INDEX_CHOICE),
				getVariable(INPUT_INDEX_FASTA_FILE),
				VariablesRule.Condition.True,
				VariablesRule.Action.Enable, true);

		new VariablesRule(getVariable(INPUT_INDEX_CHOICE),
				getVariable(INPUT_INDEX_PREFIX),
				VariablesRule.Condition.True,
				VariablesRule.Action.Enable, true);

		new VariablesRule(getVariable(INPUT_INDEX_CHOICE),
				getVariable(INPUT_INDEX_ALG),
				VariablesRule.Condition.True,
				VariablesRule.Action.Enable, true);

		// The alignment algorithm choice is enabled only while the reads size equals Short Read,
		// matching the script, which ignores that choice for long reads.
		new VariablesRule(getVariable(INPUT_READS_SIZE),
				getVariable(INPUT_ALN_ALG),
				VariablesRule.Condition.EqualTo,
				VariablesRule.Action.Enable, Short_Read, true);
	}

	/**
	 * Registers one command-line option of a bwa sub-program: cmdParmName is the flag, subProgName
	 * is both the sub-program name and the GUI group, and helpMsg is shown to the user.
	 */
	private void createOptionVar(VariableType varType, String cmdParmName, String varName,
			String subProgName, String helpMsg) {
		// Every option gets the id "auto", so options are told apart by flag plus sub-program
		// rather than by id.
		VariableDescriptor varOption = VariableDescriptor.createDescriptorFor("auto",
				varType, VariableRole.Option);
		varOption.setVariableName(varName);
		varOption.setHelpMsg(helpMsg);
		varOption.setCommandParamater(cmdParmName);
		varOption.setSubProgName(subProgName);
		varOption.setVariableGroup(subProgName);
		jobDesc.addVariable(varOption);
	}

	/**
	 * Shows the pairing options of the input list only for short reads; any other reads size,
	 * including Long Read, hides them. Errors such as a null value or an input variable that is
	 * not a FileVariable are caught and printed, and the method returns true in every case.
	 */
	@Override
	public boolean notifyVarValueChanged(String varKey, String value) {

		try {
			if (varKey.equals(INPUT_READS_SIZE)) {
				if (value.equals(Short_Read))
					((FileVariable) getVariable(INPUT_FILES)).setShowPairingOptions(true);
				else
					((FileVariable) getVariable(INPUT_FILES)).setShowPairingOptions(false);
			}

		} catch (Exception ex) {
			System.out.println("Error in " + INPUT_READS_SIZE + "  " + this.getJobDescID() + ex.getMessage());
		}
		return true;
	}

	/**
	 * Returns the value to store. For the existing index file it checks the extension and, on a
	 * known BWA index extension, returns the path without it; every other key, and an unknown
	 * extension, returns the value unchanged.
	 */
	@Override
	public String notifyVarValueChanging(String varKey, String value) {
		try {
			if (varKey.equals(INPUT_INDEX_FILE)) {
				System.out.println(value);
				String ext = FilenameUtils.getExtension(value);
				System.out.println(ext);

				// A null or unrecognised extension only sets a warning, and the path is still
				// accepted as typed. The comparisons include the leading dot.
				if (ext == null
						|| (!ext.equals(".amb") && !ext.equals(".ann") && !ext.equals(".bwt") && !ext.equals(".pac")
								&& !ext.equals(".sa"))) {
					// The warning is stored on the variable itself, and the method then falls
					// through to return the raw value.
					this.getVariable(INPUT_INDEX_FILE).setWarning("May not be a BWA Index File.");
				} else {
					// Strip the index extension to get the index prefix bwa expects
					String raw = FilenameUtils.getBasename(value, true);
					// Apache getPath drops the leading prefix, so "/data/ref/hg19.bwt" gives
					// "data/ref/" and the "/" is added back. If getBasename yields "hg19", the
					// result is "/data/ref/hg19", the prefix shared by all index files.
					String path = org.apache.commons.io.FilenameUtils.getPath(value);
					return "/" + path + raw;
				}

			}

		} catch (Exception ex) {
			System.out.println("Error in " + INPUT_READS_SIZE + "  " + this.getJobDescID());
		}
		// Reached for other keys, after a warning and after a caught exception, so an edit is
		// never blocked.
		return value;
	}

	/**
	 * Appends the whole script; nothing runs in Java. Every branch (new or existing index, short
	 * or long reads, mem or aln) is emitted, and bash tests make the choice when the script runs.
	 * Later steps depend on bash variables set by earlier ones, so the append order must stay.
	 */
	@Override
	protected void generateCommand(StringBuilder command) {

		// Build index if checked, otherwise use the existing one
		String createNewIndex = getVariable(INPUT_INDEX_CHOICE).$();
		// This is a bash variable name, not a path; both index branches assign it and every
		// mapping command reads it as ${_outputIndexFile}.
		String outputIndexFile = "_outputIndexFile";
		// New-index example: FASTA /data/ref/hg19.fa gives _baseDir /data/ref and base name hg19,
		// so the prefix is /data/ref/hg19, or /data/ref/myidx if the prefix is myidx. cut keeps
		// the text before the first dot, so hg19.v2.fa also yields hg19. The else branch uses the
		// existing index path, already stripped by notifyVarValueChanging.
		command.append(IF(Equal(createNewIndex, "true"),
				"_baseDir=$(dirname \"" + getVariable(INPUT_INDEX_FASTA_FILE).$() + "\")\n" +
						"inputIndexFileBaseName=$(basename "
						+ getVariable(INPUT_INDEX_FASTA_FILE).$() + " | cut -d. -f1);\n" +
						outputIndexFile + "=\"${_baseDir}/${inputIndexFileBaseName}\"\n" +
						IF(getVariable(INPUT_INDEX_PREFIX).$(),
								outputIndexFile + "=\"${_baseDir}/" + getVariable(INPUT_INDEX_PREFIX).$() + "\"\n") +
						command_withTrack(getVariable(INPUT_INDEX_FASTA_FILE).$(),
							Constants.PIPELINE_BWA_EXE + " index " +
									" -p ${" + outputIndexFile + "} -a " + getVariable(INPUT_INDEX_ALG).$() + " " +
									getVariable(INPUT_INDEX_FASTA_FILE).$(),
							" bwa index build " + getVariable(INPUT_INDEX_ALG).$()),
				outputIndexFile + "=\"" + getVariable(INPUT_INDEX_FILE).$() + "\"\n"));

		// In the naming step that follows, a single file at input i takes its stored library name
		// or, if that is empty, inputFile1BaseName. A pair with no stored name takes hlp_lncName
		// of both base names or, if that prints nothing, base1_base2, so s_R1 and s_R2 give
		// s_R1_s_R2. The name then sets the i-th BAM, SAM and library-name variables.
		command.append("outputFolder=\"" + getVariable("JOB_OUTPUT_FOLDER").$() + "\"\n");

		// 1. Output file names
		command.append(Batcher_noLog((FileListVariable) getVariable(INPUT_FILES),
				IF(" -z  \"" + getVariable(OUTPUT_LIBRARY_NAMES).$("$_i") + "\" ",
						"outputFileName=\"${inputFile1BaseName}\"\n",
						"outputFileName=\"" + getVariable(OUTPUT_LIBRARY_NAMES).$("$_i") + "\"\n"),
				"",
				IF(" -z  \"" + getVariable(OUTPUT_LIBRARY_NAMES).$("$_i") + "\" ",
						"outputFileName=$(hlp_lncName  \"$inputFile1BaseName\" \"$inputFile2BaseName\" )\n"
								+ "[ -z \"${outputFileName}\" ] && outputFileName=\"${inputFile1BaseName}_${inputFile2BaseName}\"\n"),
				getVariable(OUTPUT_BAM_FILES).getBashVarName("$_i") + "=\"${outputFolder}/${outputFileName}.bam\"\n" +
						getVariable(OUTPUT_SAM_FILES).getBashVarName("$_i") + "=\"${outputFolder}/${outputFileName}.sam\"\n" +
						getVariable(OUTPUT_LIBRARY_NAMES).getBashVarName("$_i") + "=\"${outputFileName}\"\n",
				true));

		// 2. Mapping
		// 2.1 Short reads, aln/samse/sampe
		String alnCmd = BatcherParallelSingleton((FileListVariable) getVariable(INPUT_FILES),
				"outputFileName=\"" + getVariable(OUTPUT_LIBRARY_NAMES).$("$_i") + "\"\n",
				Constants.PIPELINE_BWA_EXE + " aln " + getOptionParamatersStrAs$("aln") + "${" + outputIndexFile
						+ "} ${_inputFile1} > ${outputFolder}/${inputFile1BaseName}.bwa \n " +
						Constants.PIPELINE_BWA_EXE + " samse " + getOptionParamatersStrAs$("samse") + "${"
						+ outputIndexFile
						+ "} ${outputFolder}/${inputFile1BaseName}.bwa  ${_inputFile1} > ${outputFolder}/${outputFileName}.sam ",
				Constants.PIPELINE_BWA_EXE + " aln " + getOptionParamatersStrAs$("aln") + "${" + outputIndexFile
						+ "} ${_inputFile1} > ${outputFolder}/${inputFile1BaseName}.bwa \n " +
						Constants.PIPELINE_BWA_EXE + " aln " + getOptionParamatersStrAs$("aln") + " ${"
						+ outputIndexFile
						+ "} ${_inputFile2} > ${outputFolder}/${inputFile2BaseName}.bwa \n " +
						Constants.PIPELINE_BWA_EXE + " sampe " + getOptionParamatersStrAs$("sampe") + " ${"
						+ outputIndexFile
						+ "} ${outputFolder}/${inputFile1BaseName}.bwa ${outputFolder}/${inputFile2BaseName}.bwa  ${_inputFile1} ${_inputFile2} > ${outputFolder}/${outputFileName}.sam ");

		// 2.2 Short reads, BWA-MEM
		String memCmd = BatcherParallelSingleton((FileListVariable) getVariable(INPUT_FILES),
				"outputFileName=\"" + getVariable(OUTPUT_LIBRARY_NAMES).$("$_i") + "\"\n",
				Constants.PIPELINE_BWA_EXE + " mem  " + getOptionParamatersStrAs$("mem") + "  ${" + outputIndexFile
						+ "} ${_inputFile1} > ${outputFolder}/${outputFileName}.sam ",
				Constants.PIPELINE_BWA_EXE + " mem  " + getOptionParamatersStrAs$("mem")
						+ " ${" + outputIndexFile
						+ "}   ${_inputFile1} ${_inputFile2} > ${outputFolder}/${outputFileName}.sam ");

		// 2.3 Long reads, BWA-SW
		String swCmd = BatcherParallelSingleton((FileListVariable) getVariable(INPUT_FILES),
				"outputFileName=\"" + getVariable(OUTPUT_LIBRARY_NAMES).$("$_i") + "\"\n",
				Constants.PIPELINE_BWA_EXE + " bwasw " + getOptionParamatersStrAs$("bwasw") + " ${" + outputIndexFile
						+ "} ${_inputFile1} > ${outputFolder}/${outputFileName}.sam ", "");

		// Each mapping batch restores outputFileName from the i-th library name. The aln branch
		// first writes one .bwa file per read file, named after the input base name, and samse or
		// sampe then turns these into the SAM; mem and bwasw write the SAM directly. The bwasw
		// batch has an empty paired command.
		String ifShortReadBody = IF("[ \"" + getVariable(INPUT_ALN_ALG).$() + "\" =  \"mem\" ]", memCmd, alnCmd);

		// With Short Read, the mem test decides between memCmd and alnCmd; with Long Read only
		// swCmd runs, whatever algorithm is selected.
		command.append(IF("[ \"" + getVariable(INPUT_READS_SIZE).$() + "\" = \"" + Short_Read + "\" ]",
				ifShortReadBody,
				swCmd));

		// 3. Convert to BAM
		command.append(BatcherParallelSingleton((FilesVariable) getVariable(OUTPUT_SAM_FILES),
				"outputFileName=\"" + getVariable(OUTPUT_LIBRARY_NAMES).$("$_i") + "\"\n",
				trackLog(
						"Converting Sam file ${outputFileName}.sam to Bam") +
						echo("Converting Sam file ${outputFileName}.sam to Bam format.") +
						"[ -s \"${outputFolder}/${outputFileName}.sam\" ] && samtools view -S -b  \"${outputFolder}/${outputFileName}.sam\"  > \"${outputFolder}/${outputFileName}.bam\"\n" +
						// Remove if not required
						IF(False(getVariable(OPTION_KEEP_TO_SAM)),
								trackLog(
										"Cleaning: Deleting sam file ${outputFileName}.sam")
										+ "[ -f \"${outputFolder}/${outputFileName}.sam\" ] && rm \"${outputFolder}/${outputFileName}.sam\" "),
				"Convert Sam to Bam"));

		// 4. Bam statistics
		command.append(Batcher_noLog((FilesVariable) getVariable(OUTPUT_BAM_FILES),
				"outputFileName=\"" + getVariable(OUTPUT_LIBRARY_NAMES).$("$_i") + "\"\n" +
						trackLog(
								"Status Check ${outputFileName}.bam") +
						"[ -s \"${outputFolder}/${outputFileName}.bam\" ] && bamtools stats -in  \"${outputFolder}/${outputFileName}.bam\"  > \"${outputFolder}/${outputFileName}.stats\"\n",
				true));

		// 5. Sort and index
		FilesVariable outBamFiles = (FilesVariable) getVariable(OUTPUT_BAM_FILES);
		// Before this, each SAM was converted only when non-empty ([ -s ]) and removed unless
		// kept, and bamtools stats ran only on non-empty BAMs. Here each existing BAM is sorted
		// into name.bam.sorted.bam, the original is removed, and the sorted file is moved back to
		// the original name so the published path stays valid; samtools index then writes its
		// index.
		command.append(BatcherParallelSingleton(outBamFiles, "",
				If(fileExist(outBamFiles.$("${_i}")))
						.Then(st("samtools sort -o " + outBamFiles.$("${_i}") + ".sorted.bam " + outBamFiles.$("${_i}")) +
								st("rm " + outBamFiles.$("${_i}")) +
								st("mv " + outBamFiles.$("${_i}") + ".sorted.bam " + outBamFiles.$("${_i}")) +
								st("samtools index " + outBamFiles.$("${_i}")))
						.toString(),
				"samtools index"));

	}

	/**
	 * Left empty: the whole script, including SAM cleanup, is emitted by generateCommand.
	 */
	@Override
	protected void generateCommandWrapUp(StringBuilder builder) {
	}
}
