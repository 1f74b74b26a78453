/*
 * Built from a quick-filter JSON object: id and name are read with org.json getters, which throw
 * when the key is missing, and jql is read only when requested, otherwise it stays null.
 */
package com.teltetro.great.gadgets.common.ws.beans;

import org.json.JSONObject;

public class QuickFilterBean {
	private int id;
	private String name;
	private String jql;

	public QuickFilterBean(JSONObject quickfilter, boolean getQuickFiltersJQL) {
		this.id = quickfilter.getInt("id");
		this.name = quickfilter.getString("name");
		if (getQuickFiltersJQL) {
			// When requested, a missing "jql" makes getString throw, so the whole bean fails to
			// build.
			this.jql = quickfilter.getString("jql");
		}
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getJql() {
		return jql;
	}
}
