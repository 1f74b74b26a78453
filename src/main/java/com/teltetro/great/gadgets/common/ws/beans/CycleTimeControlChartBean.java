package com.teltetro.great.gadgets.common.ws.beans;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class CycleTimeControlChartBean representing the data used to display the information of the Cycle Time Control Chart.
 */
public class CycleTimeControlChartBean
{
	
	/** The Constant log. */
	private final static Logger log = LoggerFactory.getLogger(CycleTimeTrendChartBean.class);
	
	/** Specifies if the data container was filled with data. */
	private boolean valid;
	
	/** Bean containing information related to a time interval (sprint). */
	private SprintVelocityBean infoBean;
	
	/** The unit measure in which the average of the cycle times was calculated as well as the elements in the series. */
	private String unitMeasure;
	
	
	/**
	 * Instantiates a new cycle time control chart bean.
	 */
	public CycleTimeControlChartBean()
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
	 * Gets the info bean.
	 *
	 * @return the info bean
	 */
	public SprintVelocityBean getInfoBean()
	{
		return infoBean;
	}
	
	/**
	 * Sets the info bean.
	 *
	 * @param infoBean the new info bean
	 */
	public void setInfoBean(SprintVelocityBean infoBean)
	{
		this.infoBean = infoBean;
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
	 * Prints the Cycle Time Control Chart Bean's content (for logging purposes).
	 */
	public void print() 
	{
		log.debug("### Cycle Time Control Chart Bean Data ###");
		// This throws a NullPointerException if infoBean was never set. The sprint information is
		// printed through its own print method, not through this logger.
		infoBean.getSprintInfo().print();
		log.debug("Unit Measure: " + getUnitMeasure());
	}
	
}
