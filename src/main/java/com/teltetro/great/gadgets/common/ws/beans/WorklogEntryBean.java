/*
 * Read-only form of one worklog entry as Jackson maps it: author, comment, start time, and time
 * spent both as text and as seconds. There are no setters, so Jackson writes the annotated private
 * fields directly.
 */
package com.teltetro.great.gadgets.common.ws.beans;

import com.fasterxml.jackson.annotation.JsonProperty;

public class WorklogEntryBean {
	
	@JsonProperty("author")
	private WorklogAuthorBean author;
	
	@JsonProperty("comment")
	private String comment;
	
	@JsonProperty("started")
	private String started;
	
	@JsonProperty("timeSpent")
	private String timeSpent;
	
	@JsonProperty("timeSpentSeconds")
	private Long timeSpentSeconds;

	public WorklogAuthorBean getAuthor() {
		return author;
	}

	public String getComment() {
		return comment;
	}

	public String getStarted() {
		return started;
	}

	public String getTimeSpent() {
		return timeSpent;
	}

	public Long getTimeSpentSeconds() {
		return timeSpentSeconds;
	}
}
