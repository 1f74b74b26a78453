/*
 * Serializable cache entry for one kanban velocity interval: the average velocity, an encoded
 * string of issue ids, the chart data and the time it was stored. The chart data is kept as a JSON
 * string and turned back into a JSONObject on each read, so the entry serializes without JSON
 * objects inside.
 */
package com.teltetro.great.gadgets.common.ws.beans;

import java.io.Serializable;

import org.json.JSONObject;

public class KanbanVelocityCachedIntervalBean implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private double averageVelocity = 0;
	private String issuesIDsEncoded = "";
	private String chartDataForDataTableAsJsonString = "";
	/**
	 * -1 means no storage time has been set; the field is package-private with no modifier.
	 */
	long dateWhenCacheDataWasStoredInMilliseconds = -1L;

	
	public double getAverageVelocity() {
		return averageVelocity;
	}
	public void setAverageVelocity(double averageVelocity) {
		this.averageVelocity = averageVelocity;
	}
	public String getIssuesIDsEncoded() {
		return issuesIDsEncoded;
	}
	public void setIssuesIDsEncoded(String issuesIDsEncoded) {
		this.issuesIDsEncoded = issuesIDsEncoded;
	}
	
	public boolean hasSameContentAs(KanbanVelocityCachedIntervalBean bean) {
		
		// Only the average velocity, compared exactly as a double, and the encoded issue ids
		// decide equality; chart data and storage time are ignored.
		if (averageVelocity != bean.averageVelocity)
			return false;
		if ( issuesIDsEncoded.compareTo(bean.issuesIDsEncoded) != 0 )
			return false;
		
		return true;
	}

	public JSONObject getChartDataForDataTable() {
		// Parses the stored string on every call, so changing the returned object does not change
		// the cached text.
		return new JSONObject(chartDataForDataTableAsJsonString);
	}
	public void setChartDataForDataTable(JSONObject chartDataForDataTable) {
		// Stores a text snapshot, so later changes to the passed object are not reflected.
		this.chartDataForDataTableAsJsonString = chartDataForDataTable.toString(); 
	}
	public long getDateWhenCacheDataWasStoredInMilliseconds() {
		return dateWhenCacheDataWasStoredInMilliseconds;
	}
	public void setDateWhenCacheDataWasStoredInMilliseconds(long dateWhenCacheDataWasStoredInMilliseconds) {
		this.dateWhenCacheDataWasStoredInMilliseconds = dateWhenCacheDataWasStoredInMilliseconds;
	}
}
