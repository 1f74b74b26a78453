/*
 * Holds a worklog author's display name and account id, which Jackson fills from the JSON keys of
 * the same names.
 */
package com.teltetro.great.gadgets.common.ws.beans;

import com.fasterxml.jackson.annotation.JsonProperty;

public class WorklogAuthorBean {

	@JsonProperty("displayName")
	private String displayName;

	@JsonProperty("accountId")
	private String accountId;

	public String getDisplayName() {
		return displayName;
	}

	public String getAccountId() {
		return accountId;
	}
}
