/*
 * Extends the burn chart data with an extra list of split series for the WIP run chart.
 */
package com.teltetro.great.gadgets.common.ws.beans;

import java.util.List;

import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * This class contains the data rendered in WIP Run Chart.
 */
public class WipRunChartBean extends BurnChartBean {

	private static final long serialVersionUID = 1L;
	
	private List<SerieBean> splitSeries;

	public List<SerieBean> getSplitSeries() {
		return splitSeries;
	}

	public void setSplitSeries(List<SerieBean> splitSeries) {
		this.splitSeries = splitSeries;
	}
	
	@Override
	public String toString() {
		ToStringBuilder builder = new ToStringBuilder(this);
		// The parent's text comes first, then splitSeries, so the output covers both the inherited
		// fields and the added list.
		builder.appendSuper(super.toString());
		builder.append("splitSeries", splitSeries);
		return builder.toString();
	}

}
