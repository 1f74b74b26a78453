package com.teltetro.great.gadgets.common.ws.beans;

/**
 * Represents a timezone identified by a value, a name and a GMT id.
 */
public class Timezones {
	
	/**
	 * The fields are package private and are read and written only through the plain accessors.
	 */
	double timeZoneValue;
	String timeZoneName;
	String gmtId;
	
	public String getGmtId() {
		return gmtId;
	}
	public void setGmtId(String gmtId) {
		this.gmtId = gmtId;
	}
	public double getTimeZoneValue() {
		return timeZoneValue;
	}
	public void setTimeZoneValue(double timeZoneValue) {
		this.timeZoneValue = timeZoneValue;
	}
	public String getTimeZoneName() {
		return timeZoneName;
	}
	public void setTimeZoneName(String timeZoneName) {
		this.timeZoneName = timeZoneName;
	}
	
	

}
