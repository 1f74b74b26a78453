/*
 * Background task that fetches one numeric field for every issue matched by a named Jira filter
 * and reduces the values with the chosen formula. It can then rewrite the result with a math
 * expression in x and exposes it as a formatted string. The setters must be called before execute,
 * which stores the outcome in calculationFieldString for getResult to return. The task passes
 * itself as the paging listener, so issuesRead updates the user-facing progress message while
 * issues are read.
 */
package com.teltetro.great.gadgets.common.tasks;

import com.teltetro.connect.base.rest.client.PaginatedReadListener;
import com.teltetro.connect.base.services.tasks.Task;
import com.teltetro.connect.base.services.tasks.TaskResult;
import com.teltetro.great.gadgets.common.services.JiraRestService;
import com.teltetro.great.gadgets.common.util.JiraUtil;
import com.teltetro.great.gadgets.common.ws.WsModuleGadgetServices;
import com.teltetro.great.gadgets.common.ws.beans.JiraIssueFieldValue;
import com.teltetro.great.gadgets.common.ws.enums.FormulaType;
import com.udojava.evalex.Expression;

import java.math.BigDecimal;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class TaskGetPieChartData extends Task implements PaginatedReadListener {
		
	private String filterName;
	private JiraRestService jiraRestService;
	private WsModuleGadgetServices parentModule;
	/**
	 * Key compared against FormulaType keys to pick sum, average, min or max.
	 */
	private String formula;
	private String calculationField;
	/**
	 * Optional expression in x applied to the reduced value; blank means no transform.
	 */
	private String mathTransform;
	/**
	 * Output of execute, read by getResult.
	 */
	private String calculationFieldString;
	
	
	@Override
	public String getTaskKey() {
		// Space-separated, so tasks with the same URL, filter, field, formula and transform share
		// one key; a null transform appears as the text null.
		return this.getRestConnectionParameters().getJiraBaseUrl() + " " + this.filterName + " " + this.calculationField + " " + this.formula + " " + this.mathTransform;
	}
	
	@Override
	public String getJiraBaseUrl() {
		return getRestConnectionParameters().getJiraBaseUrl();
	}

	@Override
	public TaskResult getResult() {
		TaskResult result = getBaseResult();
		// Null until execute has finished; afterwards either a formatted number or N/A.
		result.setExecutionResult(this.calculationFieldString);
		return result;
	}
	
	@Override
	protected void execute() throws Throwable {
		List<JiraIssueFieldValue> listIssues = this.jiraRestService.getFieldValuesForFilter(this.getRestConnectionParameters(), this.filterName, this.calculationField, this);
		ComputationResult computationResult = null;
		// Any key other than the four FormulaType keys leaves computationResult null, which later
		// yields N/A; a null formula makes equals throw.
		if (this.formula.equals(FormulaType.SUM.getKey())) {
			computationResult = computeSum(listIssues);
		} else if (this.formula.equals(FormulaType.AVERAGE.getKey())) {
			computationResult = computeAverage(listIssues);
		} else if (this.formula.equals(FormulaType.MIN.getKey())) {
			computationResult = computeMin(listIssues);
		} else if (this.formula.equals(FormulaType.MAX.getKey())) {
			computationResult = computeMax(listIssues);
		}
		
		// The transform runs even on an invalid result; that value is only discarded in the next
		// step.
		if (computationResult != null && StringUtils.isNotBlank(this.mathTransform)) {
			computationResult.value = applyMathFormula(this.mathTransform, computationResult.value);
		}
		
		// Fallback for unknown formulas, for an empty list with average, min or max, and for min
		// or max when every value is null.
		this.calculationFieldString = "N/A";
		if (computationResult != null && computationResult.valid) {
			this.calculationFieldString = JiraUtil.getFormatedDouble(computationResult.value);
		}
	}
	
	protected double applyMathFormula(String formula, double value){
        // The double becomes a BigDecimal bound to the variable x, so the formula x*2 with value
        // 3.5 evaluates to 7.
        BigDecimal x = new BigDecimal(value);
        BigDecimal decimalResult = null;
        decimalResult = new Expression(formula).with("x", x).eval();
        double result = decimalResult.doubleValue();
        return result;
	}


	/**
	 * Null field values are skipped; an empty list gives 0 and the result stays valid.
	 */
	protected ComputationResult computeSum(List<JiraIssueFieldValue> listIssues) {
		ComputationResult result = new ComputationResult();
		double sum = 0;
		for (JiraIssueFieldValue issue : listIssues) {
			if (issue.getCalculationFieldValue() != null)
				sum += issue.getCalculationFieldValue();
		}
		result.value = sum;
		return result;
	}
	
	/**
	 * An empty list is marked invalid instead of dividing by zero.
	 */
	protected ComputationResult computeAverage(List<JiraIssueFieldValue> listIssues) {
		ComputationResult result = new ComputationResult();
		double average = 0;
		if (listIssues.size() == 0) {
			result.valid = false;
			return result;
		}
		
		for (JiraIssueFieldValue issue : listIssues) {
			if (issue.getCalculationFieldValue() != null)
				average += issue.getCalculationFieldValue();
		}
		// Null values add nothing but still count in the divisor: values 2, null and 4 give 6 / 3
		// = 2.
		average /= listIssues.size();
		result.value = average;
		return result;
	}
	
	/**
	 * Invalid when the list is empty or every value is null.
	 */
	protected ComputationResult computeMin(List<JiraIssueFieldValue> listIssues) {
		ComputationResult result = new ComputationResult();
		Double firstNonNullValue = findFirstNonNull(listIssues);
		if (listIssues.isEmpty() || firstNonNullValue == null) {
			result.valid = false;
			return result;
		}
		
		// Seeding with the first non-null value keeps nulls out of the comparison: null, 5, 3
		// gives 3.
		double min = firstNonNullValue;
		for (JiraIssueFieldValue issue : listIssues) {
			Double value = issue.getCalculationFieldValue();
			if (value == null)
				continue;
			if (value < min) {
				min = value;
			}
		}
		result.value = min;
		return result;
	}
	
	/**
	 * Mirrors computeMin with the comparison reversed: null, 5, 3 gives 5.
	 */
	protected ComputationResult computeMax(List<JiraIssueFieldValue> listIssues) {
		ComputationResult result = new ComputationResult();
		Double firstNonNullValue = findFirstNonNull(listIssues);
		if (listIssues.isEmpty() || firstNonNullValue == null) {
			result.valid = false;
			return result;
		}
		
		double max = firstNonNullValue;
		for (JiraIssueFieldValue issue : listIssues) {
			Double value = issue.getCalculationFieldValue();
			if (value == null)
				continue;
			if (value > max) {
				max = value;
			}
		}
		result.value = max;
		return result;
	}
	
	/**
	 * Returns null for an empty list or when no issue has a value.
	 */
	protected Double findFirstNonNull(List<JiraIssueFieldValue> listIssues) {
		for (JiraIssueFieldValue issue : listIssues) {
			if (issue.getCalculationFieldValue() != null)
				return issue.getCalculationFieldValue();
		}
		return null;
	}
	
	@Override
	public void issuesRead(Integer numberOfIssues, Integer total) {
		String messageForUser = "Processing";
		if (total != null) {
			messageForUser = "Processing issues: " + numberOfIssues + " of " + total;
		} else {
			messageForUser = "Processing issues: " + numberOfIssues;
		}
		this.setMessageForUser(messageForUser);
	}

	/**
	 * Pairs a computed value with a validity flag; valid starts true and is cleared only by the
	 * empty or all-null checks.
	 */
	public class ComputationResult {
		double value;
		boolean valid = true;
	}
	
	public String getFilterName() {
		return filterName;
	}

	public JiraRestService getJiraRestService() {
		return jiraRestService;
	}

	public WsModuleGadgetServices getParentModule() {
		return parentModule;
	}

	public String getFormula() {
		return formula;
	}
	
	public String getCalculationField() {
		return calculationField;
	}

	public void setFilterName(String filterName) {
		this.filterName = filterName;
	}

	public void setJiraRestService(JiraRestService jiraRestService) {
		this.jiraRestService = jiraRestService;
	}

	public void setParentModule(WsModuleGadgetServices parentModule) {
		this.parentModule = parentModule;
	}

	public void setFormula(String formula) {
		this.formula = formula;
	}

	public void setCalculationField(String calculationField) {
		this.calculationField = calculationField;
	}

	public void setMathTransform(String mathTransform) {
		this.mathTransform = mathTransform;
	}

}
