/*
 * Holds one Jira sprint's id, state, name and date strings together with its story point totals,
 * chart data and a cache timestamp. The dates and identity come either from explicit constructor
 * values or from a sprint JSON object. The story point, chart and cache fields are filled
 * afterwards through setters. Chart data is kept as a JSON string and turned back into a
 * JSONObject on each read, and toString and print produce a text dump and a debug-log dump of the
 * fields.
 */
package com.teltetro.great.gadgets.common.ws.beans;

import java.io.Serializable;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class represents the information about a Jira sprint along with story points related information about the sprint. 
 *
 */
public class SprintInfoBean implements Serializable{

	private static final long serialVersionUID = 1L;

	private static final Logger log = LoggerFactory.getLogger(SprintInfoBean.class);

	private int id;
	/**
	 * Set only by the seven-argument constructor; the other two constructors leave it null.
	 */
	private String idString;
	private String state;
	private String name;

	private String startDate;
	private String endDate;
	private String completeDate;

	/**
	 * Each story point total starts at 0.0 and changes only through its setter.
	 */
	private double storyPointsInitiallyCommitted;
	private double storyPointsFinallyCommitted;
	private double storyPointsBurned;
	private double storyPointsAdded;
	private double storyPointsRemoved;

	/**
	 * The chart JSON is stored as a String; unlike an org.json JSONObject, a String is
	 * Serializable, so this Serializable bean keeps serializable state.
	 */
	private String chartDataForDataTableAsJsonString = "";

	/**
	 * Package-private and -1 until setDateWhenCacheDataWasStoredInMilliseconds is called.
	 */
	long dateWhenCacheDataWasStoredInMilliseconds = -1;

	public SprintInfoBean(int id, String state, String name, String startDate, String endDate, String completeDate) {
		super();
		this.id = id;
		this.state = state;
		this.name = name;
		this.startDate = startDate;
		this.endDate = endDate;
		this.completeDate = completeDate;
	}

	public SprintInfoBean(int id, String idString, String state, String name, String startDate, String endDate, String completeDate) {
		super();
		this.idString = idString;
		this.id = id;
		this.state = state;
		this.name = name;
		this.startDate = startDate;
		this.endDate = endDate;
		this.completeDate = completeDate;
	}

	/**
	 * id, state and name are required: getInt and getString throw JSONException when a key is
	 * missing. The dates are optional and stay null when their key is absent or holds JSON null.
	 */
	public SprintInfoBean(JSONObject jsonSprint) throws JSONException {

		id = jsonSprint.getInt("id");
		state = jsonSprint.getString("state");
		name = jsonSprint.getString("name");
		
		//Get start date
		if(jsonSprint.has("activatedDate") && !jsonSprint.isNull("activatedDate")) {
			// activatedDate takes priority: when both keys hold values, startDate receives the
			// activatedDate value, and the startDate key is read only when activatedDate is
			// missing or null.
			startDate = jsonSprint.getString("activatedDate");  
		}
		else if(jsonSprint.has("startDate") && !jsonSprint.isNull("startDate")) {
			startDate = jsonSprint.getString("startDate");  
		}
		
		//Get end and complete dates
		if(jsonSprint.has("endDate") && !jsonSprint.isNull("endDate")) {
			endDate = jsonSprint.getString("endDate");  
		}
		if(jsonSprint.has("completeDate") && !jsonSprint.isNull("completeDate")) {
			completeDate = jsonSprint.getString("completeDate");  
		}

	}

	public int getId() {
		return id;
	}
	
	public String getIdString() {
		return idString;
	}

	public String getState() {
		return state;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getStartDate() {
		return startDate;
	}

	public String getEndDate() {
		return endDate;
	}

	public String getCompleteDate() {
		return completeDate;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

	public void setCompleteDate(String completeDate) {
		this.completeDate = completeDate;
	}
	
	/**
	 * Returns the date when the sprint was completed as {@link DateTime} object.
	 */
	public DateTime getCompleteDateAsDateTime() {
		// The string goes to Joda's Object constructor, which parses ISO-8601 text; a null
		// completeDate yields the current time instead of failing.
		return new DateTime(completeDate);
	}

	public double getStoryPointsInitiallyCommitted() {
		return storyPointsInitiallyCommitted;
	}

	public void setStoryPointsInitiallyCommitted(double storyPointsInitiallyCommitted) {
		this.storyPointsInitiallyCommitted = storyPointsInitiallyCommitted;
	}

	public double getStoryPointsFinallyCommitted() {
		return storyPointsFinallyCommitted;
	}

	public void setStoryPointsFinallyCommitted(double storyPointsFinallyCommitted) {
		this.storyPointsFinallyCommitted = storyPointsFinallyCommitted;
	}

	public double getStoryPointsBurned() {
		return storyPointsBurned;
	}

	public void setStoryPointsBurned(double storyPointsBurned) {
		this.storyPointsBurned = storyPointsBurned;
	}

	public JSONObject getChartDataForDataTable() {
		// Parses the stored string again on every call, so each call returns a separate
		// JSONObject; setChartDataForDataTable has to run first.
		return new JSONObject(chartDataForDataTableAsJsonString);
	}

	public void setChartDataForDataTable(JSONObject chartDataForDataTable) {
		// Only the string form is kept, so later changes to the passed object do not reach this
		// bean.
		this.chartDataForDataTableAsJsonString = chartDataForDataTable.toString();
	}

	public double getStoryPointsAdded() {
		return storyPointsAdded;
	}

	public void setStoryPointsAdded(double storyPointsAdded) {
		this.storyPointsAdded = storyPointsAdded;
	}

	public double getStoryPointsRemoved() {
		return storyPointsRemoved;
	}

	public void setStoryPointsRemoved(double storyPointsRemoved) {
		this.storyPointsRemoved = storyPointsRemoved;
	}

	@Override
	public String toString() {
		//Not a clean-code fashion implementation but useful for debugging. 
		String seperator = "; ";
		// idString and the chart data are left out of this text.
		String result = "";
		result += "id = " + id + seperator;
		result += "name = " + name + seperator;
		result += "state = " + state + seperator;
		result += "startDate = " + startDate + seperator;
		result += "endDate = " + endDate + seperator;
		result += "completeDate = " + completeDate + seperator;
		result += "storyPointsInitiallyCommitted = " + storyPointsInitiallyCommitted + seperator;
		result += "storyPointsFinallyCommitted = " + storyPointsFinallyCommitted + seperator;
		result += "storyPointsBurned = " + storyPointsBurned + seperator;
		result += "storyPointsAdded = " + storyPointsAdded + seperator;
		result += "storyPointsRemoved = " + storyPointsRemoved + seperator;
		result += "dateWhenCacheDataWasStoredInMilliseconds = " + dateWhenCacheDataWasStoredInMilliseconds;
		return result;
	}

	public void print() {
		// Logged at debug level only; the DateTime line below calls getCompleteDateAsDateTime, so
		// a null completeDate prints as the current time.
		log.debug("Sprint: " + getName());
		log.debug("\t Id: " + getId());
		log.debug("\t Start Date: " + getStartDate());
		log.debug("\t End Date: " + getEndDate());
		log.debug("\t Complete Date: " + getCompleteDate());
		log.debug("\t Complete Date as DateTime: " + getCompleteDateAsDateTime());
		log.debug("\t SP Initial Scope: " + getStoryPointsInitiallyCommitted());
		log.debug("\t SP Final Scope: " + getStoryPointsFinallyCommitted());
		log.debug("\t SP Burned: " + getStoryPointsBurned());
		log.debug("\t SP Added: " + getStoryPointsAdded());
		log.debug("\t SP Removed: " + getStoryPointsRemoved());
	}

	/**
	 * @return the dateWhenCacheDataWasStoredInMilliseconds
	 */
	public long getDateWhenCacheDataWasStoredInMilliseconds() {
		return dateWhenCacheDataWasStoredInMilliseconds;
	}

	/**
	 * @param dateWhenCacheDataWasStoredInMilliseconds the dateWhenCacheDataWasStoredInMilliseconds to set
	 */
	public void setDateWhenCacheDataWasStoredInMilliseconds(long dateWhenCacheDataWasStoredInMilliseconds) {
		this.dateWhenCacheDataWasStoredInMilliseconds = dateWhenCacheDataWasStoredInMilliseconds;
	}


}
