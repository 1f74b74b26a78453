/*
 * Describes one issue row for the burn chart data table: its key, its current contribution to
 * scope and to burned, status and type, a parent key, and flags for sprint membership, done state,
 * sub-task, resolution before sprint start and addition during the sprint. The constructor sets
 * every field except the status category, which stays null until setCurrentStatusCategory is
 * called. The type name, status and the two sprint-timing flags have getters only, so they can be
 * set only through the constructor.
 */
package com.teltetro.great.gadgets.common.ws.beans;

public class BurndownBurnupDataTableIssueInfoBean {

	private String issueKey;
	/**
	 * These are boxed and may be null; toString then prints "null" for them.
	 */
	private Double currentContributionToScope;
	private Double currentContributionToBurned;
	private boolean isSubTask;
	private boolean isInSprint;
	private boolean isDone;
	private String currentStatus;
	private String currentStatusCategory;
	private String issueTypeName;
	private String parentKey;
	private boolean wasResolvedBeforeSprintStart;
	private boolean wasAddedDuringSprint;

	public BurndownBurnupDataTableIssueInfoBean(String pIssueKey, Double pCurrentContributionToScope, Double pCurrentContributionToBurned, boolean pIsInSprint, boolean pIsDone, String pCurrentStatus, boolean pIsSubTask, String pIssueTypeName, String pParentKey, boolean pWasResolvedBeforeSprintStart, boolean pWasAddedDuringSprint){
		issueKey = pIssueKey;
		currentContributionToScope = pCurrentContributionToScope;
		currentContributionToBurned = pCurrentContributionToBurned;
		isInSprint = pIsInSprint;
		isDone = pIsDone;
		currentStatus = pCurrentStatus;
		isSubTask = pIsSubTask;
		issueTypeName = pIssueTypeName;
		// A null or empty parent falls back to the issue's own key, so an issue "ABC-1" with
		// parent "" gets parentKey "ABC-1"; parentKey is therefore non-null whenever pIssueKey is.
		if ((pParentKey!=null) && (!pParentKey.isEmpty())){
			parentKey = pParentKey;
		} else {
			parentKey = pIssueKey;
		}
		wasResolvedBeforeSprintStart = pWasResolvedBeforeSprintStart;
		wasAddedDuringSprint = pWasAddedDuringSprint;
	}
	
	public String getIssueKey() {
		return issueKey;
	}

	public void setIssueKey(String issueKey) {
		this.issueKey = issueKey;
	}
	
	public Double getCurrentContributionToScope() {
		return currentContributionToScope;
	}

	public void setCurrentContributionToScope(Double currentContributionToScope) {
		this.currentContributionToScope = currentContributionToScope;
	}

	public Double getCurrentContributionToBurned() {
		return currentContributionToBurned;
	}

	public void setCurrentContributionToBurned(Double currentContributionToBurned) {
		this.currentContributionToBurned = currentContributionToBurned;
	}

	public boolean isSubTask() {
		return isSubTask;
	}

	public void setSubTask(boolean isSubTask) {
		this.isSubTask = isSubTask;
	}
	
	public boolean isInSprint() {
		return isInSprint;
	}

	public void setInSprint(boolean isInSprint) {
		this.isInSprint = isInSprint;
	}

	public boolean isDone() {
		return isDone;
	}

	public void setDone(boolean isDone) {
		this.isDone = isDone;
	}

	public String getIssueTypeName() {
		return issueTypeName;
	}

	public String getParentKey() {
		return parentKey;
	}

	/**
	 * Stores the value as given, without the constructor's fallback, so null or empty can be set
	 * here.
	 */
	public void setParentKey(String parentKey) {
		this.parentKey = parentKey;
	}
	
	public String getCurrentStatus() {
		return currentStatus;
	}

	public String getCurrentStatusCategory() {
		return currentStatusCategory;
	}

	public void setCurrentStatusCategory(String currentStatusCategory) {
		this.currentStatusCategory = currentStatusCategory;
	}

	public boolean isWasResolvedBeforeSprintStart() {
		return wasResolvedBeforeSprintStart;
	}

	public boolean isWasAddedDuringSprint() {
		return wasAddedDuringSprint;
	}

	/**
	 * The first four fields are joined with " | " and the rest with single spaces; the status
	 * category is not included.
	 */
	@Override
	public String toString() {
		return "key: " + getIssueKey() 
				+ " | type: " + getIssueTypeName()
				+ " | status: " + getCurrentStatus()
				+ " | parent: " + getParentKey()
				+ " burned: " + getCurrentContributionToBurned() 
				+ " scope: " + getCurrentContributionToScope()
				+ " isDone: " + isDone()
				+ " isInSprint: " + isInSprint()
				+ " isSubTask: " + isSubTask()
				+ " wasResolvedBeforeSprintStart: " + wasResolvedBeforeSprintStart
				+ " wasAddedDuringSprint: " + wasAddedDuringSprint;
	}
	
}
