package com.teltetro.great.gadgets.common.ws.beans;

/**
 * This class contains information about a sprint ({@link SprintInfoBean}) along with the velocity of the sprint.
 */
public class SprintVelocityBean {

	private SprintInfoBean sprintInfo;
	private double sprintVelocity;
	
	/**
	 * The sprint bean is held by reference, not copied.
	 */
	public SprintVelocityBean(SprintInfoBean sprintInfo , double sprintVelocity) {
		super();
		this.sprintInfo = sprintInfo;
		this.sprintVelocity = sprintVelocity;
	}
	
	public SprintInfoBean getSprintInfo() {
		return sprintInfo;
	}
	public void setSprintInfo(SprintInfoBean sprintInfo) {
		this.sprintInfo = sprintInfo;
	}
	public double getSprintVelocity() {
		return sprintVelocity;
	}
	public void setSprintVelocity(double sprintVelocity) {
		this.sprintVelocity = sprintVelocity;
	}
	
	
	
}
