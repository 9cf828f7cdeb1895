/*
 * Holds a citation that is built in one chained expression, since each setter stores its field and
 * returns this; the class itself has no getters.
 */
package com.calvetro.workflow.descriptors;

/** A publication that describes the tool a job runs. */
public class Publication {

	private String authors;
	private String title;
	private String journal;
	/**
	 * Volume, issue and year are ints, so any that are not set stay 0 rather than null.
	 */
	private int volume;
	private int issue;
	private int year;
	private String pages;
	private String doi;
	private String pubmed;

	public Publication setAuthors(String authors) {
		this.authors = authors;
		return this;
	}

	public Publication setTitle(String title) {
		this.title = title;
		return this;
	}

	public Publication setJournal(String journal) {
		this.journal = journal;
		return this;
	}

	public Publication setVolume(int volume) {
		this.volume = volume;
		return this;
	}

	public Publication setIssue(int issue) {
		this.issue = issue;
		return this;
	}

	public Publication setYear(int year) {
		this.year = year;
		return this;
	}

	public Publication setPages(String pages) {
		this.pages = pages;
		return this;
	}

	public Publication setDOI(String doi) {
		this.doi = doi;
		return this;
	}

	public Publication setPubmed(String pubmed) {
		this.pubmed = pubmed;
		return this;
	}
}
