/*
 * Defines the STAR RNA-seq alignment job. It declares the job's inputs, outputs and options as
 * variable descriptors on jobDesc, links them with enable/disable rules, and turns the chosen
 * settings into a bash script. The script first settles which genome index directory to use,
 * building one from a FASTA file when asked. It then works out the STAR output-type flag and the
 * result file suffix, names each library and records its BAM path, and finally runs STAR per input
 * in parallel, moving each result into the output folder. Later script sections read shell
 * variables set by earlier ones, so the order of appends in generateCommand matters.
 */
package com.calvetro.shared.jobs.mapping;

import com.calvetro.shared.jobs.PreprocessingFilters;
import com.calvetro.utils.Constants;
import com.calvetro.workflow.CmdListMergeStrategy;
import com.calvetro.workflow.IListVariableDescriptor;
import com.calvetro.workflow.ISWFJob;
import com.calvetro.workflow.VariablesRule;
import com.calvetro.workflow.descriptors.JobLink;
import com.calvetro.workflow.descriptors.Publication;
import com.calvetro.workflow.descriptors.SelectionListVariableDescriptor;
import com.calvetro.workflow.descriptors.VariableDescriptor;
import com.calvetro.workflow.descriptors.VariableDescriptor.VariableRole;
import com.calvetro.workflow.descriptors.VariableDescriptor.VariableType;
import com.calvetro.workflow.executer.BashConditions;
import com.calvetro.workflow.executer.BashHelper;
import com.calvetro.workflow.variables.FileListVariable;
import com.calvetro.workflow.variables.JobVariable;

/**
 * Every descriptor is registered in jobDesc under one of the ids below, and createRules and
 * generateCommand fetch the matching runtime variables back through getVariable with those same
 * ids.
 */
public class MappingSTARJob extends ISWFJob {

	///////////////////////// JOB EXECTUBLE PARAMETERS /////////////////
	public static final String JOB_ID = "STAR";
	public static final String JOB_NAME = "STAR";

	//// INPUTS
	public static final String INPUT_FASTQ_FILE 	= "INPUT_FILES";

	//// OUTPUTS
	public static final String OUTPUT_BAM_FILES 	= "OUTPUT_FILES";
	/**
	 * Ids for the index section: the build-or-reuse checkbox, the FASTA used to build a new index,
	 * and the optional directory that receives a newly built index.
	 */
	public static final String INPUT_INDEX_CHOICE 	= "INPUT_INDEX_CHOICE";
	public static final String INPUT_INDEX_FASTA_FILE = "INDEX_FASTA_FILE";
	public static final String INPUT_INDEX_PREFIX 	= "INPUT_INDEX_PREFIX";
	
	/**
	 * Existing index folder, passed to STAR when the build checkbox is false.
	 */
	public static final String INPUT_INDEX_FILE  	= "INPUT_INDEX_FILE";
	/**
	 * Internal per-input library names; the naming batch in generateCommand fills entry i and the
	 * parallel STAR batch reads it back to name folders and files.
	 */
	public static final String OUTPUT_LIBRARY_NAMES = "OUTPUT_LIBRARY_NAMES";

	//// OPTIONS
	public static final String OPTION_RM_FILTER 	= "OPTION_RM";
	/**
	 * BAM_OUT gates the two sort checkboxes through createRules, and generateCommand uses it to
	 * decide whether any BAM flag is built at all.
	 */
	public static final String OPTION_BAM_OUT 		= "BAM_OUT";
	public static final String OPTION_BAM_Unsorted 	= "Unsorted";
	public static final String OPTION_BAM_Sorted 	= "SortedByCoordinate";
	

	////////////////////////////////////////////////////
	
	public MappingSTARJob() {
		// Registers the job id and name with the base class before jobDesc is filled with the
		// description, the citation and the manual link.
		super(JOB_ID, JOB_NAME);
		///////////////////////// JOB DESCRIPTION /////////////////
		jobDesc.setDesc("STAR: ultrafast universal RNA-seq aligner");
		jobDesc.addPublication(new Publication().setAuthors("Dobin, Alexander, et al.")
				.setTitle("STAR: ultrafast universal RNA-seq aligner")
				.setJournal("Bioinformatics")
				.setVolume(29).setIssue(1)
				.setYear(2013)
				.setPages("15-21")
				.setDOI("10.1093/bioinformatics/bts635")
				.setPubmed("23104886"));
		jobDesc.addLink(new JobLink().setTitle("STAR").setUrl("https://github.com/alexdobin/STAR/blob/master/doc/STARmanual.pdf").setType(JobLink.LinkType.Manual));
		
	}

	protected void createInputs() {
		// The index descriptors are created before the reads input, so they are registered in
		// jobDesc ahead of it.
		createIndexSection();
		
		// A FileList rather than Files, because generateCommand casts this variable to
		// FileListVariable and batches over it with one or two mate files per item.
		VariableDescriptor varReadInputFile = VariableDescriptor.createDescriptorFor(INPUT_FASTQ_FILE, VariableType.FileList, VariableRole.Input);
		varReadInputFile.isRequired = true;
		varReadInputFile.setVariableName("Input File");
		varReadInputFile.addAcceptedFileFormat("FASTQ", true, true);
		varReadInputFile.setHelpMsg("Input Fastq files to map.");
		varReadInputFile.setIsTracked(true);
		// The flag recorded here is descriptive only; generateCommand writes --readFilesIn itself,
		// followed by ${_inputFile1} for single reads or both mate files for pairs.
		varReadInputFile.setCommandParamater("--readFilesIn");
		varReadInputFile.setSubProgName("_NO_CMD_");
		jobDesc.addVariable(varReadInputFile);

	}

	protected void createOutputs() {
		
		// Internal and hidden from the GUI; it only carries each library's name from the naming
		// batch to the STAR batch and out to later jobs.
		VariableDescriptor outputVarLibraryName 	= VariableDescriptor.createDescriptorFor(OUTPUT_LIBRARY_NAMES, VariableType.Strings, VariableRole.Internal);
		outputVarLibraryName.setVariableName("Library Names");
		outputVarLibraryName.setHelpMsg("Library Names");
		outputVarLibraryName.setGUIVisible(false);
		jobDesc.addVariable(outputVarLibraryName);
		
		// OUputs
		// Accepted Hits
		VariableDescriptor outputVarAcceptedHits = VariableDescriptor.createDescriptorFor(OUTPUT_BAM_FILES, VariableType.Files, VariableRole.Output);
		outputVarAcceptedHits.isRequired = true;
		outputVarAcceptedHits.setVariableName("accepted_hits.bam");
		// TODO add details about thow this file is desinged accourding to onlice help of STAR
		outputVarAcceptedHits.setHelpMsg("A list of read alignments in BAM format.");
		jobDesc.addVariable(outputVarAcceptedHits);

		// Looks up the OPTION_RM_FILTER descriptor that createOptions registers, so that option is
		// expected to be in jobDesc already when this runs.
		PreprocessingFilters.addPrepresoccesingRMFilter(jobDesc, outputVarAcceptedHits, jobDesc.getVariableDescById(OPTION_RM_FILTER));

	}

	protected void createOptions() {		
		String OUTPUT_FILE_OPTION = "Output Files";
		VariableDescriptor varOptions = null;
		// Double threshold, defaulting to 80, handed to the preprocessing filter in createOutputs;
		// STAR's own command is built without reference to it.
		varOptions = VariableDescriptor.createDescriptorFor(OPTION_RM_FILTER, VariableType.Double, VariableRole.Option);
		varOptions.setVariableName("Overall alignment rate");
		varOptions.setHelpMsg("Min overall alignment rate to consider the mapping succesfull. Has no effect of the bahavoiur of The mapper. Only used for pipeline managment and tracking. Default 80");		
		varOptions.setDefaultValue("80");
		varOptions.setVariableGroup(OUTPUT_FILE_OPTION);
		jobDesc.addVariable(varOptions);
		
		varOptions = VariableDescriptor.createDescriptorFor("auto", VariableType.Checked, VariableRole.Option);
		varOptions.setVariableName("Output Unmapped Reads" );
		varOptions.setHelpMsg("Output of unmapped and partially mapped (i.e. mapped only one mate of a paired end read) reads in separate file(s).");
		varOptions.setVariableGroup(OUTPUT_FILE_OPTION);
		jobDesc.addVariable(varOptions);
		
		// Defaults to true, so unless the user clears it the script asks STAR for BAM output and
		// uses a .bam suffix.
		varOptions = VariableDescriptor.createDescriptorFor(OPTION_BAM_OUT, VariableType.Checked, VariableRole.Option);
		varOptions.setVariableName("Output Alignment files in Bam Format" );
		varOptions.setHelpMsg("Output Alignment files in Bam Format");
		varOptions.setDefaultValue("true");
		varOptions.setVariableGroup(OUTPUT_FILE_OPTION);
		varOptions.setSubProgName("_NO_CMD_"); // this parmaetr will not show in the command interface, only used for job desgine
		// The recorded parameter is informational; the real flag is assembled at run time in
		// generateCommand from this checkbox plus the two sort checkboxes.
		varOptions.setCommandParamater("--outSAMtype BAM");
		jobDesc.addVariable(varOptions);
		

		// Defaults to true; together with BAM_OUT this gives the flag "--outSAMtype BAM
		// SortedByCoordinate" and the suffix Aligned.sortedByCoord.out.bam.
		varOptions = VariableDescriptor.createDescriptorFor(OPTION_BAM_Sorted, VariableType.Checked, VariableRole.Option);
		varOptions.setVariableName("Output Sorted By Coordinate Alignment Bam Files" );
		varOptions.setHelpMsg("Output Alignment files in Bam Format");
		varOptions.setVariableGroup(OUTPUT_FILE_OPTION);
		varOptions.setSubProgName("_NO_CMD_"); // this parmaetr will not show in the command interface, only used for job desgine
		varOptions.setDefaultValue("true");
		varOptions.setCommandParamater("--outSAMtype BAM SortedByCoordinate");
		jobDesc.addVariable(varOptions);		

		// Has no default, and checking it does not change the file suffix; if both sort boxes are
		// checked, generateCommand appends both keywords and keeps the sorted suffix.
		varOptions = VariableDescriptor.createDescriptorFor(OPTION_BAM_Unsorted, VariableType.Checked, VariableRole.Option);
		varOptions.setVariableName("Output unsorted Alignment files Bam Files " );
		varOptions.setHelpMsg("Output Alignment files in Bam Format");
		varOptions.setVariableGroup(OUTPUT_FILE_OPTION);
		varOptions.setSubProgName("_NO_CMD_"); // this parmaetr will not show in the command interface, only used for job desgine
		varOptions.setCommandParamater("--outSAMtype BAM Unsorted");

		jobDesc.addVariable(varOptions);	
		
		// Annotations 
		String ANNOTATIONS_OPTION = "Splice Junctions";
		varOptions = VariableDescriptor.createDescriptorFor("auto", VariableType.File, VariableRole.Option);
		varOptions.setVariableName("Annotations GTF file" );
		varOptions.setHelpMsg("GTF file with annotations to use in the mapping step");
		varOptions.setVariableGroup(ANNOTATIONS_OPTION );

		varOptions.setCommandParamater("--sjdbGTFfile");		
		jobDesc.addVariable(varOptions);
		
		// Files type, so the cast to IListVariableDescriptor below holds; it sets a single-space
		// separator and the Once merge strategy for how several coordinate files go into the
		// command.
		varOptions = VariableDescriptor.createDescriptorFor("auto", VariableType.Files, VariableRole.Option);
		varOptions.setVariableName("Genomic coordinates file" );
		varOptions.setHelpMsg("Files with genomic coordinates (chr <tab> start <tab> end <tab> strand) for the splice junction introns.");
		varOptions.setVariableGroup(ANNOTATIONS_OPTION );
		varOptions.setCommandParamater("--sjdbFileChrStartEnd");
		((IListVariableDescriptor) varOptions).setCmdListMergerSep(" ");		
		((IListVariableDescriptor) varOptions).setCmdListMergeStrategy(CmdListMergeStrategy.Once);
		jobDesc.addVariable(varOptions);
		
		varOptions = VariableDescriptor.createDescriptorFor("auto", VariableType.String, VariableRole.Option);
		varOptions.setVariableName("Chromosome names prefix" );
		varOptions.setHelpMsg("prefix for chromosome names in a GTF file (e.g. ’chr’ for using ENSMEBL annotations with UCSC genomes)" );
		varOptions.setVariableGroup(ANNOTATIONS_OPTION );
		varOptions.setCommandParamater("--sjdbGTFchrPrefix");		
		jobDesc.addVariable(varOptions);	
		
		varOptions = VariableDescriptor.createDescriptorFor("auto", VariableType.String, VariableRole.Option);
		varOptions.setVariableName("GTF feature as Exon" );
		varOptions.setHelpMsg("Feature type in GTF file to be used as exons for building transcripts. Default exon" );
		varOptions.setVariableGroup(ANNOTATIONS_OPTION );
		varOptions.setCommandParamater("--sjdbGTFfeatureExon");		
		jobDesc.addVariable(varOptions);	
		
		varOptions = VariableDescriptor.createDescriptorFor("auto", VariableType.String, VariableRole.Option);
		varOptions.setVariableName("Exon Parent Transcript GTF tag" );
		varOptions.setHelpMsg("Tag name to be used as exons’ transcript-parents. Default transcript_id" );
		varOptions.setVariableGroup(ANNOTATIONS_OPTION );
		varOptions.setCommandParamater("--sjdbGTFtagExonParentTranscript");		
		jobDesc.addVariable(varOptions);	

		varOptions = VariableDescriptor.createDescriptorFor("auto", VariableType.String, VariableRole.Option);
		varOptions.setVariableName("Exon Parent Gene GTF tag" );
		varOptions.setHelpMsg("Tag name to be used as exons’ gene-parents. Default gene_id" );
		varOptions.setVariableGroup(ANNOTATIONS_OPTION );
		varOptions.setCommandParamater("--sjdbGTFtagExonParentGene");		
		jobDesc.addVariable(varOptions);		
		
		varOptions = VariableDescriptor.createDescriptorFor("auto", VariableType.Int, VariableRole.Option);
		varOptions.setVariableName("Overhang" );
		varOptions.setHelpMsg("Length of the donor/acceptor sequence on each side of the junctions, ideally = (mate length - 1). Default 100" );
		varOptions.setVariableGroup(ANNOTATIONS_OPTION );
		varOptions.setCommandParamater("--sjdbOverhang");		
		jobDesc.addVariable(varOptions);	
		
		varOptions = VariableDescriptor.createDescriptorFor("auto", VariableType.Int, VariableRole.Option);
		varOptions.setVariableName("Extra alignment score" );
		varOptions.setHelpMsg("Extra alignment score for alignmets that cross database junctions. Default 2" );
		varOptions.setVariableGroup(ANNOTATIONS_OPTION );
		varOptions.setCommandParamater("--sjdbScore");		
		jobDesc.addVariable(varOptions);	
		
		varOptions = VariableDescriptor.createDescriptorFor("auto", VariableType.Checked, VariableRole.Option);
		varOptions.isRequired = true;		
		varOptions.setVariableName("Save all files when splice junctions are inserted on the fly at the mapping step" );
		varOptions.setHelpMsg("Indicate which files to save when sjdb junctions are inserted on the fly at the mapping step by  default only small junction / transcript files are saved. Selecting this option will save all files including big Genome, SA and SAindex - this will create a complete genome directory" );
		varOptions.setVariableGroup(ANNOTATIONS_OPTION );
		// The parameter string carries its value, All, so checking the box emits the whole
		// "--sjdbInsertSave All" pair.
		varOptions.setCommandParamater("--sjdbInsertSave All");		
		jobDesc.addVariable(varOptions);	
		
		// Read parameters are registered after all splice-junction options, so they follow them in
		// jobDesc.
		createReadsOptions();
		
	}
	/**
	 * Adds STAR read-handling options under the "Read Parameters" group; each is an optional
	 * command parameter with no default set here.
	 */
	private void createReadsOptions() {
		String READ_PARAMETERS = "Read Parameters";
		VariableDescriptor varOptions = null;
		
		varOptions = VariableDescriptor.createDescriptorFor("auto", VariableType.Int, VariableRole.Option);
		varOptions.setVariableName("Read Map Number" );
		varOptions.setHelpMsg("Number of reads to map from the beginning of the file, default -1 means map all reads. Default -1" );
		varOptions.setVariableGroup(READ_PARAMETERS );
		varOptions.setCommandParamater("--readMapNumber");		
		jobDesc.addVariable(varOptions);	
		
		SelectionListVariableDescriptor varOptionsSelectionList = null;
		// A selection list limited to the two values NotEqual and Equal, whose value goes after
		// --readMatesLengthsIn.
		varOptionsSelectionList = VariableDescriptor.SelectionList("auto", VariableRole.Option);
		varOptionsSelectionList.setVariableName("Read Mates Lengths In" );
		varOptionsSelectionList.setHelpMsg("are lengths of names,sequences,qualities for both mates are the same / not the same. NotEqual is safe in all situations. Default NotEqual");		
		varOptionsSelectionList.addOptionValue("NotEqual", "NotEqual", "NotEqual/ not the same. NotEqual is safe in all situations");
		varOptionsSelectionList.addOptionValue("Equal", "Equal", "Equal/ are the same");
	
		varOptionsSelectionList.setVariableGroup(READ_PARAMETERS );
		varOptionsSelectionList.setCommandParamater("--readMatesLengthsIn");		
		jobDesc.addVariable(varOptionsSelectionList);	
		
		
		varOptions = VariableDescriptor.createDescriptorFor("auto", VariableType.String, VariableRole.Option);
		varOptions.setVariableName("Read Name Separator" );
		varOptions.setHelpMsg("Character(s) separating the part of the read names that will be trimmed in output (read name after space is always trimmed). Default /" );
		varOptions.setVariableGroup(READ_PARAMETERS );
		varOptions.setCommandParamater("--readNameSeparator");		
		jobDesc.addVariable(varOptions);	

		//--clip3pNbases
		varOptions = VariableDescriptor.createDescriptorFor("auto", VariableType.String, VariableRole.Option);
		// Typed as String rather than Int so that either one value or one value per mate can be
		// entered, as the help text describes.
		varOptions.setVariableName("Clip 3p N bases" );
		varOptions.setHelpMsg("Number(s) of bases to clip from 3p of each mate. If one value is given, it will be assumed the same for both mates. Default 0" );
		varOptions.setVariableGroup(READ_PARAMETERS );
		varOptions.setCommandParamater("--clip3pNbases");		
		jobDesc.addVariable(varOptions);	
		//--clip5pNbases
		varOptions = VariableDescriptor.createDescriptorFor("auto", VariableType.String, VariableRole.Option);
		varOptions.setVariableName("Clip 5p N bases" );
		varOptions.setHelpMsg("number(s) of bases to clip from 5p of each mate. If one value is given, it will be assumed the same for both mates. Default 0" );
		varOptions.setVariableGroup(READ_PARAMETERS );
		varOptions.setCommandParamater("--clip5pNbases");		
		jobDesc.addVariable(varOptions);							
		//--clip3pAdapterSeq
		varOptions = VariableDescriptor.createDescriptorFor("auto", VariableType.String, VariableRole.Option);
		varOptions.setVariableName("Clip 3p Adapter Seq" );
		varOptions.setHelpMsg("Adapter sequences to clip from 3p of each mate. If one value is given it will be assumed the same for both mates." );
		varOptions.setVariableGroup(READ_PARAMETERS );
		varOptions.setCommandParamater("--clip3pAdapterSeq");		
		jobDesc.addVariable(varOptions);							
		//--clip3pAdapterMMp
		varOptions = VariableDescriptor.createDescriptorFor("auto", VariableType.String, VariableRole.Option);
		varOptions.setVariableName("Clip 3p Adapter max proportion of mismatches" );
		varOptions.setHelpMsg("Max proportion of mismatches for 3p adpater clipping for each mate. If one value is given, it will be assumed the same for both mates. Default 0.1" );
		varOptions.setVariableGroup(READ_PARAMETERS );
		varOptions.setCommandParamater("--clip3pAdapterMMp");		
		jobDesc.addVariable(varOptions);			
		//--clip3pAfterAdapterNbases
		varOptions = VariableDescriptor.createDescriptorFor("auto", VariableType.String, VariableRole.Option);
		varOptions.setVariableName("Clip 3p N bases After Adapter " );
		varOptions.setHelpMsg("Number of bases to clip from 3p of each mate after the adapter clipping. If one value is given, it will be assumed the same for both mates. Default 0" );
		varOptions.setVariableGroup(READ_PARAMETERS );
		varOptions.setCommandParamater("--clip3pAfterAdapterNbases");		
		jobDesc.addVariable(varOptions);								
		
	}

	/**
	 * With the checkbox false (its default), only the existing index folder is enabled. With it
	 * true, the FASTA file and the index output directory are enabled instead. The two sort
	 * checkboxes are enabled only while BAM_OUT is true.
	 */
	protected void createRules() {
		new VariablesRule(getVariable(INPUT_INDEX_CHOICE),
				getVariable(INPUT_INDEX_FILE),
				VariablesRule.Condition.False,
				VariablesRule.Action.Enable, true);

		new VariablesRule(getVariable(INPUT_INDEX_CHOICE),
				getVariable(INPUT_INDEX_FASTA_FILE),
				VariablesRule.Condition.True,
				VariablesRule.Action.Enable, true);

		new VariablesRule(getVariable(INPUT_INDEX_CHOICE),
				getVariable(INPUT_INDEX_PREFIX),
				VariablesRule.Condition.True,
				VariablesRule.Action.Enable, true);
		
		new VariablesRule(getVariable(MappingSTARJob.OPTION_BAM_OUT),
				getVariable(OPTION_BAM_Sorted),
				VariablesRule.Condition.True,
				VariablesRule.Action.Enable, true);		
		
		new VariablesRule(getVariable(MappingSTARJob.OPTION_BAM_OUT),
				getVariable(MappingSTARJob.OPTION_BAM_Unsorted),
				VariablesRule.Condition.True,
				VariablesRule.Action.Enable, true);		
		
	}

	private void createIndexSection() {

		// Defaults to false, so a new job starts in reuse-an-existing-index mode with
		// INPUT_INDEX_FILE enabled.
		VariableDescriptor varIndexChioce = VariableDescriptor.createDescriptorFor(INPUT_INDEX_CHOICE, VariableType.Checked, VariableRole.Input);
		varIndexChioce.isRequired = true;
		varIndexChioce.setVariableName("Create new index");
		varIndexChioce.setHelpMsg("Use an exisiting index or create new one from a Fasta File");

		varIndexChioce.setDefaultValue("false");
		jobDesc.addVariable(varIndexChioce);

		// Drop Box
		VariableDescriptor varUsedIndexFile = VariableDescriptor.createDescriptorFor(INPUT_INDEX_FILE, VariableType.Folder, VariableRole.Input);
		varUsedIndexFile.isRequired = true;
		varUsedIndexFile.setVariableName("Genome Index Directory");
		varUsedIndexFile.setShortHelpMsg("Drag an Existing STAR referenece genome index folder");
		varUsedIndexFile.setHelpMsg("Directory where genome indices files are stored and genereted by STAR from prevoius runs.");
		// Both this folder and INPUT_INDEX_PREFIX carry --genomeDir; createRules enables only one
		// of them at a time, and generateCommand copies whichever applies into the indexDir shell
		// variable.
		varUsedIndexFile.setCommandParamater("--genomeDir");
		varUsedIndexFile.setSubProgName("_NO_CMD_");
		jobDesc.addVariable(varUsedIndexFile);


		VariableDescriptor varIndexFile = VariableDescriptor.createDescriptorFor(INPUT_INDEX_FASTA_FILE, VariableType.File, VariableRole.Input);
		varIndexFile.isRequired = true;
		varIndexFile.setVariableName("Input Reference Fasta File");
		varIndexFile.setHelpMsg("Reference Fasta file with genome reference sequences to build a new index.");
		varIndexFile.setShortHelpMsg("Drag a Fasta file to build a new index.");
		varIndexFile.setCommandParamater("--genomeFastaFiles");
		varIndexFile.setSubProgName("_NO_CMD_");
		
		jobDesc.addVariable(varIndexFile);

		// prefix
		VariableDescriptor varIndexFilePrefix = VariableDescriptor.createDescriptorFor(INPUT_INDEX_PREFIX, VariableType.Folder, VariableRole.Input);		
		// Not required: if left empty when building, generateCommand falls back to
		// outputFolder/geneomeDir and creates it.
		varIndexFilePrefix.setVariableName("Genome directory");
		varIndexFilePrefix.setHelpMsg("Specifies path to the directory, where the genome indices are stored. "
				+ "The file system needs to have at least 100GB of diskspace available for a typical mammalian genome."
				+ " It is recommended to remove all files from the genome directory before running the genome generation step."
				+ " This directory path will be supplied at the mapping step to identify the reference genome."
				+ " If not provided a directory will be created insided the job output folder.");
		varIndexFilePrefix.setCommandParamater("--genomeDir");
		varIndexFilePrefix.setSubProgName("_NO_CMD_");
		
		jobDesc.addVariable(varIndexFilePrefix);

	}

	/**
	 * Appends five script sections in order: index resolution, output-type flag and suffix,
	 * per-input naming, the parallel STAR runs, and moving the results. Each later section reads
	 * shell variables (indexDir, bamOutOption, outFilePostfix, the library names) that the earlier
	 * ones set.
	 */
	protected void generateCommand(StringBuilder command) {
		String starCmd = Constants.PIPELINE_BASE_PATH + "STAR";
		// Name of the shell variable holding the genome directory; both branches below assign it
		// and every STAR call later passes it to --genomeDir.
		String buildIndexDir = "indexDir";

		JobVariable buildIndex = getVariable(INPUT_INDEX_CHOICE);
		JobVariable buildIndexFastaFile = getVariable(INPUT_INDEX_FASTA_FILE);
		
		// Build branch: indexDir becomes the given prefix, or outputFolder/geneomeDir (created
		// with mkdir -p) when the prefix is empty; then STAR runs in genomeGenerate mode on the
		// FASTA under the tracked label "STAR Index Build". Reuse branch: indexDir is just the
		// existing index folder.
		command.append(BashHelper.If(BashConditions.Equal(buildIndex, "true"))
				.Then(BashHelper.If(BashConditions.emptyStr(getVariable(INPUT_INDEX_PREFIX))).
						Then(	st(BashHelper.assign(buildIndexDir, BashHelper.Path.path($("outputFolder"), "geneomeDir"))) +
								st("mkdir -p " + $(buildIndexDir))
						)//If_Else_Cond
						.Else(	st(BashHelper.assign(buildIndexDir, getVariable(INPUT_INDEX_PREFIX)))
						)
				+BashHelper.command_withTrack(buildIndexFastaFile.$(),						
				 					st(starCmd +"  --runMode genomeGenerate"
								 + "  --genomeDir " + $(buildIndexDir)
								 + " " +buildIndexFastaFile.getCMDParamaterValue())
								 , "STAR Index Build"))
				.Else( st(BashHelper.assign(buildIndexDir, getVariable(INPUT_INDEX_FILE)))
				));		
		
		// The suffix starts as Aligned.out.sam. If BAM_OUT is true, bamOutOption becomes
		// "--outSAMtype BAM" and the suffix Aligned.out.bam. The Sorted box then appends "
		// SortedByCoordinate" and switches the suffix to Aligned.sortedByCoord.out.bam, and the
		// Unsorted box appends " Unsorted" without touching the suffix. If BAM_OUT is false, this
		// section never assigns bamOutOption.
		String bamOutOption = "bamOutOption" ;
		String outFilePostfix = "outFilePostfix";
		command.append(
				st(BashHelper.assign(outFilePostfix, "Aligned.out.sam")) +
				BashHelper.If(BashConditions.True(getVariable(MappingSTARJob.OPTION_BAM_OUT)))
				.Then(
						st(BashHelper.assign(bamOutOption, "--outSAMtype BAM"))
						+st(BashHelper.assign(outFilePostfix, "Aligned.out.bam"))
						+BashHelper.If(BashConditions.True(getVariable(MappingSTARJob.OPTION_BAM_Sorted)))
								.Then(st(BashHelper.assign(bamOutOption, $(bamOutOption) + " SortedByCoordinate"))
										+st(BashHelper.assign(outFilePostfix, "Aligned.sortedByCoord.out.bam"))
									)
								.toString()
						+BashHelper.If(BashConditions.True(getVariable(MappingSTARJob.OPTION_BAM_Unsorted)))
								.Then(st(BashHelper.assign(bamOutOption, $(bamOutOption) + " Unsorted"))									
									)
				.toString()			
				)
				);

		
		// The cast holds because INPUT_FASTQ_FILE is declared as a FileList in createInputs.
		FileListVariable inputFiles = (FileListVariable) getVariable(INPUT_FASTQ_FILE);
		
		// Naming pass for each input i. An empty library name falls back to the first mate's base
		// name, or, in the block using both mates, to hlp_lncName of the two base names, and to
		// "base1_base2" if that helper prints nothing. The pass then stores the name back into
		// OUTPUT_LIBRARY_NAMES[i] and sets OUTPUT_BAM_FILES[i] to outputFolder/name.suffix. It
		// must run before the STAR batch, which reads those names.
		command.append(BashHelper.Batcher_noLog(inputFiles,
				BashHelper.If(BashConditions.emptyStr(getVariable(OUTPUT_LIBRARY_NAMES).$("$_i")))
					.Then(st(BashHelper.assign("outputFileName", "${inputFile1BaseName}")))
					.Else(st(BashHelper.assign("outputFileName", getVariable(OUTPUT_LIBRARY_NAMES).$("$_i")))).toString(),
				"", //before comman,
				BashHelper.If(BashConditions.emptyStr(getVariable(OUTPUT_LIBRARY_NAMES).$("$_i")))
					.Then(st( "outputFileName=$(hlp_lncName" +
							"  \"$inputFile1BaseName\" \"$inputFile2BaseName\" )") +
						st ("[ -z \"${outputFileName}\" ] && outputFileName=\"${inputFile1BaseName}_${inputFile2BaseName}\"")
						).toString(),
				getVariable(OUTPUT_LIBRARY_NAMES).getBashVarName("$_i")+"=\"${outputFileName}\"\n"
					+getVariable(OUTPUT_BAM_FILES).getBashVarName("$_i") + "=\"${outputFolder}/${outputFileName}.${outFilePostfix}\"\n"
				, true));


		// For each input, makes outputFolder/name and runs STAR with prefix
		// outputFolder/name/name., then moves the result up one level. For example, with name S1
		// and the sorted suffix, STAR writes outputFolder/S1/S1.Aligned.sortedByCoord.out.bam,
		// which moves to outputFolder/S1.Aligned.sortedByCoord.out.bam, the path recorded in
		// OUTPUT_BAM_FILES.
		command.append(BashHelper.BatcherParallel(inputFiles,
						st(BashHelper.assign("outputFileName", getVariable(OUTPUT_LIBRARY_NAMES).$("$_i")	)) +
						st("mkdir -p " + BashHelper.Path.path($("outputFolder"), "${outputFileName}")),
						"",//before comman,
						starCmd +
						getOptionParamatersStrAs$()
						+$(bamOutOption) +
						" --outFileNamePrefix \"${outputFolder}/${outputFileName}/${outputFileName}.\" "
						+ " --genomeDir " + $(buildIndexDir)
						+ " --readFilesIn   ${_inputFile1}  \n"
						
						,//single comman
						"",
						starCmd + getOptionParamatersStrAs$()
						+$(bamOutOption) + " --outFileNamePrefix \"${outputFolder}/${outputFileName}/${outputFileName}.\" "
						+ " --genomeDir " + $(buildIndexDir)
						+ " --readFilesIn   ${_inputFile1} ${_inputFile2}  \n"
						
						,//paired comman,
						BashHelper.moveWithWarning(BashHelper.Path.path($("outputFolder"), "${outputFileName}/${outputFileName}.${outFilePostfix}")
								,		BashHelper.Path.path($("outputFolder"),"${outputFileName}.${outFilePostfix}"))
		));
		
	}
}
