/*
 * Holds what a job knows about one variable before it has a value. JobDescriptor stores
 * descriptors by id, and WorkflowJob builds a JobVariable of a matching class from each one by its
 * type. The option builder then reads the role, command parameter, sub-program and type to decide
 * what reaches the command line.
 */
package com.calvetro.workflow.descriptors;

import java.util.ArrayList;
import java.util.List;

/**
 * Describes one variable of a job: its id, type, role, command-line parameter and the texts shown
 * to the user. The job makes one JobVariable from each descriptor.
 */
public class VariableDescriptor {

	public enum VariableType {
		Checked, File, Files, FileList, Folder, String, Strings, Int, Double, SelectionList
	}

	public enum VariableRole {
		Input, Output, Option, Internal
	}

	/**
	 * Public and assigned directly, as initJobFromDesc does for the run's base folder.
	 */
	public boolean isRequired;

	/**
	 * Not final, because JobDescriptor.addVariable replaces an id of "auto" through setId, so read
	 * the id only after the descriptor has been added.
	 */
	private String id;
	private final VariableType type;
	private final VariableRole role;
	private String variableName;
	private String helpMsg;
	private String shortHelpMsg;
	private boolean isFileName;
	private String defaultValue;
	private boolean guiVisible = true;
	private String commandParamater;
	private String commandParamaterAlt;
	private String subProgName;
	private String variableGroup;
	private boolean isTracked;
	private final List<String> acceptedFileFormats = new ArrayList<>();

	protected VariableDescriptor(String id, VariableType type, VariableRole role) {
		this.id = id;
		this.type = type;
		this.role = role;
	}

	/**
	 * Int, Files and SelectionList get their own subclasses, so a cast of a Files descriptor made
	 * here to ListVariableDescriptor holds, as the option builder needs. All other types use this
	 * class.
	 */
	public static VariableDescriptor createDescriptorFor(String id, VariableType type, VariableRole role) {
		switch (type) {
		case SelectionList:
			return new SelectionListVariableDescriptor(id, role);
		case Int:
			return new IntVariableDescriptor(id, role);
		case Files:
			return new ListVariableDescriptor(id, role);
		default:
			return new VariableDescriptor(id, type, role);
		}
	}

	public static SelectionListVariableDescriptor SelectionList(String id, VariableRole role) {
		return new SelectionListVariableDescriptor(id, role);
	}

	public String getId() {
		return id;
	}

	void setId(String id) {
		this.id = id;
	}

	public VariableType getType() {
		return type;
	}

	public VariableRole getRole() {
		return role;
	}

	public String getVariableName() {
		return variableName;
	}

	public void setVariableName(String variableName) {
		this.variableName = variableName;
	}

	public void setHelpMsg(String helpMsg) {
		this.helpMsg = helpMsg;
	}

	public void setShortHelpMsg(String shortHelpMsg) {
		this.shortHelpMsg = shortHelpMsg;
	}

	public void setIsFileName(boolean isFileName) {
		this.isFileName = isFileName;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public void setGUIVisible(boolean guiVisible) {
		this.guiVisible = guiVisible;
	}

	/**
	 * Null keeps an Option off the command line. It also forms part of an "auto" id: for example,
	 * "-t" under sub-program mem gives OPTION_mem_t.
	 */
	public String getCommandParamater() {
		return commandParamater;
	}

	public void setCommandParamater(String commandParamater) {
		this.commandParamater = commandParamater;
	}

	public void setCommandParamaterAlt(String commandParamaterAlt) {
		this.commandParamaterAlt = commandParamaterAlt;
	}

	/**
	 * Null means the main program. Options are matched on this value with Objects.equals, so a
	 * null one only joins the list of options that go to no sub-program.
	 */
	public String getSubProgName() {
		return subProgName;
	}

	public void setSubProgName(String subProgName) {
		this.subProgName = subProgName;
	}

	public void setVariableGroup(String variableGroup) {
		this.variableGroup = variableGroup;
	}

	public void setIsTracked(boolean isTracked) {
		this.isTracked = isTracked;
	}

	public List<String> getAcceptedFileFormats() {
		return acceptedFileFormats;
	}

	/**
	 * Each overload appends the format name to the list, in call order and with duplicates kept.
	 */
	public void addAcceptedFileFormat(String formatName, boolean paired, boolean option) {
		acceptedFileFormats.add(formatName);
	}

	public void addAcceptedFileFormat(String formatName, boolean paired, boolean option, String format1, String format2) {
		acceptedFileFormats.add(formatName);
	}

	public void addAcceptedFileFormat(String formatName, boolean paired, String format1, String format2) {
		acceptedFileFormats.add(formatName);
	}
}
