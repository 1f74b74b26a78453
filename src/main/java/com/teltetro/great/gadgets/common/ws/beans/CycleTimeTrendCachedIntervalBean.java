package com.teltetro.great.gadgets.common.ws.beans;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * The Class CycleTimeTrendCachedIntervalBean has the role to store the results of the average cycle time computed for a time interval
 * so that they can be cached.
 */
public class CycleTimeTrendCachedIntervalBean implements Serializable
{
	
	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = 1L;
	
	/** The date when the cache data was stored, in milliseconds since the epoch. */
	long dateWhenCacheDataWasStoredInMilliseconds = -1;
	
	/** The average cycle time computed within the time interval, in seconds. */
	private double averageCycleTimeForTheTimeIntervalInSeconds = 0.0;
	
	/** The encoded string formed with the issues IDs. */
	private String issuesIDsEncoded = "";
	
	/** The Json string representation of the Chart data that is used for data tables. */
	private String chartDataForDataTableAsJsonString = "";


	/**
	 * Gets the average cycle time for the time interval in seconds.
	 *
	 * @return the averageCycleTimeForTheTimeIntervalInSeconds
	 */
	public double getAverageCycleTimeForTheTimeIntervalInSeconds() 
	{
		return averageCycleTimeForTheTimeIntervalInSeconds;
	}

	/**
	 * Sets the average cycle time for the time interval in seconds.
	 *
	 * @param averageCycleTimeForTheTimeIntervalInSeconds the averageCycleTimeForTheTimeIntervalInSeconds to set
	 */
	public void setAverageCycleTimeForTheTimeIntervalInSeconds(double averageCycleTimeForTheTimeIntervalInSeconds) 
	{
		this.averageCycleTimeForTheTimeIntervalInSeconds = averageCycleTimeForTheTimeIntervalInSeconds;
	}

	/**
	 * Gets the issues i ds encoded.
	 *
	 * @return the issuesIDsEncoded
	 */
	public String getIssuesIDsEncoded() 
	{
		return issuesIDsEncoded;
	}

	/**
	 * Sets the issues i ds encoded.
	 *
	 * @param issuesIDsEncoded the issuesIDsEncoded to set
	 */
	public void setIssuesIDsEncoded(String issuesIDsEncoded) 
	{
		this.issuesIDsEncoded = issuesIDsEncoded;
	}
	
	/**
	 * This method is comparing the content of the current bean instance/this bean with another instance of the 
	 * CycleTimeTrendCachedIntervalBean.
	 * The average cycle time and the encoded issues IDs are compared.
	 *
	 * @param bean the bean
	 * @return true, if both beans have the same content
	 */
	public boolean hasSameContentAs(CycleTimeTrendCachedIntervalBean bean)
	{
		// Exact double comparison is used, so any tiny rounding difference counts as a change.
		if(averageCycleTimeForTheTimeIntervalInSeconds != bean.averageCycleTimeForTheTimeIntervalInSeconds)
		{
			return false;
		}
		
		// Both IDs default to "". Setting either to null makes this compareTo throw.
		if(issuesIDsEncoded.compareTo(bean.issuesIDsEncoded) != 0)
		{
			return false;
		}
		
		return true;
	}

	/**
	 * Gets the chart data for data table.
	 *
	 * @return the chartDataForDataTable
	 */
	public JSONObject getChartDataForDataTable() 
	{
		// A new JSONObject is parsed on every call, so edits to the returned object are not
		// stored. With the default "" the parse throws.
		return new JSONObject(this.chartDataForDataTableAsJsonString);
	}

	/**
	 * Sets the chart data for data table.
	 *
	 * @param chartDataForDataTable the chartDataForDataTable to set
	 */
	public void setChartDataForDataTable(JSONObject chartDataForDataTable) 
	{
		// The data is stored as a string so the bean stays Serializable.
		this.chartDataForDataTableAsJsonString = chartDataForDataTable.toString();
	}

	/**
	 * Gets the date when cache data was stored in milliseconds.
	 *
	 * @return the date when cache data was stored in milliseconds
	 */
	public long getDateWhenCacheDataWasStoredInMilliseconds() 
	{
		return dateWhenCacheDataWasStoredInMilliseconds;
	}

	/**
	 * Sets the date when cache data was stored in milliseconds.
	 *
	 * @param dateWhenCacheDataWasStoredInMilliseconds the new date when cache data was stored in milliseconds
	 */
	public void setDateWhenCacheDataWasStoredInMilliseconds(long dateWhenCacheDataWasStoredInMilliseconds) 
	{
		this.dateWhenCacheDataWasStoredInMilliseconds = dateWhenCacheDataWasStoredInMilliseconds;
	}
	
	
}
