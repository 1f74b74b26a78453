/*
 * Computes variables named a to i from issue data and evaluates math formulas over them, giving a
 * list of result strings. Setters fill parallel arrays indexed by variable or formula position.
 * For each enabled variable, execute builds a JQL from its data source plus the optional extra
 * filter, computes the chosen field through JiraRestService and stores a ComputationResult. Each
 * enabled formula is then checked and evaluated with those values. The strings are published
 * through an AtomicReference that getResult reads, while getTaskKey derives a key string from the
 * same inputs.
 */
package com.teltetro.great.gadgets.common.tasks;

import com.teltetro.connect.base.rest.client.RestConnectionParams;
import com.teltetro.connect.base.rest.client.exceptions.HttpRequestException;
import com.teltetro.connect.base.services.SystemResourcesService;
import com.teltetro.connect.base.services.tasks.TaskResult;
import com.teltetro.great.gadgets.common.services.JiraRestService;
import com.teltetro.great.gadgets.common.services.beans.ComputationResult;
import com.teltetro.great.gadgets.common.util.Util;
import com.teltetro.great.gadgets.common.util.accumulators.BaseAccumulator;
import com.teltetro.great.gadgets.common.ws.WsModuleGadgetServices;
import com.teltetro.great.gadgets.common.ws.beans.DataSourceInfoBean;
import com.teltetro.great.gadgets.common.ws.enums.FormulaType;
import com.teltetro.great.gadgets.common.ws.op.WsOpValidateAdvancedMathFormula;
import com.teltetro.great.gadgets.common.ws.op.WsOpValidateMathFormula;
import com.udojava.evalex.Expression;

import java.io.IOException;
import java.math.BigDecimal;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskGetAdvancedFilterBasedGadgetData extends TaskBase {

	private static final Logger log = LoggerFactory.getLogger(TaskGetAdvancedFilterBasedGadgetData.class);
	
	private SystemResourcesService systemResourcesService; 
	private JiraRestService jiraRestService;

	private WsModuleGadgetServices parentModule;

	/**
	 * Starts as an empty list, so getResult before execute finishes returns an empty list; execute
	 * replaces the whole list in one set, so readers on other threads see either the old list or
	 * the new one.
	 */
	private final AtomicReference<List<String>> resultListWithMathFormulaResults = new AtomicReference<>(new ArrayList<>());

	/**
	 * Parallel arrays indexed by variable position (0 is a, 8 is i); execute reads the same index
	 * from each, so each must be at least as long as useVariableFlags.
	 */
	private String [] calculationFields;
	/**
	 * Filled only by setCalculationFields, true where the field name carried the _satisfaction
	 * marker.
	 */
	private boolean [] isCalculationFieldTheSatisfactionField;
	private String [] formulas;
	private boolean [] useVariableFlags;
	private DataSourceInfoBean [] dataSourcesInfo;
	private String[] jiraExpressions;

	/**
	 * Indexed by formula position; execute reads mathFormulas[index] only where
	 * useFormulaFlags[index] is true and writes formulaResults at that same index.
	 */
	private String [] mathFormulas;
	private boolean [] useFormulaFlags;
	/**
	 * A blank value adds no condition to any variable's JQL.
	 */
	private String extraFilteringJQL = "";
	
	/**
	 * One slot per formula position; a slot keeps its current text unless its formula yields a
	 * value, so N/A shows where nothing was computed.
	 */
	private final String [] formulaResults = { "N/A", "N/A", "N/A", "N/A",
												"N/A", "N/A", "N/A", "N/A", "N/A" };
	
	/**
	 * Variable letters by position, used both in progress messages and as the names bound in
	 * formulas.
	 */
	private static final String [] variablesNames = { "a", "b", "c", "d", "e", "f", "g", "h", "i" };
		
	@Override
	public String getTaskKey() {
		
		String result = null;
		
		try {
			// Parts are joined with '|': base URL only on cloud, then fields, formulas, formula
			// flags, math formulas, variable flags and an MD5 of the extra JQL and data-source
			// details; the user key is appended with no separator when shouldIncludeUserInfoInKey
			// holds, so two users of the same user-specific JQL on cloud get different keys.
			result = ((isCloudEnvironment()) ? getRestConnectionParameters().getJiraBaseUrl() : 
												"")
					+ "|" + String.join("|", calculationFields)				
						+ "|" + String.join("|", formulas)
						+ "|" + useFormulaFlagsArrayToString()
						+ "|" + String.join("|", mathFormulas)
						+ "|" + useVariableFlagsArrayToString()
						+ "|" + Util.generateMD5HashForStrings(extraFilteringJQL, dataSourcesInfoArrayToString())
						+ ((shouldIncludeUserInfoInKey()) ? getRestConnectionParameters().getUserKey()
								: "");								
		} catch (NoSuchAlgorithmException e) {
			// result was never assigned, so the key returned is null.
			log.error("Failed to generate key for TaskGetAdvancedFilterBasedGadgetData", e);
		}

		return result;
	}

	@Override
	public String getJiraBaseUrl() {
		return getRestConnectionParameters().getJiraBaseUrl();
	}

	@Override
	public TaskResult getResult() {
		// Attaches the current formula list to the base task status; before execute publishes,
		// this is the initial empty list.
		TaskResult result = getBaseResult();
		result.setExecutionResult(resultListWithMathFormulaResults.get());
		return result;
	}

	@Override
	protected void execute() throws Throwable {

		long start = System.currentTimeMillis();
		
		// Entries for disabled variables stay null, which applyMathFormula treats as having no
		// value.
		ComputationResult [] computationResults = new ComputationResult[useVariableFlags.length];
				
		RestConnectionParams restConnectionParameters = getRestConnectionParameters();

		for (int varIndex = 0; varIndex < useVariableFlags.length; varIndex++) {
			if (useVariableFlags[varIndex]) {	
				
				setLocalizedMessageForUser("backend-calculating-variable", variablesNames[varIndex]);

				// Extract/fill in data specific for the current variable.
				String baseJQL = (
						dataSourcesInfo[varIndex].buildBaseJQL(jiraRestService, restConnectionParameters)				
				);
				if (StringUtils.isNotBlank(extraFilteringJQL)) {
					// Example: base 'project = X' and extra 'status = Done' become '(project = X)
					// AND (status = Done)'; the parentheses stop an OR inside either part from
					// binding across the AND.
					baseJQL = "(" + baseJQL + ") AND (" + extraFilteringJQL + ")";
				}
					
				computationResults[varIndex] = downloadDataAndCalculateVariable(formulas[varIndex],
							baseJQL, calculationFields[varIndex], jiraExpressions[varIndex],
							isCalculationFieldTheSatisfactionField[varIndex]);
				
				log.debug("Variable {}: {}", variablesNames[varIndex], computationResults[varIndex].toString());
			}
		}
		
		setLocalizedMessageForUser("backend-applying-math-formulas");
		
		for (int index = 0; index < useFormulaFlags.length; ++index) {
			if (useFormulaFlags[index]) {
				String mathFormula = mathFormulas[index];
				boolean isValidFormula = true;
				// Exponentiation is rejected
				if (mathFormula.contains("^")) {
					log.error("Invalid expression formula {}. Cause: Exponentiation is not allowed",
							mathFormula);
					isValidFormula = false;
				} else {
					try {
						// Any exception here only marks the formula invalid and is logged, not
						// rethrown, so the remaining formulas are still evaluated.
						WsOpValidateMathFormula.validateFunctions(mathFormula);
					} catch (Exception ex) {
						isValidFormula = false;
						log.error("Invalid expression formula {}. Cause: {}",
								mathFormula, ex.getMessage());
					}
				}

				// An invalid formula, a missing variable value and an arithmetic error all give
				// null, leaving that slot at its previous text.
				Double formulaResult = (isValidFormula) ? applyMathFormula(mathFormula, computationResults) : null;
				if (formulaResult != null)
					formulaResults[index] = formulaResult.toString();
				log.debug("Math Formula {} Result: {}", index, formulaResults[index]);
			}
		}
		
		// Arrays.asList wraps formulaResults itself rather than copying it, so the published list
		// is backed by that array.
		resultListWithMathFormulaResults.set(Arrays.asList(formulaResults));

		// Guarded so getTaskKey, which computes an MD5 hash, runs here only when info logging is
		// enabled.
		if(log.isInfoEnabled()) {
			long end = System.currentTimeMillis();
			String completionMessage = String.format("%d ms for key: %s", (end - start), getTaskKey());
			log.info(completionMessage);
		}
	}

	/**
	 * Chooses one of three routes, in order: a Jira-side count, cloud aggregation by Jira
	 * expressions, or download with a local accumulator.
	 */
	private ComputationResult downloadDataAndCalculateVariable(String formula, String baseJQL,
			String calculationField, String jiraExpression,
			boolean isCalculationFieldTheSatisfactionField) throws HttpRequestException, IOException {

		RestConnectionParams connectionParameters = getRestConnectionParameters();

		// COUNT downloads no field values: Jira counts the matching issues, filtered by the Jira
		// expression when one is given. A negative count yields a result marked invalid.
		if (formula.equals(FormulaType.COUNT.getKey())) {
			
			long issueCountPerformedByJira = (StringUtils.isBlank(jiraExpression))
					? jiraRestService.getIssueCountForJQL(baseJQL, connectionParameters)
					: jiraRestService.getIssueCountForJQLWithJiraExpression(baseJQL, jiraExpression, connectionParameters);
			
			return new ComputationResult(issueCountPerformedByJira, issueCountPerformedByJira >= 0);
		}

		// We will use Jira expressions for supported by them fields on cloud environments (including standard time
		// tracking Jira fields and custom fields) only,
		// other cases or environments go the "old" route.
		if (isCloudEnvironment() &&
				(calculationField.startsWith("customfield_")||
						calculationField.equals("timeoriginalestimate")||
						calculationField.equals("timeestimate")||
						calculationField.equals("timespent")))
		{
			// Reached on cloud, Azure included since isCloudEnvironment covers it, for custom
			// fields and the three time-tracking fields; for example timespent comes here while
			// any other standard field takes the download route. This task is passed on for
			// progress callbacks.
			return jiraRestService.aggregateUsingJiraExpressions(
					connectionParameters,
					baseJQL,
					calculationField,
					isCalculationFieldTheSatisfactionField,
					formula,
					this);
		}

		// The accumulator is chosen by formula and satisfaction flag, and its accumulate method is
		// the function applied to downloaded values; its result and validity then form the
		// ComputationResult.
		BaseAccumulator accumulator = BaseAccumulator.getAccumulator(formula, isCalculationFieldTheSatisfactionField);

		jiraRestService.downloadFieldValueForItemsAndApplyFunction(connectionParameters, baseJQL,
				calculationField, isCalculationFieldTheSatisfactionField, this, accumulator::accumulate,
				FormulaType.fromKey(formula),isCloudEnvironment());

		return new ComputationResult(accumulator.getResult(), accumulator.isValid());
	}

	/**
	 * Binds each variable the formula uses to its computed value and evaluates with EvalEx.
	 * Example: 'a/b' with a=10 and b=4 gives 2.5, while with b disabled the result is null before
	 * any evaluation.
	 */
	private Double applyMathFormula(String formula, ComputationResult[] computationResults) {
		Expression expression = new Expression(formula);
		// Whole letters only, as the formula validator matches them: the "i" of "min" is no variable.
		Set<Character> usedVariables = WsOpValidateAdvancedMathFormula.getUsedVariables(formula);

		for(int i = 0; i < variablesNames.length; ++i) {
			if (usedVariables.contains(variablesNames[i].charAt(0))) {
				// One unusable variable fails the whole formula instead of evaluating it with a
				// substitute value.
				if (computationResults[i] == null || !computationResults[i].valid) // formula evaluation is not possible without a valid value
					return null;

				expression.with(variablesNames[i], new BigDecimal(computationResults[i].value));
			}
		}

		try {
			return expression.eval().doubleValue();
		} catch (ArithmeticException aEx) {
			log.info("Arithmetic exception for formula '{}': {}", formula, aEx.toString());
			return null;
		}
	}

	private String useVariableFlagsArrayToString() {
		return booleanArrayToString(useVariableFlags);
	}

	private String useFormulaFlagsArrayToString() {
		return booleanArrayToString(useFormulaFlags);
	}

	/**
	 * Example: {true, false} gives 'true|false'; an empty array gives an empty string, as the
	 * trailing '|' is only removed when something was appended.
	 */
	private String booleanArrayToString(boolean [] array) {
		StringBuilder builder = new StringBuilder(5 * array.length);
		for (boolean useVariable: array) {
			builder.append(useVariable).append('|');
		}
		if (builder.length() > 0)
			builder.setLength(builder.length() - 1);
		return builder.toString();
	}

	/**
	 * Lists all filter IDs, then all JQL strings, then all query IDs, then the Jira expressions,
	 * each followed by '|', with the last '|' dropped; getTaskKey hashes this instead of embedding
	 * it.
	 */
	private String dataSourcesInfoArrayToString() {
		StringBuilder builder = new StringBuilder(100 * dataSourcesInfo.length);
		for(DataSourceInfoBean dataSourceInfoBean: dataSourcesInfo) {
			builder.append(dataSourceInfoBean.getFilterId()).append('|');
		}
		for(DataSourceInfoBean dataSourceInfoBean: dataSourcesInfo) {
			builder.append(dataSourceInfoBean.getJqlString()).append('|');
		}
		for(DataSourceInfoBean dataSourceInfoBean: dataSourcesInfo) {
			builder.append(dataSourceInfoBean.getQueryId()).append('|');
		}

		for(String jiraExpression : jiraExpressions) {
			builder.append(jiraExpression).append('|');
		}
		if (builder.length() > 0)
			builder.setLength(builder.length() - 1);
		return builder.toString();
	}

	/**
	 * True only on cloud, Azure included, when at least one data source's JQL depends on the
	 * current user, so only those keys vary per user.
	 */
	private boolean shouldIncludeUserInfoInKey() {
		if (!isCloudEnvironment()) // user info is only included on cloud environments
			return false;
		for(DataSourceInfoBean dataSourceInfoBean: dataSourcesInfo) {
			if(dataSourceInfoBean.isJQLSpecificToCurrentUser())
				return true;
		}
		return false;
	}

	public JiraRestService getJiraRestService() {
		return jiraRestService;
	}

	public void setJiraRestService(JiraRestService jiraRestService) {
		this.jiraRestService = jiraRestService;
	}

	public WsModuleGadgetServices getParentModule() {
		return parentModule;
	}

	public void setParentModule(WsModuleGadgetServices parentModule) {
		this.parentModule = parentModule;
	}

	public void setSystemResourcesService(SystemResourcesService systemResourcesService) {
		this.systemResourcesService = systemResourcesService;
	}
	
	public void setDataSourcesInfo(DataSourceInfoBean[] dataSourcesInfo) {
		this.dataSourcesInfo = dataSourcesInfo;
	}

	public void setMathFormulas(String [] mathFormulas) {
		this.mathFormulas = mathFormulas;
	}

	public void setUseFormulaFlags(boolean [] useFormulaFlags) {
		this.useFormulaFlags = useFormulaFlags;
	}

	public void setJiraExpressions(String[] jiraExpressions) {
		this.jiraExpressions = jiraExpressions;
	}

	public void setFormulas(String[] formulas) {
		this.formulas = formulas;
	}
	
	public void setCalculationFields(String [] calculationFields) {
		// Modifies the caller's array in place: a name ending in _satisfaction loses that text and
		// its flag is set. Example: 'customfield_10020_satisfaction' becomes 'customfield_10020'
		// with flag true, while null entries stay null with flag false.
		isCalculationFieldTheSatisfactionField = new boolean[calculationFields.length];
		for (int i = 0; i < calculationFields.length; ++i) {
			String calculationField =  calculationFields[i];
			if ((calculationField != null) && calculationField.endsWith("_satisfaction")) {
				isCalculationFieldTheSatisfactionField[i] = true;
				calculationFields[i] = calculationField.replace("_satisfaction", "");
			}
		}
		this.calculationFields = calculationFields;
	}

	public void setUseVariableFlags (boolean [] useVariableFlags) {
		this.useVariableFlags = useVariableFlags;
	}
	
	public void setExtraFilteringJQL(String extraFilteringJQL) {
		this.extraFilteringJQL = extraFilteringJQL;
	}
}
