package com.teltetro.great.gadgets.common.ws.beans;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class CycleTimeTrendChartBean.
 */
public class CycleTimeTrendChartBean
{
	
	/** The Constant log. */
	private final static Logger log = LoggerFactory.getLogger(CycleTimeTrendChartBean.class);
	
	/** Specifies if the data container was filled with data. */
	private boolean valid;
	
	/** The list containing series of time interval specification values and their cycle time counterpart. */
	private List<SprintVelocityBean> listSprintVelocityBeans;
	
	/** The unit measure in which the average of the cycle times was calculated as well as the elements in the series. */
	private String unitMeasure;
	
	
	/**
	 * Instantiates a new cycle time trend chart bean.
	 */
	public CycleTimeTrendChartBean()
	{
		// Valid by default; producers that find no data are expected to clear the flag.
		valid = true;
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
	 * Gets the list info sprints.
	 *
	 * @return the list info sprints
	 */
	public List<SprintVelocityBean> getListInfoSprints()
	{
		// The internal list is returned directly, so changes made by callers affect this bean.
		return listSprintVelocityBeans;
	}
	
	/**
	 * Sets the list info sprints.
	 *
	 * @param listSprintVelocityBeans the new list info sprints
	 */
	public void setListInfoSprints(List<SprintVelocityBean> listSprintVelocityBeans)
	{
		this.listSprintVelocityBeans = listSprintVelocityBeans;
	}
	
	/**
	 * Gets the unit measure.
	 *
	 * @return the unit measure
	 */
	public String getUnitMeasure()
	{
		return unitMeasure;
	}
	
	/**
	 * Sets the unit measure.
	 *
	 * @param unitMeasure the new unit measure
	 */
	public void setUnitMeasure(String unitMeasure)
	{
		this.unitMeasure = unitMeasure;
	}
	
	/**
	 * Prints the Cycle Time Trend Chart Bean's content (for logging purposes).
	 */
	public void print() 
	{
		log.debug("### Cycle Time Trend Chart Bean Data ###");
		// This throws if the list was never set.
		log.debug("Total Intervals: " + listSprintVelocityBeans.size());
		for(SprintVelocityBean sprint: listSprintVelocityBeans)
		{
			sprint.getSprintInfo().print();
			log.debug("\t Current Cycle Time: " + sprint.getSprintVelocity());
		}
		log.debug("Unit Measure: " + getUnitMeasure());
	}
	
}
