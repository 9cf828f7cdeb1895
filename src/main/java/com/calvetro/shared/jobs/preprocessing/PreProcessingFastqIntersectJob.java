/*
 * Declares a workflow job that runs FastqIntersect.jar on paired FASTQ files and registers its
 * outputs. The constructor builds a JobDescriptor holding a required FASTQ file list, three
 * checkbox flags, a bounded Java heap option, the job output folder and an OUTPUT_FILES list, then
 * initialises the job from it. generateCommand turns those variables into bash: it defaults the
 * heap size, prepares folders, and wraps one jar call per mate pair in BashHelper.Batcher,
 * recording and renaming each pair's results. generateCommandWrapUp then tags OUTPUT_FILES as
 * FASTQ and writes its properties out.
 */
package com.calvetro.shared.jobs.preprocessing;

import com.calvetro.utils.Constants;
import com.calvetro.workflow.WorkflowJob;
import com.calvetro.workflow.descriptors.IntVariableDescriptor;
import com.calvetro.workflow.descriptors.JobDescriptor;
import com.calvetro.workflow.descriptors.VariableDescriptor;
import com.calvetro.workflow.executer.BashConditions;
import com.calvetro.workflow.executer.BashHelper;
import com.calvetro.workflow.variables.FileListVariable;
import com.calvetro.workflow.variables.FileVariable;

public class PreProcessingFastqIntersectJob extends WorkflowJob {

    public static final String JOB_ID = "FastqIntersect";
    public static final String JOB_NAME = "FastqIntersect";

    /**
     * The ID "INPUT_FILES" is also written as a literal in generateCommandWrapUp, so the two must
     * stay equal.
     */
    private static final String INPUT_FASTQ_FILE = "INPUT_FILES";

    private static final String JAVA_MAX_HEAP_SIZE = "JAVA_MAX_HEAP_SIZE";


    public PreProcessingFastqIntersectJob() {
        this.jobName = JOB_NAME;
        jobDesc = new JobDescriptor(JOB_ID);
        jobDesc.setDesc("FastqIntersect is a calvetro script that gets two fastq paired end files that have been independently preprocessed and performs " +
                "an intersection between the reads of both files in order to keep only the mate reads that are present in both files." +
                " If both files does not have the same sequence order, " +
                "it automatically sorts output file #2 following file #1’s order");

        // Required input list handed to BashHelper.Batcher in generateCommand, whose body refers
        // to each pair as _inputFile1 and _inputFile2.
        VariableDescriptor varFastaQ = VariableDescriptor.createDescriptorFor(INPUT_FASTQ_FILE, VariableDescriptor.VariableType.FileList, VariableDescriptor.VariableRole.Input);
        varFastaQ.isRequired = true;
        varFastaQ.setVariableName("FASTQ");
        varFastaQ.addAcceptedFileFormat("FASTQ", true, false);
        jobDesc.addVariable(varFastaQ);

        VariableDescriptor varOption;
        // Each checkbox carries only a flag (-m, -n, -u here); the string from
        // getOptionParamatersStrAs$ is the only place options enter the jar call.
        varOption = VariableDescriptor.createDescriptorFor("auto", VariableDescriptor.VariableType.Checked, VariableDescriptor.VariableRole.Option);
        varOption.setVariableName("Output mismatching sequence names");
        varOption.setCommandParamater("-m");
        jobDesc.addVariable(varOption);

        varOption = VariableDescriptor.createDescriptorFor("auto", VariableDescriptor.VariableType.Checked, VariableDescriptor.VariableRole.Option);
        varOption.setVariableName("Export non-matching FASTQ files");
        varOption.setCommandParamater("-n");
        jobDesc.addVariable(varOption);

        varOption = VariableDescriptor.createDescriptorFor("auto", VariableDescriptor.VariableType.Checked, VariableDescriptor.VariableRole.Option);
        varOption.setVariableName("Do not sort output files");
        varOption.setCommandParamater("-u");
        jobDesc.addVariable(varOption);

        // The casts below rely on createDescriptorFor returning an IntVariableDescriptor for the
        // Int type; any other subclass would throw ClassCastException.
        varOption = VariableDescriptor.createDescriptorFor(JAVA_MAX_HEAP_SIZE, VariableDescriptor.VariableType.Int, VariableDescriptor.VariableRole.Option);
        varOption.setVariableName("Maximum Java Heap Size - GB");
        varOption.setHelpMsg("Maximum Memory allocated to Java Virtual Machine of unit GB, default value is 4GB");
        varOption.setCommandParamater("-Xmx");
        varOption.setVariableGroup("Java");
        varOption.setSubProgName("Java");

        // Default "4" lies inside the 1 to 128 range set next, and matches the value the script
        // falls back to when the variable is empty.
        varOption.setDefaultValue("4");
        ((IntVariableDescriptor) varOption).setMaxValue(128);
        ((IntVariableDescriptor) varOption).setMinValue(1);

        jobDesc.addVariable(varOption);

        // generateCommand reads this folder back under the ID JOB_OUTPUT_FOLDER.
        VariableDescriptor outputfolderVar = WorkflowJob.createJobOutputFolderVar();
        jobDesc.addVariable(outputfolderVar);


        // Both command methods address OUTPUT_FILES by this literal ID; generateCommand fills row
        // 0 with mate 1 results and row 1 with mate 2 results.
        VariableDescriptor varOutputFiles = VariableDescriptor.createDescriptorFor("OUTPUT_FILES", VariableDescriptor.VariableType.FileList, VariableDescriptor.VariableRole.Output);
        varOutputFiles.setVariableName("Output Files");
        varOutputFiles.addAcceptedFileFormat("FASTQ", true, false);
        jobDesc.addVariable(varOutputFiles);


        // Runs after every variable is added, so getVariable can find each ID when the command is
        // generated.
        initJobFromDesc(jobDesc);

    }


    @Override
    protected void generateCommand(StringBuilder command) {

        // default heap size when none was given
        command.append(BashHelper.If(BashConditions.emptyStr(getVariable(JAVA_MAX_HEAP_SIZE)))
                .Then(BashHelper.assign(getVariable(JAVA_MAX_HEAP_SIZE), "4")));
        // The heap value is spliced in as text, so the default assignment emitted above must come
        // first; with a value of 8 the program string becomes java -Xmx8g -jar followed by the jar
        // path.
        String maxHeapSize = getVariable(JAVA_MAX_HEAP_SIZE).$();
        String progName ="java  "+"-Xmx"+maxHeapSize+"g -jar "+Constants.PIPELINE_BASE_PATH+"FastqIntersect.jar  ";
        String parsedOptions = getOptionParamatersStrAs$();
        // Copies the folder into a plain bash variable so the lines that follow can use
        // ${outputFolder}.
        command.append("outputFolder=\"" + getVariable("JOB_OUTPUT_FOLDER").$() + "\"\n");

        /*Create summary folder to store log*/
        command.append(" [ -d \"${outputFolder}/summary\" ] || mkdir \"${outputFolder}/summary\" \n");
        // With pipefail, a failing jar makes the jar | tee pipeline fail instead of taking tee's
        // success status; it is switched off after the loop so later commands keep default pipe
        // behaviour.
        command.append("# to cause fail of pipe - tee \n");
        command.append("set -o pipefail \n");

        // The loop body uses _inputFile1, _inputFile2, their base names and _i without setting
        // them here, so they must come from BashHelper.Batcher. For base names A and B, the jar
        // writes A_intersect.fastq and B_intersect.fastq, which are renamed to A.fastq and
        // B.fastq, the same paths recorded in OUTPUT_FILES. Stdout also lands in
        // summary/A_B_summary.txt.
        command.append(BashHelper.Batcher((FileListVariable) getVariable(INPUT_FASTQ_FILE), "", "",
                progName + parsedOptions + " -o  \"${outputFolder}\" -i1 \"${_inputFile1}\"  -i2 \"${_inputFile2}\" -v | tee \"${outputFolder}/summary/${inputFile1BaseName}_${inputFile2BaseName}_summary.txt\"",
                getVariable("OUTPUT_FILES").getBashVarName("0,$_i") + "=\"${outputFolder}/${inputFile1BaseName}.fastq\" \n"
                        + getVariable("OUTPUT_FILES").getBashVarName("1,$_i") + "=\"${outputFolder}/${inputFile2BaseName}.fastq\" \n"
                        +BashHelper.moveWithWarning("${outputFolder}/${inputFile1BaseName}_intersect.fastq","${outputFolder}/${inputFile1BaseName}.fastq")
                        +BashHelper.moveWithWarning("${outputFolder}/${inputFile2BaseName}_intersect.fastq","${outputFolder}/${inputFile2BaseName}.fastq")
        ));
        command.append("set +o pipefail \n");
    }

    /**
     * Sets the FASTQ format before the properties and format lines are generated, so both reflect
     * it.
     */
    protected void generateCommandWrapUp(StringBuilder command) {

        ((FileVariable)getVariable("OUTPUT_FILES")).setFileFormat("FASTQ");

        command.append(getVariable("OUTPUT_FILES").getPropertiesAsBashVar());
        command.append(((FileVariable)getVariable("OUTPUT_FILES")).
                getFileFormatAsBashVar(getVariable("INPUT_FILES")));
    }


}
