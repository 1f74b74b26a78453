/*
 * Holds the Wallboard Gadget data: issues grouped by column key, the configuration of each column,
 * the sprints and the swim lanes. The constructor marks the bean valid and creates empty ordered
 * containers, so callers can add entries without any setter. The setters replace those containers
 * outright.
 */
package com.teltetro.great.gadgets.common.ws.beans;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class contains the data for Wallboard Gadget.
 */
public class WallboardGadgetBean {
	
	private static final Logger log = LoggerFactory.getLogger(WallboardGadgetBean.class);
	
	private boolean valid;
	/**
	 * Both column maps use a string column key: one maps it to the column's issues, the other to
	 * its configuration.
	 */
	Map<String, List<IssueInfoBean>> mapColumnsWithIssues;
	Map<String, AgileBoardColumnBean> mapColumnsWithConfiguration;
	List<SprintInfoBean> listSprintsInfo;
	Map<String,SwimLaneBean> mapSwimLanes;
	
	public WallboardGadgetBean() {
		this.valid = true;
		// LinkedHashMap keeps insertion order, so columns and swim lanes come back in the order
		// they were added.
		this.mapColumnsWithIssues = new LinkedHashMap<>();
		this.mapColumnsWithConfiguration = new LinkedHashMap<>();
		this.listSprintsInfo = new ArrayList<>();
		this.mapSwimLanes = new LinkedHashMap<>();
	}
	
	public boolean isValid() {
		return valid;
	}
	
	public void setValid(boolean valid) {
		this.valid = valid;
	}

	public Map<String, List<IssueInfoBean>> getMapColumnsWithIssues() {
		return mapColumnsWithIssues;
	}

	/**
	 * Replaces the map made by the constructor; the passed map then decides the iteration order.
	 */
	public void setMapColumnsWithIssues(Map<String, List<IssueInfoBean>> mapColumnsWithIssues) {
		this.mapColumnsWithIssues = mapColumnsWithIssues;
	}

	public Map<String, AgileBoardColumnBean> getMapColumnsWithConfiguration() {
		return mapColumnsWithConfiguration;
	}

	public void setMapColumnsWithConfiguration(Map<String, AgileBoardColumnBean> mapColumnsWithConfiguration) {
		this.mapColumnsWithConfiguration = mapColumnsWithConfiguration;
	}

	public List<SprintInfoBean> getListSprintsInfo() {
		return listSprintsInfo;
	}

	public void setListSprintsInfo(List<SprintInfoBean> listSprintsInfo) {
		this.listSprintsInfo = listSprintsInfo;
	}
	
	public Map<String, SwimLaneBean> getMapSwimLanes() {
		return mapSwimLanes;
	}

	public void setMapSwimLanes(Map<String, SwimLaneBean> mapSwimLanes) {
		this.mapSwimLanes = mapSwimLanes;
	}

	public void print() {
		// Logs only the heading, not the bean's contents.
		log.debug("### Wallboard Gadget Bean Data ###");
	}
	
}
