/*
 * Holds one page of worklogs: the paging counters plus the entries returned.
 */
package com.teltetro.great.gadgets.common.ws.beans;

import java.util.List;

public class WorklogFieldBean {
	
	private Integer startAt;
	private Integer maxResults;
	private Integer total;
	private List<WorklogEntryBean> worklogs;

	public Integer getStartAt() {
		return startAt;
	}

	public Integer getMaxResults() {
		return maxResults;
	}

	public Integer getTotal() {
		return total;
	}

	public List<WorklogEntryBean> getWorklogs() {
		return worklogs;
	}

	/**
	 * For example, total 25 with maxResults 20 gives true. If either count is null, the result is
	 * false.
	 */
	public boolean hasIncompleteWorklogs() {
		if (total == null || maxResults == null) {
			return false;
		}
		return total > maxResults;
	}
}
