/*
 * Carries one burn chart result as a serializable bean: several SerieBean series, the issue rows
 * for the data table, sprint details, velocity results, four JQL strings for clickable links and
 * start and end dates. Callers fill it through setters and read it back through getters. The only
 * logic is in the JQL setters, which store what JiraUtil.cleanJQL returns instead of the argument,
 * and in toString, which prints the series, JQL strings and dates but leaves out validity, issue
 * IDs, velocity info, the issue list and sprint info. BurnChartCachedBean copies the scope series,
 * burned series and issue IDs out of it.
 */
package com.teltetro.great.gadgets.common.ws.beans;

import com.teltetro.great.gadgets.common.util.JiraUtil;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.lang3.builder.ToStringBuilder;

public class BurnChartBean implements Serializable {
	
	/**
	 * Fixed serial version so Java serialization accepts streams written with this value;
	 * serializing an instance also needs every non-null object it references, such as the
	 * SerieBean series, the list contents and SprintInfoBean, to be serializable at runtime.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Starts true, so a bean counts as valid unless a caller calls setValid(false); toString does
	 * not print this flag.
	 */
	private boolean valid=true;
	
	private SerieBean serieOxLabels;
	private SerieBean serieCurrentScope;
	private SerieBean serieBurned;
	private SerieBean serieIdealBurnDown;
	private SerieBean serieIdealBurnUp;
	private SerieBean serieRemaining;
	private SerieBean serieDaysOff;
	private SerieBean serieForecastBurndown;
	private SerieBean serieForecastBurnup;
	private SerieBean serieForecastRemaining;
	private SerieBean serieForecastBurned;
	private SerieBean serieForecastScope;
	/**
	 * Encoded string of issue IDs, stored and returned unchanged here; BurnChartCachedBean copies
	 * it and compares it in hasSameContentAs.
	 */
	private String issuesIDsEncoded;
	
	/**
	 * Written only through setVelocityCalculationInfoForScope, whose parameter name differs from
	 * the field's, and not printed by toString.
	 */
	private PreviousVelocityCalculationResultBean velocityCalculationInfoForScope;
	private PreviousVelocityCalculationResultBean velocityCalculationInfo;
	
	/**
	 * The setter stores the caller's list reference itself, so later changes to that list show
	 * through this bean.
	 */
	private List<BurndownBurnupDataTableIssueInfoBean> listIssuesForDataTable;
	
	private SprintInfoBean sprintInfo;
	
	/**
	 * Each of the four JQL fields holds only what its setter got back from JiraUtil.cleanJQL, so a
	 * getter may return text that differs from what was passed in.
	 */
	private String jqlForCurrentClickableLink;
	private String jqlForScopeClickableLink;
	private String jqlForBurnedClickableLink;
	private String jqlForRemainingClickableLink;
	
	/**
	 * Both dates are kept as plain strings with no parsing or format check.
	 */
	private String startDate;
	private String endDate;	
	
	public boolean isValid() {
		return valid;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}

	public SerieBean getSerieOxLabels() {
		return serieOxLabels;
	}

	public void setSerieOxLabels(SerieBean serieOxLabels) {
		this.serieOxLabels = serieOxLabels;
	}

	public SerieBean getSerieCurrentScope() {
		return serieCurrentScope;
	}

	public void setSerieCurrentScope(SerieBean serieCurrentScope) {
		this.serieCurrentScope = serieCurrentScope;
	}

	public SerieBean getSerieBurned() {
		return serieBurned;
	}

	public void setSerieBurned(SerieBean serieBurned) {
		this.serieBurned = serieBurned;
	}

	public SerieBean getSerieIdealBurnDown() {
		return serieIdealBurnDown;
	}

	public void setSerieIdealBurnDown(SerieBean serieIdealBurnDown) {
		this.serieIdealBurnDown = serieIdealBurnDown;
	}

	public SerieBean getSerieIdealBurnUp() {
		return serieIdealBurnUp;
	}

	public void setSerieIdealBurnUp(SerieBean serieIdealBurnUp) {
		this.serieIdealBurnUp = serieIdealBurnUp;
	}

	public SerieBean getSerieRemaining() {
		return serieRemaining;
	}

	public void setSerieRemaining(SerieBean serieRemaining) {
		this.serieRemaining = serieRemaining;
	}

	public SerieBean getSerieDaysOff() {
		return serieDaysOff;
	}

	public void setSerieDaysOff(SerieBean serieDaysOff) {
		this.serieDaysOff = serieDaysOff;
	}

	public String getIssuesIDsEncoded() {
		return issuesIDsEncoded;
	}

	public void setIssuesIDsEncoded(String issuesIDsEncoded) {
		this.issuesIDsEncoded = issuesIDsEncoded;
	}

	public SerieBean getSerieForecastBurndown() {
		return serieForecastBurndown;
	}

	public void setSerieForecastBurndown(SerieBean serieForecastBurndown) {
		this.serieForecastBurndown = serieForecastBurndown;
	}

	public SerieBean getSerieForecastBurnup() {
		return serieForecastBurnup;
	}

	public void setSerieForecastBurnup(SerieBean serieForecastBurnup) {
		this.serieForecastBurnup = serieForecastBurnup;
	}

	public SerieBean getSerieForecastRemaining() {
		return serieForecastRemaining;
	}

	public void setSerieForecastRemaining(SerieBean serieForecastRemaining) {
		this.serieForecastRemaining = serieForecastRemaining;
	}

	public SerieBean getSerieForecastBurned() {
		return serieForecastBurned;
	}

	public void setSerieForecastBurned(SerieBean serieForecastBurned) {
		this.serieForecastBurned = serieForecastBurned;
	}

	public void setSerieForecastScope(SerieBean serieForecastScope) {
		this.serieForecastScope = serieForecastScope;
	}	

	public PreviousVelocityCalculationResultBean getVelocityCalculationInfo() {
		return velocityCalculationInfo;
	}

	public void setVelocityCalculationInfo(PreviousVelocityCalculationResultBean velocityCalculationInfo) {
		this.velocityCalculationInfo = velocityCalculationInfo;
	}
	
	public void setVelocityCalculationInfoForScope(PreviousVelocityCalculationResultBean scopeForecastCalculationInfo) {
		this.velocityCalculationInfoForScope = scopeForecastCalculationInfo;
	}

	public List<BurndownBurnupDataTableIssueInfoBean> getListIssuesForDataTable() {
		return listIssuesForDataTable;
	}

	public void setListIssuesForDataTable(List<BurndownBurnupDataTableIssueInfoBean> listIssuesForDataTable) {
		this.listIssuesForDataTable = listIssuesForDataTable;
	}	

	public SprintInfoBean getSprintInfo() {
		return sprintInfo;
	}

	public void setSprintInfo(SprintInfoBean sprintInfo) {
		this.sprintInfo = sprintInfo;
	}

	public void setJqlForScopeClickableLink(String jqlForScopeClickableLink) {
		// The cleaned value replaces the argument; whatever cleanJQL returns for the input, null
		// included, becomes the field value.
		this.jqlForScopeClickableLink = JiraUtil.cleanJQL(jqlForScopeClickableLink);
	}
	
	public String getJqlForScopeClickableLink() {
		return jqlForScopeClickableLink;
	}

	public void setJqlForBurnedClickableLink(String jqlForBurnedClickableLink) {
		this.jqlForBurnedClickableLink = JiraUtil.cleanJQL(jqlForBurnedClickableLink);
	}
	
	public String getJqlForBurnedClickableLink() {
		return jqlForBurnedClickableLink;
	}

	
	
	public void setJqlForRemainingClickableLink(String jqlForRemainingClickableLink) {
		this.jqlForRemainingClickableLink = JiraUtil.cleanJQL(jqlForRemainingClickableLink);
	}

	public String getJqlForRemainingClickableLink() {
		return jqlForRemainingClickableLink;
	}

	public void setJqlForCurrentClickableLink(String jqlForCurrentClickableLink) {
		this.jqlForCurrentClickableLink = JiraUtil.cleanJQL(jqlForCurrentClickableLink);
	}
	
	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}
	
	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}
	
	@Override
	public String toString() {
		
		// With the default ToStringBuilder style the output is the class name and identity hash
		// followed by name=value pairs in the order appended below, and null fields print as
		// <null>.
		ToStringBuilder builder = new ToStringBuilder(this);
		builder.append("serieOxLabels",serieOxLabels);
		builder.append("serieCurrentScope",serieCurrentScope);
		builder.append("serieBurned",serieBurned);
		builder.append("serieIdealBurnDown",serieIdealBurnDown);
		builder.append("serieIdealBurnUp",serieIdealBurnUp);
		builder.append("serieRemaining",serieRemaining);
		builder.append("serieDaysOff",serieDaysOff);
		builder.append("serieForecastBurndown", serieForecastBurndown);
		builder.append("serieForecastBurnup", serieForecastBurnup);
		builder.append("serieForecastRemaining", serieForecastRemaining);
		builder.append("serieForecastBurned", serieForecastBurned);
		builder.append("serieForecastScope", serieForecastScope);
		
		builder.append("jqlForCurrentClickableLink", jqlForCurrentClickableLink);
		builder.append("jqlForScopeClickableLink", jqlForScopeClickableLink);
		builder.append("jqlForBurnedClickableLink", jqlForBurnedClickableLink);
		builder.append("jqlForRemainingClickableLink", jqlForRemainingClickableLink);
		
		builder.append("endDate", endDate);
		builder.append("startDate", startDate);
		
		return builder.toString();
	}
	
}
