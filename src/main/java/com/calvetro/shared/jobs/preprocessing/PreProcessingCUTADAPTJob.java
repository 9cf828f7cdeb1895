/*
 * Wraps the cutadapt adapter trimmer as a workflow job. The constructor registers the input files,
 * three adapter text fields, many cutadapt options, a pass-rate threshold and the output files on
 * a JobDescriptor, then initialises the job from it. generateCommand emits bash that builds one
 * shared cutadapt command prefix, then trims each FASTQ or FASTA file on its own, or each
 * FASTA/QUAL pair together, and tees each run's report into a summary file. getFilterCheckCommand
 * later reads those summary files, compares the written percentage against the threshold and
 * records Pass, Warning or Fail through Tracking. isValid demands text in at least one of the
 * three adapter fields.
 */
package com.calvetro.shared.jobs.preprocessing;

import com.calvetro.shared.jobs.PreprocessingFilters;
import com.calvetro.workflow.Tracking;
import com.calvetro.workflow.WorkflowJob;
import com.calvetro.workflow.descriptors.JobDescriptor;
import com.calvetro.workflow.descriptors.SelectionListVariableDescriptor;
import com.calvetro.workflow.descriptors.VariableDescriptor;
import com.calvetro.workflow.executer.BashHelper;
import com.calvetro.workflow.variables.FileListVariable;
import com.calvetro.workflow.variables.FileVariable;

/**
 * Workflow job that trims adapter sequences from reads with CUTADAPT.
 */
public class PreProcessingCUTADAPTJob extends WorkflowJob {

    /**
     * The job id and display name hold the same text.
     */
    public static final String JOB_ID = "CUTADAPT";
    public static final String JOB_NAME = "CUTADAPT";

    /**
     * These three keys name the descriptors registered in the constructor and are read again by
     * isValid and getAdapters, so the same constant must be used in all three places.
     */
    public static final String INPUT_5_ADAPTERS = "INPUT_5_ADAPTERS";
    public static final String INPUT_3_ADAPTERS = "INPUT_3_ADAPTERS";
    public static final String INPUT_5_3_ADAPTERS = "INPUT_5_3_ADAPTERS";

    /**
     * This key links the threshold descriptor to getFilterCheckCommand, which reads its value at
     * runtime.
     */
    public static final String OPTION_PR_FILTER = "OPTION_PR_FILTER";

    /**
     * Each variable is fully configured before its addVariable call. initJobFromDesc runs only at
     * the very end, after every variable and both preprocessing filters are on the descriptor.
     */
    public PreProcessingCUTADAPTJob() {
        jobName = JOB_NAME;
        jobDesc = new JobDescriptor(JOB_NAME);
        jobDesc.setDesc("Cutadapt finds and removes adapter sequences, primers, poly-A tails"
                + " and other types of unwanted sequence from your high-throughput sequencing reads.");

        jobDesc.setRef(
				"Martin M. 2011. Cutadapt removes adapter sequences from high-throughput sequencing reads. EMBnetjournal Vol 17. <a href=\"http://doi.org/10.14806/ej.17.1.200\">doi: 10.14806/ej.17.1.200</a>. Online docs: <a href=\"https://cutadapt.readthedocs.io/en/stable/guide.html\">https://cutadapt.readthedocs.io/en/stable/guide.html</a>"
						);

        /*
         * Input variable0 input fasta files	(mandatory).
         */
        VariableDescriptor varFastaQ = VariableDescriptor.createDescriptorFor(
                "INPUT_FILES",
                VariableDescriptor.VariableType.FileList,
                VariableDescriptor.VariableRole.Input);
        varFastaQ.isRequired = true;
        varFastaQ.setVariableName("Input Files");
        // The format names given here must match the literals "FASTQ", "FASTA" and "FASTA and
        // QUAL" that the generated bash compares against the runtime input format.
        varFastaQ.addAcceptedFileFormat("FASTQ", false, false, "FASTQ", "");
        varFastaQ.addAcceptedFileFormat("FASTA", false, false, "FASTA", "");
        // With "FASTA and QUAL", the generated script treats the input list as pairs and passes
        // both files of a pair to a single cutadapt call.
        varFastaQ.addAcceptedFileFormat("FASTA and QUAL", true, "FASTA", "QUAL");
        jobDesc.addVariable(varFastaQ);

        /*
         * 5end adapter sequence 
         */
        VariableDescriptor var5Adapters = VariableDescriptor.createDescriptorFor(
                INPUT_5_ADAPTERS,
                VariableDescriptor.VariableType.Strings,
                VariableDescriptor.VariableRole.Input);

        // All three adapter fields start as required. isValid clears required on every one of them
        // and instead checks that at least one has text.
        var5Adapters.isRequired = true;
        var5Adapters.setVariableName("5` Adapters");
        var5Adapters.setVariableGroup("Adapters");
        jobDesc.addVariable(var5Adapters);

        /*
         * 5end and 3end adapter sequence
         */
        VariableDescriptor var53Adapters = VariableDescriptor.createDescriptorFor(
                INPUT_5_3_ADAPTERS,
                VariableDescriptor.VariableType.Strings,
                VariableDescriptor.VariableRole.Input);
        var53Adapters.isRequired = true;
        var53Adapters.setVariableName("5` and 3` Adapters");
        var53Adapters.setVariableGroup("Adapters");
        jobDesc.addVariable(var53Adapters);

        /*
         * 3end adapter sequence
         */
        VariableDescriptor var3Adapters = VariableDescriptor.createDescriptorFor(
                INPUT_3_ADAPTERS,
                VariableDescriptor.VariableType.Strings,
                VariableDescriptor.VariableRole.Input);
        var3Adapters.isRequired = true;
        var3Adapters.setVariableName("3` Adapters");
        var3Adapters.setVariableGroup("Adapters");
        jobDesc.addVariable(var3Adapters);

        // varOption is reassigned after each addVariable, so every option below must be completely
        // set up before its own addVariable call. The option string built by
        // getOptionParamatersStrAs$ is placed after the adapters in the command prefix.
        VariableDescriptor varOption = VariableDescriptor.createDescriptorFor(
                "auto",
                VariableDescriptor.VariableType.Int,
                VariableDescriptor.VariableRole.Option);
        varOption.setVariableName("Max COUNT");
        varOption.setCommandParamater("-n");
        varOption.setHelpMsg("Try to remove adapters at most COUNT times. Useful when an adapter gets appended multiple time.");
        jobDesc.addVariable(varOption);

        //-O
        varOption = VariableDescriptor.createDescriptorFor(
                "auto",
                VariableDescriptor.VariableType.Int,
                VariableDescriptor.VariableRole.Option);
        varOption.setVariableName("Minimum overlap LENGTH");
        varOption.setCommandParamater("-O");
        varOption.setHelpMsg("If the overlap between the read and the adapter is shorter than LENGTH, the read is not modified. This reduces the no. of bases trimmed purely due to short random adapter matches");
        jobDesc.addVariable(varOption);

        varOption = VariableDescriptor.createDescriptorFor(
                "auto",
                VariableDescriptor.VariableType.Int,
                VariableDescriptor.VariableRole.Option);
        varOption.setVariableName("Minimum LENGTH");
        varOption.setCommandParamater("-m");
        // The short flag -m is given together with its long form as an alternative.
        varOption.setCommandParamaterAlt("--minimum-length");
        varOption.setHelpMsg("MINIMUM LENGTH: Discard trimmed reads that are shorter than LENGTH. Reads that are too short even before adapter removal are also discarded. In colorspace, an initial primer is not counted.");
        jobDesc.addVariable(varOption);

        varOption = VariableDescriptor.createDescriptorFor(
                "auto",
                VariableDescriptor.VariableType.Int,
                VariableDescriptor.VariableRole.Option);
        varOption.setVariableName("Maximum LENGTH");
        varOption.setCommandParamater("-M");
        varOption.setHelpMsg("MAXIMUM LENGTH: Discard trimmed reads that are longer than LENGTH. Reads that are too long even before adapter removal are also discarded. In colorspace, an initial primer is not counted.");
        jobDesc.addVariable(varOption);

        //-r
        varOption = VariableDescriptor.createDescriptorFor(
                "auto",
                VariableDescriptor.VariableType.File,
                VariableDescriptor.VariableRole.Option);
        // File-typed options take a path as the value of their flag.
        varOption.setVariableName("File to write reads after the adapter");
        varOption.setCommandParamater("-r");
        varOption.setHelpMsg("FILE: When the adapter matches in the middle of a read, write the rest (after the adapter) into a file.");
        jobDesc.addVariable(varOption);

        //--wildcard-file
        varOption = VariableDescriptor.createDescriptorFor(
                "auto",
                VariableDescriptor.VariableType.File,
                VariableDescriptor.VariableRole.Option);
        varOption.setVariableName("WILDCARD FILE");
        varOption.setCommandParamater("--wildcard-file");
        varOption.setHelpMsg("WILDCARD-FILE: When the adapter has wildcard bases (`N`s) write adapter bases matching wildcard positions to FILE.");
        jobDesc.addVariable(varOption);

        //	--too-short-output
        varOption = VariableDescriptor.createDescriptorFor(
                "auto",
                VariableDescriptor.VariableType.File,
                VariableDescriptor.VariableRole.Option);
        varOption.setVariableName("File to write reads that are too short");
        varOption.setCommandParamater("--too-short-output");
        varOption.setHelpMsg("Write reads that are too short (according to length specified by -m) to FILE.");
        jobDesc.addVariable(varOption);

        //	and reads that do not contain the adapter
        varOption = VariableDescriptor.createDescriptorFor(
                "auto",
                VariableDescriptor.VariableType.File,
                VariableDescriptor.VariableRole.Option);
        varOption.setVariableName("Fiel to write reads that do not contain the adapter");
        varOption.setCommandParamater("--untrimmed-output");
        varOption.setHelpMsg("Write reads that do not contain the adapter to FILE, instead of writing them to the regular output file.");
        jobDesc.addVariable(varOption);

        //–quality-base=OFFSET
        varOption = VariableDescriptor.createDescriptorFor(
                "auto",
                VariableDescriptor.VariableType.SelectionList,
                VariableDescriptor.VariableRole.Option);
        // The cast assumes createDescriptorFor returns a SelectionListVariableDescriptor for the
        // SelectionList type; any other subclass would throw a ClassCastException at this point.
        varOption.setVariableName("Quality Base");
        varOption.setCommandParamater("--quality-base");
        ((SelectionListVariableDescriptor) varOption).addOptionValue("33");
        ((SelectionListVariableDescriptor) varOption).addOptionValue("64");
        varOption.setHelpMsg("Assume that quality values are encoded as ascii(quality + QUALITY_BASE). The default (33) is usually correct, except for reads produced by some versions of the Illumina pipeline, where this should be set to 64");
        jobDesc.addVariable(varOption);

        //-x prefix: Add this prefix to read names
        varOption = VariableDescriptor.createDescriptorFor(
                "auto",
                VariableDescriptor.VariableType.String,
                VariableDescriptor.VariableRole.Option);
        varOption.setVariableName("Prefix to read names");
        varOption.setCommandParamater("-x");
        varOption.setHelpMsg("PREFIX: Add this prefix to read names.");
        jobDesc.addVariable(varOption);

        varOption = VariableDescriptor.createDescriptorFor(
                "auto",
                VariableDescriptor.VariableType.String,
                VariableDescriptor.VariableRole.Option);
        varOption.setVariableName("Suffix to read names");
        varOption.setCommandParamater("-y");
        varOption.setHelpMsg("SUFFIX: Add this suffix to read names.");
        jobDesc.addVariable(varOption);

        //-q quality cutoff
        varOption = VariableDescriptor.createDescriptorFor(
                "auto",
                VariableDescriptor.VariableType.String,
                VariableDescriptor.VariableRole.Option);
        // This option is a String, not an Int, so it can hold either one cutoff such as "20" or
        // two comma-separated cutoffs such as "10,20".
        varOption.setVariableName("Trim low-quality ends");
        varOption.setCommandParamater("-q");
        varOption.setHelpMsg("Trim low-quality bases from 5' and/or 3' ends of each\n"
                + "read before adapter removal. Applied to both reads if\n"
                + "data is paired. If one value is given, only the 3' end\n"
                + "is trimmed. If two comma-separated cutoffs are given,\n"
                + "the 5' end is trimmed with the first cutoff, the 3'\n"
                + "end with the second.");
        jobDesc.addVariable(varOption);

        //--discard
        varOption = VariableDescriptor.createDescriptorFor(
                "auto",
                VariableDescriptor.VariableType.Checked,
                VariableDescriptor.VariableRole.Option);
        // Checked options are on/off switches, so only the flag is used, with no value after it.
        varOption.setVariableName("Discard reads that contain the adapter instead of trimming them");
        varOption.setCommandParamater("--discard");
        varOption.setHelpMsg("Discard reads that contain the adapter instead of trimming "
                + "them. Also use -O in order to avoid throwing away too many randomly "
                + "matching reads!");
        jobDesc.addVariable(varOption);

        //Colorspace options (use when your input files contain reads in color space):
        //-c, --colorspace: Colorspace mode: Also trim the color that is adjacent to the found adapter.
        varOption = VariableDescriptor.createDescriptorFor(
                "auto",
                VariableDescriptor.VariableType.Checked,
                VariableDescriptor.VariableRole.Option);
        varOption.setVariableName("Colorspace mode");
        varOption.setCommandParamater("-c");
        varOption.setHelpMsg("Colorspace mode: Also trim the color that is adjacent to the found adapter.");
        jobDesc.addVariable(varOption);

        //-d, --double-encode: When in color space, double-encode colors (map 0,1,2,3,4 to A,C,G,T,N).
        varOption = VariableDescriptor.createDescriptorFor(
                "auto",
                VariableDescriptor.VariableType.Checked,
                VariableDescriptor.VariableRole.Option);
        varOption.setVariableName("Double-encode colors");
        varOption.setCommandParamater("-d");
        varOption.setHelpMsg("When in color space, double-encode colors (map 0,1,2,3,4 to A,C,G,T,N).");
        jobDesc.addVariable(varOption);

        // t --trim-primer: When in color space, trim primer base and the first color (which is the transition to the first nucleotide).
        varOption = VariableDescriptor.createDescriptorFor(
                "auto",
                VariableDescriptor.VariableType.Checked,
                VariableDescriptor.VariableRole.Option);
        varOption.setVariableName("Trim primer base and the first color");
        varOption.setCommandParamater("-t");
        varOption.setHelpMsg("When in color space, trim primer base and the first color (which is the transition to the first nucleotide).");
        jobDesc.addVariable(varOption);

        //--strip-f3: For color space: Strip the _F3 suffix of read names.
        varOption = VariableDescriptor.createDescriptorFor(
                "auto",
                VariableDescriptor.VariableType.Checked,
                VariableDescriptor.VariableRole.Option);
        varOption.setVariableName("Strip the _F3 suffix of read names");
        varOption.setCommandParamater("--strip-f3");
        varOption.setHelpMsg("For color space: Strip the _F3 suffix of read names.");
        jobDesc.addVariable(varOption);

        //--maq: MAQ- -compatible color space output. This enables -c, -d, -
        //t, --strip-f3, -y `/1` and -z.
        varOption = VariableDescriptor.createDescriptorFor(
                "auto",
                VariableDescriptor.VariableType.Checked,
                VariableDescriptor.VariableRole.Option);
        varOption.setVariableName("MAQ compatible color space output");
        varOption.setCommandParamater("--maq");
        varOption.setHelpMsg("MAQ- -compatible color space output. This enables -c, -d, -"
                + " t, --strip-f3, -y `/1` and -z.");
        jobDesc.addVariable(varOption);

        //--bwa: BWA-compatible color space output. This enables -c, -d, -
        //t, --strip-f3, -y `/1` and -z.
        varOption = VariableDescriptor.createDescriptorFor(
                "auto",
                VariableDescriptor.VariableType.Checked,
                VariableDescriptor.VariableRole.Option);
        varOption.setVariableName("BWA compatible color space output");
        varOption.setCommandParamater("--bwa");
        varOption.setHelpMsg("BWA-compatible color space output. This enables -c, -d, -t, -"
                + "- strip-f3, -y `/1` and -z.");
        jobDesc.addVariable(varOption);

        //-z
        varOption = VariableDescriptor.createDescriptorFor(
                "auto",
                VariableDescriptor.VariableType.Checked,
                VariableDescriptor.VariableRole.Option);
        varOption.setVariableName("Change negative quality values to zero");
        varOption.setCommandParamater("-z");
        varOption.setHelpMsg("Change negative quality values to zero (workaround to avoid segmentation faults in BWA).");
        jobDesc.addVariable(varOption);

        /*
         * PR
         */
        VariableDescriptor varOption_PR_FILTER = VariableDescriptor.createDescriptorFor(
                OPTION_PR_FILTER,
                VariableDescriptor.VariableType.Double,
                VariableDescriptor.VariableRole.Option);
        varOption_PR_FILTER.setVariableName("Good sequences percet after filtering");
        varOption_PR_FILTER.setHelpMsg("Min Good sequences percet of the total sequences input before "
                + "preprocessing  to consider the preprocessing as succesfull. "
                + "Has no effect on the bahavoiur of cutapat. Used only for managment pipeline and tracking. Default 80");
        jobDesc.addVariable(varOption_PR_FILTER);

        /*
         * Output variables.
         */
        VariableDescriptor varOutputFiles = VariableDescriptor.createDescriptorFor(
                "OUTPUT_FILES",
                VariableDescriptor.VariableType.FileList,
                VariableDescriptor.VariableRole.Output);
        // Output is either FASTQ, or FASTA and QUAL, depending on the input; generateCommandWrapUp
        // later fixes the Java-side format to FASTQ.
        varOutputFiles.setVariableName("Output Files");
        varOutputFiles.isRequired = true;
        varOutputFiles.addAcceptedFileFormat("FASTQ", false, false);
        varOutputFiles.addAcceptedFileFormat("FASTA and QUAL", true, "FASTA", "QUAL");
        jobDesc.addVariable(varOutputFiles);
        /*
         * job out dir
         */
        VariableDescriptor varOutputFolder = WorkflowJob.createJobOutputFolderVar();
        jobDesc.addVariable(varOutputFolder);

        // Both filters are attached to the output files, and the PR filter is also tied to the
        // threshold descriptor. These calls therefore come after both variables have been created.
        PreprocessingFilters.addPrepresoccesingFilter(jobDesc, varOutputFiles);
        PreprocessingFilters.addPrepresoccesingPRFilter(jobDesc, varOutputFiles, varOption_PR_FILTER);

        // Must run last, once the descriptor holds every variable and filter.
        initJobFromDesc(jobDesc);
    }

    @Override
    public boolean notifyVarValueChanged(String varKey, String value) {
        // Both recognised keys are accepted without any side effect, and every key, known or not,
        // returns true.
        if (varKey.equals("INPUT_FILES")) {

        } else if (varKey.equals("INPUT_OUTPUT_FOLDER")) {

        }

        return true;
    }

    @Override
    protected void generateCommand(StringBuilder command) {

        String cutadaptCmd = "cutadapt";
        // The option flags chosen by the user come back as one string and are spliced into
        // cmdPart1 after the adapter flags.
        String parsedOptions = getOptionParamatersStrAs$();
        // fileFormat is the bash name of the input format variable. At runtime it is compared with
        // "FASTQ", "FASTA" and "FASTA and QUAL" to choose between the per-file and per-pair
        // branches. Single files write to outputFolder/<baseName>.<own extension> at output index
        // ($_p,$_i); pairs write one outputFolder/<baseName>.fastq at index (0,$_i).
        String fileFormat = ((FileVariable) getVariable("INPUT_FILES")).getFormatAsBashVarName();

        // The prefix ends in a space and is later expanded unquoted as $cmdPart1, so bash splits
        // it into separate arguments. For example, adapters " -a AGATC" and options "-m 20" give
        // cmdPart1="cutadapt  -a AGATC -m 20 ", followed by -o and the input file.
        command.append("cmdPart1=\"" + cutadaptCmd + " " + getAdapters()
                + " " + parsedOptions + " " + "\"\n");//should have a space at the end of ""
        // outputFolder is a bash variable that later lines, and the script from
        // getFilterCheckCommand, rely on without assigning it again.
        command.append("outputFolder=\"" + getVariable("JOB_OUTPUT_FOLDER").$() + "\"\n");

        //create dir for output
        command.append(" [ -d \"${outputFolder}/summary\" ]"
                + " || mkdir \"${outputFolder}/summary\" \n");

        // Each cutadapt run is piped into tee so its report is both shown and saved under
        // outputFolder/summary, which is why that folder is created just above.
        command.append("# to cause fail of pipe - tee \n");
        // Without pipefail, the pipeline's exit status would be tee's, so a failing cutadapt run
        // would look successful. Pipefail is switched back off once both trimming branches have
        // been emitted.
        command.append("set -o pipefail \n");
        //generate output var names
        command.append(BashHelper.Batcher_noLog((FileListVariable) getVariable("INPUT_FILES"),
                BashHelper.IF(" \"" + fileFormat + "\" = \"" + "FASTQ" + "\" "
                        + "] || [ \"" + fileFormat + "\" = \"" + "FASTA" + "\" ",
                        "fileExt=" + BashHelper.getExt("_inputFile") + "\n"
                        + getVariable("OUTPUT_FILES").getBashVarName("$_p,$_i")
                        + "=\"${outputFolder}/${inputFileBaseName}.${fileExt}\" \n",
                        getVariable("OUTPUT_FILES").getBashVarName("0,$_i")
                        + "=\"${outputFolder}/${inputFileBaseName}.fastq\" \n"), true));

        //FASTQ/FASTA files are trimmed one by one, FASTA and QUAL pairs are trimmed together
        command.append(BashHelper.IF(" \"" + fileFormat + "\" = \"" + "FASTQ" + "\" "
                + "] || [ \"" + fileFormat + "\" = \"" + "FASTA" + "\" ",
                BashHelper.BatcherParallel((FileListVariable) getVariable("INPUT_FILES"),
                        ("fileExt=" + BashHelper.getExt("_inputFile") + "\n"
                                + "$cmdPart1 -o \"${outputFolder}/${inputFileBaseName}.${fileExt}\" ${_inputFile} | tee \"${outputFolder}/summary/${inputFileBaseName}_summary.txt\"" + " "
                                + " \n"))));

        // For "FASTA and QUAL" inputs, each pair runs once with both files as arguments. The
        // output and summary are named after the first file's base name, and getFilterCheckCommand
        // looks up exactly that summary name.
        command.append(BashHelper.IF("[ \"" + fileFormat + "\" = \"" + "FASTA and QUAL" + "\" ]",
                BashHelper.BatcherParallelSingleton((FileListVariable) getVariable("INPUT_FILES"),
                        "", "",
                        "$cmdPart1 -o \"${outputFolder}/${inputFile1BaseName}.fastq\" ${_inputFile1} ${_inputFile2} | tee \"${outputFolder}/summary/${inputFile1BaseName}_summary.txt\"")));

        // Restores the default pipe status so that commands appended after this job are not
        // affected.
        command.append("set +o pipefail \n");
    }

    @Override
    protected void generateCommandWrapUp(StringBuilder command) {
        //wrapup command
        ((FileVariable) getVariable("OUTPUT_FILES")).setFileFormat("FASTQ");
        // The output variable's Java-side format is set to FASTQ on the line above, before the
        // bash is generated. The appended bash comes from getFileFormatAsBashVar given
        // INPUT_FILES, so the output format is resolved at runtime against the input variable.
        command.append(((FileVariable) getVariable("OUTPUT_FILES")).getFileFormatAsBashVar(getVariable("INPUT_FILES")));
    }

    /**
     * Check if varaibel values are valid
     *
     * @return true if the job variables are valid
     */
    @Override
    public boolean isValid() {

        //my validation
        boolean iAmValid = true;
        // The raw texts of the three adapter fields are tested only for emptiness here. Splitting
        // them into lines happens later in getAdapters.
        String textAdapters3 = getValue(INPUT_3_ADAPTERS);
        String textAdapters53 = getValue(INPUT_5_3_ADAPTERS);
        String textAdapters5 = getValue(INPUT_5_ADAPTERS);

        // At least one of the three adapter fields must be non-empty. Required is cleared on all
        // three in both branches, so a single filled field is enough; when all three are empty, a
        // warning is set on each and the job is not valid.
        if (textAdapters3.isEmpty() && textAdapters53.isEmpty() && textAdapters5.isEmpty()) {
            iAmValid = false;
            getVariable(INPUT_3_ADAPTERS).setRequired(false);
            getVariable(INPUT_5_3_ADAPTERS).setRequired(false);
            getVariable(INPUT_5_ADAPTERS).setRequired(false);
            getVariable(INPUT_3_ADAPTERS).setWarning("PLease enter at least one adapter");
            getVariable(INPUT_5_3_ADAPTERS).setWarning("PLease enter at least one adapter");
            getVariable(INPUT_5_ADAPTERS).setWarning("PLease enter at least one adapter");
        } else {
            getVariable(INPUT_3_ADAPTERS).setRequired(false);
            getVariable(INPUT_5_3_ADAPTERS).setRequired(false);
            getVariable(INPUT_5_ADAPTERS).setRequired(false);
        }

        // end my validation
        if (super.isValid() && iAmValid) {
            return true;
        }

        // Reached when either the base validation or the adapter check fails. super.isValid() is
        // evaluated first in the condition above, so it always runs, even when no adapter was
        // entered.
        return false;
    }

    /**
     * This acts as a wrapup which let the preprocessing ob to check its final
     * results to raise filter failures as anjob feature and not varibale features
     *
     * @return the bash command that checks the filter
     */
    @Override
    protected String getFilterCheckCommand() {

        // A failed check is logged at Fail level when the job has a parent. With no parent it is
        // logged only as a Warning, and the status variable is set to that same level.
        String checkLevel = Tracking.TrackCheckLevels.Fail.toString();

        if (getParent() == null) {
            checkLevel = Tracking.TrackCheckLevels.Warning.toString();
        }
        String filterName = "PR";
        String statusVar = "_g_filter_status";
        String cmdCheck = "";

        // The threshold comes from the PR option. When it is empty, the next line sets it to 80,
        // so an unset value means an 80 percent threshold.
        cmdCheck += "dARate=\"" + getVariable(OPTION_PR_FILTER).$() + "\"\n";
        cmdCheck += "[ -n \"${dARate}\" ] || "
                + " dARate=\"80\" \n";

        // For "FASTA and QUAL" inputs, the second member of each pair ($_p = 1) is skipped, so
        // each pair is checked once against its first file's summary. The report line is reduced
        // to its percentage. Take "Total written (filtered): 9,876 bp (95.6%)": removing spaces,
        // cutting from the last % and cutting through "bp(" leaves 95.6. bc then evaluates
        // 95.6>=80 to 1, so it passes. A missing line gives 0, and 0 fails any positive threshold.
        // The tracking message doubles each % sign, unlike the echo lines.
        cmdCheck += BashHelper.Batcher_noLog((FileListVariable) getVariable("INPUT_FILES"),
                "", "[ \"" + ((FileVariable) getVariable("INPUT_FILES")).getFormatAsBashVarName() + "\" "
                + "= \"" + "FASTA and QUAL" + "\" ] && "
                + "[ " + "$_p" + " = \"1\" ] && continue \n"
                + "wRes=$(grep " + " \"Total written\" \"${outputFolder}/summary/${inputFileBaseName}_summary.txt\")\n"
                + "wRes=${wRes// /}\n"
                + "wRes=${wRes%\\%*}\n"
                + "wRes=${wRes#*bp(}\n"
                + "[ -n \"${wRes}\" ] || wRes=\"0\"\n"
                + "com=$(echo $wRes\">=\"$dARate | bc -l)\n"
                + BashHelper.IF("[ $com -eq 0 ]", "echo \"Total good reads=$wRes% should be more that"
                        + " the defined threshold $dARate% : Did no Pass the filter.\"\n"
                        + Tracking.trackLogCheck("${_inputFile}", filterName, Tracking.TrackCheckType.Filter, checkLevel, "Total good reads=$wRes%% should be more that defined threshold $dARate%%")
                        + BashHelper.assign(statusVar, checkLevel),
                        "echo \"Total good reads=$wRes% are more that the defined threshold $dARate% : OK.\"\n"
                        + Tracking.trackLogCheck("${_inputFile}", filterName, Tracking.TrackCheckType.Filter, Tracking.TrackCheckLevels.Pass, "Total good reads=$wRes%% are more that $dARate%% : Pass")),
                "");

        // The returned text is bash only; it depends on outputFolder and the summary files
        // produced by the script from generateCommand.
        return cmdCheck;
    }

    /**
     * Builds the adapter part of the cutadapt prefix. Each field is read as one adapter per line.
     */
    private String getAdapters() {
        StringBuilder builder = new StringBuilder();
        // The letters A, B and G match the cutadapt flags -a (3' adapter), -b (5' or 3') and -g
        // (5') that each field is turned into.
        String textAdaptersA = getValue(INPUT_3_ADAPTERS);
        String textAdaptersB = getValue(INPUT_5_3_ADAPTERS);
        String textAdaptersG = getValue(INPUT_5_ADAPTERS);

        if (!textAdaptersA.isEmpty()) {
            // Every line with visible text becomes one flag with its value trimmed, and blank
            // lines are dropped. For example, "AGATC\n\n TTT " gives " -a AGATC -a TTT". trim also
            // removes a trailing \r from lines ending in \r\n.
            for (String s : textAdaptersA.split("\n")) {
                if (!s.trim().isEmpty()) {
                    builder.append(" -a " + escapeForDoubleQuotes(s.trim()));
                }
            }
        }

        if (!textAdaptersB.isEmpty()) {
            for (String s : textAdaptersB.split("\n")) {
                if (!s.trim().isEmpty()) {
                    builder.append(" -b " + escapeForDoubleQuotes(s.trim()));
                }
            }
        }

        if (!textAdaptersG.isEmpty()) {
            for (String s : textAdaptersG.split("\n")) {
                if (!s.trim().isEmpty()) {
                    builder.append(" -g " + escapeForDoubleQuotes(s.trim()));
                }
            }
        }

        // The result lists all -a flags first, then -b, then -g, each preceded by a space; it is
        // empty when all three fields are empty.
        return builder.toString();
    }

    /**
     * Backslash-escapes the four characters that keep a special meaning inside bash double quotes.
     * For example, a"b$c becomes a\"b\$c. Because cmdPart1 is assigned inside double quotes, these
     * characters reach the variable literally instead of being expanded.
     */
    private static String escapeForDoubleQuotes(String value) {
        StringBuilder escaped = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            if (c == '\\' || c == '"' || c == '$' || c == '`') {
                escaped.append('\\');
            }
            escaped.append(c);
        }
        return escaped.toString();
    }

}
