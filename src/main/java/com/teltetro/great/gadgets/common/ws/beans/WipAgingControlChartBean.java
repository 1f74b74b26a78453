/*
 * Holds the data for the WIP aging control chart: a validity flag, the band series in display
 * order, the board columns with their WIP limits, sprint information and a unit of measure.
 * Callers fill it through setters, and print writes the sprint, unit and bands to the debug log.
 */
package com.teltetro.great.gadgets.common.ws.beans;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class contains the data rendered in Wip Aging Control Chart.
 */
public class WipAgingControlChartBean {

	private static final Logger log = LoggerFactory.getLogger(WipAgingControlChartBean.class);
	
	/**
	 * Starts as true; only setValid changes it.
	 */
	private boolean valid = true;
	private List<SerieBean> listBandsInDisplayOrderWithMappedStatusIds;
	private List<AgileBoardColumnBean> listBoardColumnsWithWIPLimits;
	/**
	 * Typed as SprintVelocityBean, so print reaches the sprint through getSprintInfo.
	 */
	private SprintVelocityBean infoBean;
	private String unitMeasure;
	
	public boolean isValid() {
		return valid;
	}
	
	public void setValid(boolean valid) {
		this.valid = valid;
	}
	
	public SprintVelocityBean getInfoBean() {
		return infoBean;
	}
	
	public void setInfoBean(SprintVelocityBean infoBean) {
		this.infoBean = infoBean;
	}
	
	public String getUnitMeasure() {
		return unitMeasure;
	}

	public void setUnitMeasure(String unitMeasure) {
		this.unitMeasure = unitMeasure;
	}

	public List<SerieBean> getListBandsInDisplayOrderWithMappedStatusIds() {
		return listBandsInDisplayOrderWithMappedStatusIds;
	}

	public void setListBandsInDisplayOrderWithMappedStatusIds(List<SerieBean> listBandsInDisplayOrderWithMappedStatusIds) {
		this.listBandsInDisplayOrderWithMappedStatusIds = listBandsInDisplayOrderWithMappedStatusIds;
	}
	
	public void setListBoardColumnsWithWIPLimits(List<AgileBoardColumnBean> listBoardColumnsWithWIPLimits) {
		this.listBoardColumnsWithWIPLimits = listBoardColumnsWithWIPLimits;
	}
	
	public void print() {
		log.debug("### Wip Aging Control Chart Bean Data ###");
		
		// infoBean and the band list must be set before print runs; each band is logged through
		// SerieBean.toString, which gives the name followed by comma-separated values.
		infoBean.getSprintInfo().print();
		
		log.debug("Unit Measure: " + getUnitMeasure());
		
		//Print the range bands
		log.debug("Bands with mapped statuses:");
		for( SerieBean serie : listBandsInDisplayOrderWithMappedStatusIds) {
			log.debug(serie.toString());
		}
		
	}
	
}
