/*
 * Holds the result of a velocity calculation: a validity flag, velocity per day and per interval,
 * interval length and count, an ideal velocity per interval, messages for the user and an ETA. A
 * new instance is invalid, with zero numbers, empty messages and a null ETA until the setters run.
 * Two constants, a 0.25 fraction and the "???" ETA identifier, have getters but no setters.
 * toString reports only the two calculated velocities.
 */
package com.teltetro.great.gadgets.common.ws.beans;

public class PreviousVelocityCalculationResultBean {
	
	private boolean isValid = false;
	private float calculatedCurrentVelocityPerDay = 0;
	private int intervalDurationInDays = 0;
	private int intervalsUsedForCalculation = 0;
	private float idealVelocityPerInterval = 0;
	private String messageForUser = "";
	private String messageForUserJSONObject = "";
	/**
	 * Null until setEta is called, unlike the message fields, which start as "".
	 */
	private String eta;
	private final String etaIdentifier = "???";
	/**
	 * Fixed at 0.25 for every instance and readable only through its getter.
	 */
	private final float minPercentRequiredFromIdealVelocity = 0.25f;
	/**
	 * No initializer, so it starts at 0.0f until set.
	 */
	private float calculatedCurrentVelocityPerInterval;
	
	public boolean isValid() {
		return isValid;
	}
	public void setValid(boolean isValid) {
		this.isValid = isValid;
	}
	public float getCalculatedCurrentVelocityPerDay() {
		return calculatedCurrentVelocityPerDay;
	}
	public void setCalculatedCurrentVelocityPerDay(float velocityPerDay) {
		this.calculatedCurrentVelocityPerDay = velocityPerDay;
	}
	
	public int getIntervalDurationInDays() {
		return intervalDurationInDays;
	}
	public void setIntervalDurationInDays(int intervalDurationInDays) {
		this.intervalDurationInDays = intervalDurationInDays;
	}
	public int getIntervalsUsedForCalculation() {
		return intervalsUsedForCalculation;
	}
	public void setIntervalsUsedForCalculation(int intervalsUsedForCalculation) {
		this.intervalsUsedForCalculation = intervalsUsedForCalculation;
	}
	/**
	 * Returns the float field widened to a double.
	 */
	public double getIdealVelocityPerInterval() {
		return idealVelocityPerInterval;
	}
	public void setIdealVelocityPerInterval(float idealVelocityPerInterval) {
		this.idealVelocityPerInterval = idealVelocityPerInterval;
	}
	public String getMessageForUser() {
		return messageForUser;
	}
	public void setMessageForUser(String messageForUser) {
		this.messageForUser = messageForUser;
	}
	public void setMessageForUserJSONObject(String messageForUserJSONObject) {
		this.messageForUserJSONObject = messageForUserJSONObject;
	}
	public float getMinPercentRequiredFromIdealVelocity() {			
		return minPercentRequiredFromIdealVelocity;
	}
	public void setCalculatedCurrentVelocityPerInterval(
			float averageVelocityPerInterval) {
		this.calculatedCurrentVelocityPerInterval = averageVelocityPerInterval;
	}
	
	public float getCalculatedCurrentVelocityPerInterval()
	{
		return calculatedCurrentVelocityPerInterval; 
	}
	
	public String getEta() {
		return eta;
	}
	
	public void setEta(String eta) {
		this.eta = eta;
	}

	public String getEtaIdentifier() {
		return etaIdentifier;
	}
	
	
	@Override
	public String toString() {
		// Example: 1.5 per day and 7.5 per interval give "Velocity per Day = 1.5\n Velocity per
		// Interval = 7.5".
		String result = "Velocity per Day = " + this.getCalculatedCurrentVelocityPerDay();
		result = result + "\n Velocity per Interval = " + this.getCalculatedCurrentVelocityPerInterval();
		return result;
		
	}
	

}
