package com.teltetro.great.gadgets.common.ws.beans;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * The Class CumulativeFlowChartBean representing the collection of series used as the CFD chart data.
 * The SerieBeans from the list are respecting the order they have so that they can be displayed as a Cumulative Flow Diagram
 * (each serie containing the data of a specific column status. Each Serie Bean represents one column).
 */
public class CumulativeFlowChartBean implements Serializable
{
	
	/** The Constant serialVersionUID. */
		private static final long serialVersionUID = 1L;
	
	/**  Specifies if the data container was filled with data. */
	private boolean valid;
	
	/**  The data series displayed in the CFD chart (each serie representing the data of a specific column). */
	private List<SerieBean> listSeriesInDisplayOrder;
	
	/** One serie containing the categories (labels) of the X axis of the chart. */
	private SerieBean serieOxLabels;
	
	/** The encoded string formed with the issues IDs */
	private String issuesIDsEncoded;
		
	/**
	 * The contructor
	 * 
	 * @param serieOxLabels
	 * @param listSeriesInDisplayOrder
	 */
	public CumulativeFlowChartBean(SerieBean serieOxLabels, List<SerieBean> listSeriesInDisplayOrder)
	{
		this.serieOxLabels = serieOxLabels;
		// The list is stored by reference, not copied, so later changes made by the caller show up
		// in this bean.
		this.listSeriesInDisplayOrder = listSeriesInDisplayOrder;
		
		// Set only by this constructor; callers that find no data are expected to clear it through
		// setValid(false).
		this.valid = true;
	}
	
	/**
	 * Checks if is valid.
	 *
	 * @return true, if is valid
	 */
	public boolean isValid()
	{
		return valid;
	}
	
	/**
	 * Sets the valid.
	 *
	 * @param valid the new valid
	 */
	public void setValid(boolean valid)
	{
		this.valid = valid;
	}
	
	/**
	 * Gets the list series in display order.
	 *
	 * @return the list series in display order
	 */
	public List<SerieBean> getListSeriesInDisplayOrder()
	{
		return listSeriesInDisplayOrder;
	}
	
	/**
	 * Sets the list series in display order.
	 *
	 * @param listSeriesInDisplayOrder the new list series in display order
	 */
	public void setListSeriesInDisplayOrder(List<SerieBean> listSeriesInDisplayOrder)
	{
		this.listSeriesInDisplayOrder = listSeriesInDisplayOrder;
	}
	
	/**
	 * Gets the serie OX labels.
	 *
	 * @return the serie OX labels
	 */
	public SerieBean getSerieOxLabels()
	{
		return serieOxLabels;
	}
	
	/**
	 * Sets the serie OX labels.
	 *
	 * @param serieOxLabels the new serie OX labels
	 */
	public void setSerieOxLabels(SerieBean serieOxLabels)
	{
		this.serieOxLabels = serieOxLabels;
	}

	/**
	 * @return the issuesIDsEncoded
	 */
	public String getIssuesIDsEncoded() 
	{
		return issuesIDsEncoded;
	}

	/**
	 * @param issuesIDsEncoded the issuesIDsEncoded to set
	 */
	public void setIssuesIDsEncoded(String issuesIDsEncoded) 
	{
		this.issuesIDsEncoded = issuesIDsEncoded;
	}
	
	
	@Override
	public String toString()
	{
		// Only the class name and identity hash are printed, because no fields are appended to the
		// builder.
		ToStringBuilder builder = new ToStringBuilder(this);
		return builder.toString();
	}
}
