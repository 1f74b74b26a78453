/*
 * Carries one page of agile board search results and whether that page is the last.
 */
package com.teltetro.great.gadgets.common.ws.beans;

import java.util.List;

public class SearchAgileBoardBeanResult {
	
	public final List<AgileBoardBean> boards;
	public final boolean isLast;
	
	public SearchAgileBoardBeanResult(List<AgileBoardBean> boards, boolean isLast) {
		this.boards = boards;
		this.isLast = isLast;
	}

}
