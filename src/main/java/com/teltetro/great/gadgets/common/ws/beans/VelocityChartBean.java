/*
 * Holds the Velocity Chart data: a validity flag, the per-sprint velocities, their average and a
 * backlog JSON object. The backlog is stored as a string and rebuilt on each read, and print
 * writes the sprint list and average to the debug log.
 */
package com.teltetro.great.gadgets.common.ws.beans;

import java.util.List;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class contains the data for the Velocity Chart.
 */
public class VelocityChartBean {
	
	private static final Logger log = LoggerFactory.getLogger(VelocityChartBean.class);
	
	private boolean valid;
	private List<SprintVelocityBean> listSprintVelocityBeans;
	/**
	 * Boxed Double, so it stays null until setAverageVelocity is called.
	 */
	private Double averageVelocity;
	private String backlogAsJsonString = "";

	public VelocityChartBean() {
		valid = true;
	}
	
	public boolean isValid() {
		return valid;
	}
	
	public void setValid(boolean valid) {
		this.valid = valid;
	}

	public List<SprintVelocityBean> getListInfoSprints() {
		return listSprintVelocityBeans;
	}

	public void setListInfoSprints(List<SprintVelocityBean> listSprintVelocityBeans) {
		this.listSprintVelocityBeans = listSprintVelocityBeans;
	}

	public Double getAverageVelocity() {
		return averageVelocity;
	}

	public void setAverageVelocity(Double averageVelocity) {
		this.averageVelocity = averageVelocity;
	}

	public void print() {
		log.debug("### Velocity Chart Bean Data ###");
		
		// Needs setListInfoSprints to have run first, and each entry's sprint info must be set,
		// since every one is printed.
		log.debug("Total Sprints: " + listSprintVelocityBeans.size());
		for(SprintVelocityBean sprint: listSprintVelocityBeans) {
			sprint.getSprintInfo().print();
			log.debug("\t Current Velocity: " + sprint.getSprintVelocity());
		}
		log.debug("Calculated Velocity: " + getAverageVelocity());
		
	}

	public JSONObject getBacklog() {
		// Rebuilt from the stored string on each call; setBacklog must run first.
		return new JSONObject(backlogAsJsonString);
	}

	public void setBacklog(JSONObject backlog) {
		this.backlogAsJsonString = backlog.toString();
	}
	
}
