package com.calvetro.workflow.descriptors;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** What a job is: its id, description, references and the descriptors of its variables. */
public class JobDescriptor {

	/** An output checked by a filter against a threshold option, for the pipeline that reads it. */
	public record Filter(String name, VariableDescriptor output, VariableDescriptor threshold) {
	}

	private final String id;
	private String desc;
	private String ref;
	private final List<Publication> publications = new ArrayList<>();
	private final List<JobLink> links = new ArrayList<>();
	private final Map<String, VariableDescriptor> variables = new LinkedHashMap<>();
	private final List<Filter> filters = new ArrayList<>();

	public JobDescriptor(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public void setRef(String ref) {
		this.ref = ref;
	}

	public void addPublication(Publication publication) {
		publications.add(publication);
	}

	public void addLink(JobLink link) {
		links.add(link);
	}

	/** A descriptor whose id is "auto" gets an id made of its sub-program and parameter, unique in the job. */
	public void addVariable(VariableDescriptor var) {
		// "auto" ids, example: sub-program "mem", parameter "--min-len" gives
		// "OPTION_mem_min_len"; a second such option gives "OPTION_mem_min_len_2".
		if ("auto".equals(var.getId())) {
			String base = "OPTION";
			if (var.getSubProgName() != null)
				base += "_" + var.getSubProgName();
			if (var.getCommandParamater() != null)
				base += "_" + var.getCommandParamater().replaceAll("[^A-Za-z0-9]+", "_").replaceAll("^_|_$", "");
			String id = base;
			// Counting starts at 2, so the first clash gets "_2".
			for (int n = 2; variables.containsKey(id); n++)
				id = base + "_" + n;
			var.setId(id);
		}
		// An explicit id already present replaces the earlier descriptor.
		variables.put(var.getId(), var);
	}

	public VariableDescriptor getVariableDescById(String id) {
		return variables.get(id);
	}

	public Collection<VariableDescriptor> getVariables() {
		return variables.values();
	}

	public void addFilter(String name, VariableDescriptor output, VariableDescriptor threshold) {
		filters.add(new Filter(name, output, threshold));
	}

	public List<Filter> getFilters() {
		// The live list, not a copy.
		return filters;
	}
}
