/*
 * Declares a workflow job that runs platanus_internal_trim over pairs of FASTQ files and records
 * the trimmed files as job outputs. The constructor registers a required FASTQ list, an adaptor
 * type selection, adaptor and quality options, a keep-short-pairs flag, the output folder and
 * OUTPUT_FILES, then initialises the job. generateCommand emits a bash loop over input indices in
 * which row 0 and row 1 of INPUT_FILES form one pair. Each pass records the output paths as output
 * folder plus input basename, runs the trimmer, and moves each .int_trimmed result into the output
 * folder under that basename. getJobCommand_notNeeded builds a self-contained script, taking mate
 * 2 from a second input variable.
 */
package com.calvetro.shared.jobs.preprocessing;

import com.calvetro.workflow.WorkflowJob;
import com.calvetro.workflow.descriptors.JobDescriptor;
import com.calvetro.workflow.descriptors.SelectionListVariableDescriptor;
import com.calvetro.workflow.descriptors.VariableDescriptor;
import com.calvetro.workflow.executer.BashHelper;
import com.calvetro.workflow.variables.FileVariable;

public class PreProcessingPlatanusTrimJob extends WorkflowJob {

    public static final String JOB_ID = "platanus_internal_trim";
    public static final String JOB_NAME = "Platanus mate-pair Trimmer";

    private static final String INPUT_FASTQ_FILE = "INPUT_FILES";
    /**
     * Used only by getJobCommand_notNeeded, where mate 2 comes from this separate variable instead
     * of row 1 of INPUT_FILES.
     */
    private static final String INPUT_FASTQ_FILE2 = "INPUT_FASTQ_FILE2";



    public PreProcessingPlatanusTrimJob() {
        this.jobName =JOB_NAME;
        jobDesc = new JobDescriptor(JOB_ID);
        jobDesc.setDesc("Platanus mate-pair Trimmer is designed for mate-pair library. It is used for trimming internal adaptor sequence, adaptor sequences, and low quality regions. ");
        jobDesc.setRef("Kajitani R, Toshimoto K, Noguchi H, Toyoda A, Ogura Y, Okuno M, Yabana M, Harada M, Nagayasu E, Maruyama H, Kohara Y, Fujiyama A, Hayashi T, Itoh T, \u201cEfficient de novo assembly of highly heterozygous genomes from whole-genome shotgun short reads\u201d. Genome Res. 2014 Aug;24(8):1384-95.<a href=\"http://doi.org/10.1101/gr.170720.113\">doi 10.1101/gr.170720.113</a>");

        VariableDescriptor varFastaQ = VariableDescriptor.createDescriptorFor(INPUT_FASTQ_FILE, VariableDescriptor.VariableType.FileList, VariableDescriptor.VariableRole.Input);
        varFastaQ.isRequired = true;
        varFastaQ.setVariableName("FASTQ Files");
        varFastaQ.addAcceptedFileFormat( "FASTQ", true, false );
        jobDesc.addVariable(varFastaQ);


        SelectionListVariableDescriptor varOptionSelectionList ;
        // Each entry pairs a label with a code 1, 2 or 3 and a description; the selection is tied
        // to the -a flag.
        varOptionSelectionList = VariableDescriptor.SelectionList("auto", VariableDescriptor.VariableRole.Option);
        varOptionSelectionList.setVariableName("Internal adaptor type");
        varOptionSelectionList.setHelpMsg("Select internal adaptor type (default Nextera adaptor)");
        varOptionSelectionList.addOptionValue("454 adaptor","1", "454 adaptor (ATCGTATAACTTCGTATAATGTATGCTATACGAAGTTATTACGT)");
        varOptionSelectionList.addOptionValue("Nextera adaptor","2", "Nextera adaptor (CTGTCTCTTATACACATCTAGATGTGTATAAGAGACAG)");
        varOptionSelectionList.addOptionValue("Solid adaptor","3", "Solid adaptor (TGCTGTACCGTACATCCGCCTTGGCCGTACAGCAG)");
        varOptionSelectionList.setCommandParamater("-a");
        jobDesc.addVariable(varOptionSelectionList);

        VariableDescriptor varOption;
        // Free-text adaptor passed with -b; its help text offers it as an alternative to picking a
        // type with -a.
        varOption = VariableDescriptor.createDescriptorFor("auto", VariableDescriptor.VariableType.String, VariableDescriptor.VariableRole.Option);
        varOption.setVariableName("Internal adaptor seq");
        varOption.setHelpMsg("Set internal adaptor seq (if you can use original internal adaptor without -a option)" );
        varOption.setCommandParamater("-b");
        jobDesc.addVariable(varOption);

        // Int option for -q with no default or range set in this descriptor.
        varOption = VariableDescriptor.createDescriptorFor("auto", VariableDescriptor.VariableType.Int, VariableDescriptor.VariableRole.Option);
        varOption.setVariableName("Quality cutoff value");
        varOption.setHelpMsg("Quality cutoff value (default 15)" );
        varOption.setCommandParamater("-q");
        jobDesc.addVariable(varOption);

        // Adaptor 1 and Adaptor 2 are free-text sequences for -1 and -2; their help texts quote
        // the program's defaults.
        varOption = VariableDescriptor.createDescriptorFor("auto", VariableDescriptor.VariableType.String, VariableDescriptor.VariableRole.Option);
        varOption.setVariableName("Adaptor 1");
        varOption.setHelpMsg("adaptor 1 (default AATGATACGGCGACCACCGAGATCTACACTCTTTCCCTACACGACGCTCTTCCGATCT)" );
        varOption.setCommandParamater("-1");
        jobDesc.addVariable(varOption);

        varOption = VariableDescriptor.createDescriptorFor("auto", VariableDescriptor.VariableType.String, VariableDescriptor.VariableRole.Option);
        varOption.setVariableName("Adaptor 2");
        varOption.setHelpMsg("adaptor 2 (default CAAGCAGAAGACGGCATACGAGATCGGTCTCGGCATTCCTGCTGAACCGCTCTTCCGATCT)" );
        varOption.setCommandParamater("-2");
        jobDesc.addVariable(varOption);

        // Checkbox carrying only the -f flag.
        varOption = VariableDescriptor.createDescriptorFor("auto", VariableDescriptor.VariableType.Checked, VariableDescriptor.VariableRole.Option);
        varOption.setVariableName("Do not remove read even if the pair is too short ");
        varOption.setHelpMsg("Not remove read even if the pair is too short " );
        varOption.setCommandParamater("-f");
        jobDesc.addVariable(varOption);


        VariableDescriptor outputfolderVar = WorkflowJob.createJobOutputFolderVar();
        jobDesc.addVariable(outputfolderVar);

        // generateCommand writes mate 1 outputs to row 0 and mate 2 outputs to row 1 of this list.
        VariableDescriptor varOutputFiles = VariableDescriptor.createDescriptorFor("OUTPUT_FILES", VariableDescriptor.VariableType.FileList, VariableDescriptor.VariableRole.Output);
        varOutputFiles.setVariableName("Output Files");
        varOutputFiles.addAcceptedFileFormat("FASTQ", true, false);
        jobDesc.addVariable(varOutputFiles);


        // Called once all descriptors are in place, so later getVariable lookups by ID succeed.
        initJobFromDesc(jobDesc);

    }


    @Override
    protected void generateCommand(StringBuilder command) {
        String progName = "platanus_internal_trim";
        // The mv commands below use a bare basename as their target, which resolves against the
        // current directory. Changing into the output folder first is what makes the moved files
        // land at the paths stored in OUTPUT_FILES.
        command.append( "cd "+ getVariable("JOB_OUTPUT_FOLDER").$() + "\n");

        StringBuilder bodyBuilder = new StringBuilder();
        bodyBuilder.append("_inputFiles=\" -i1 " +   getVariable(INPUT_FASTQ_FILE).$("0,$_i") + "  \"\n");
        // Takes the text after the last dot of mate 1's path: rev reverses it, cut keeps the first
        // dot-separated field, and rev restores the order. For example, /data/s_R1.fastq gives
        // fastq, and a name without a dot yields the whole string.
        bodyBuilder.append("inptFileExt=`rev <<< \""+getVariable(INPUT_FASTQ_FILE).$("0,$_i")+"\" | cut -d. -f1 | rev`;\n");

        // basename drops the directories, so /data/run1/s_R1.fastq becomes s_R1.fastq; these names
        // serve both as output file names and as mv targets.
        bodyBuilder.append("_inputFile1Name=$(basename "+  getVariable(INPUT_FASTQ_FILE).$("0,$_i"  )+" );\n");
        bodyBuilder.append("_inputFile2Name=$(basename "+  getVariable(INPUT_FASTQ_FILE).$("1,$_i")  +" );\n");


        // Both mates are recorded in OUTPUT_FILES.
        bodyBuilder.append(getVariable("OUTPUT_FILES").
                getBashVarName("0,$_i") + "=\"" + getVariable("JOB_OUTPUT_FOLDER").$() + "/${_inputFile1Name}\"\n");
        bodyBuilder.append(getVariable("OUTPUT_FILES").
                getBashVarName("1,$_i") + "=\"" + getVariable("JOB_OUTPUT_FOLDER").$() + "/${_inputFile2Name}\"\n");

        // The trimmer takes options first, then mate 1 and mate 2; the steps below expect each
        // result beside its input as <input>.int_trimmed.
        bodyBuilder.append(progName + "  " + getOptionParamatersStrAs$() + " "
                + getVariable(INPUT_FASTQ_FILE).$("0,$_i") + "  " +
                getVariable(INPUT_FASTQ_FILE).$("1,$_i")+"  \n");
        //move results
        bodyBuilder.append(BashHelper.IF(" -f "+   getVariable(INPUT_FASTQ_FILE).$("0,$_i"  )+".int_trimmed",
                "mv "+   getVariable(INPUT_FASTQ_FILE).$("0,$_i"  )+".int_trimmed "+ " ${_inputFile1Name} \n"));

        // Each move runs only when the -f test finds the trimmed file, so a missing result is
        // skipped without an mv error.
        bodyBuilder.append(BashHelper.IF(" -f "+   getVariable(INPUT_FASTQ_FILE).$("1,$_i"  )+".int_trimmed",
                "mv "+   getVariable(INPUT_FASTQ_FILE).$("1,$_i"  )+".int_trimmed" + " ${_inputFile2Name} \n"));

        // Runs the body once per _i value, stepping with _i++ and bounded by the count of
        // INPUT_FILES. Mate 2 is read from row 1 at the same _i, so that row must hold at least as
        // many entries.
        command.append(BashHelper.forIndex("_i", ((FileVariable)
                getVariable(INPUT_FASTQ_FILE)).getCountAsBashVarName(),
                "_i++",
                bodyBuilder.toString()));

    }


    /**
     * Builds a complete script instead of appending to a given builder. The output folder is named
     * by the job descriptor ID and placed relative to INPUT_OUTPUT_FOLDER. INPUT_FILES is treated
     * as a flat list indexed by _i, with mate 2 taken from INPUT_FASTQ_FILE2.
     */
    public String getJobCommand_notNeeded() {

        String progName = "platanus_internal_trim";
        autoConnentData();
        // Validation follows autoConnentData; an invalid job yields null rather than a script.
        if (!isValid())
            return null;

        String outputFolder = getJobDescID();

        //Set output folder relative to input output folder
        getVariable("JOB_OUTPUT_FOLDER").setRelativeTo(getVariable("INPUT_OUTPUT_FOLDER"));
        setValue("JOB_OUTPUT_FOLDER", outputFolder);

        StringBuilder command = new StringBuilder();

        // The declarations come first so every later variable reference has a value when the
        // script runs.
        command.append(getVariable("JOB_OUTPUT_FOLDER").getBashVarDecleration());
        command.append(getVariable(INPUT_FASTQ_FILE).getBashVarDecleration());
        command.append(getVariable(INPUT_FASTQ_FILE2).getBashVarDecleration());

        command.append( "cd "+ getVariable("JOB_OUTPUT_FOLDER").$() + "\n");
        String forBody;
        forBody =   progName +
                " " + getOptionParamaters() +
                " " + getVariable(INPUT_FASTQ_FILE).$("$_i") +
                " " + getVariable(INPUT_FASTQ_FILE2).$("$_i");


        // The first loop runs the trimmer for every index before any result is moved.
        command.append(BashHelper.forEachIndex("_i", getVariable(INPUT_FASTQ_FILE).getBashVarName(),forBody));


        //move results
        forBody = BashHelper.IF(" -f "+   getVariable(INPUT_FASTQ_FILE).$("$_i"  )+".int_trimmed",
                "mv "+   getVariable(INPUT_FASTQ_FILE).$("$_i"  )+".int_trimmed . \n");
        forBody +=BashHelper.IF(" -f "+   getVariable(INPUT_FASTQ_FILE2).$("$_i"  )+".int_trimmed",
                "mv "+   getVariable(INPUT_FASTQ_FILE2).$("$_i"  )+".int_trimmed . \n" );

        // The second loop moves each .int_trimmed file into ., which is the output folder because
        // of the cd above; unlike in generateCommand, the names keep the .int_trimmed suffix.
        command.append(BashHelper.forEachIndex("_i", getVariable(INPUT_FASTQ_FILE).getBashVarName(),forBody));

        // Returning to $HOME leaves the shell outside the output folder for whatever follows the
        // script.
        command.append("cd $HOME \n");
        command.append("\n");

        return command.toString();
    }

}
