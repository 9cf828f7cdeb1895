package com.calvetro.workflow.descriptors;

/** A link to a page about the tool a job runs. */
public class JobLink {

	public enum LinkType {
		Manual
	}

	private String title;
	private String url;
	private LinkType type;

	/**
	 * Setters return this so a link is built in one chain.
	 */
	public JobLink setTitle(String title) {
		this.title = title;
		return this;
	}

	public JobLink setUrl(String url) {
		this.url = url;
		return this;
	}

	public JobLink setType(LinkType type) {
		this.type = type;
		return this;
	}
}
