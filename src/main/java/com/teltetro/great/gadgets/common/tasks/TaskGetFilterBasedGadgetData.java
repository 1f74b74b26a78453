/*
 * Computes one aggregate value over the issues of a data source and returns it as a string.
 * execute first validates the optional math transform, then builds the JQL from the data source
 * plus any extra filter. It then picks one of three paths: an issue count; Jira expressions in
 * cloud for custom and time-tracking fields; or downloading field values into an accumulator. The
 * value is passed through the transform and stored in an AtomicReference that getResult reads. An
 * invalid transform or result leaves that reference null.
 */
package com.teltetro.great.gadgets.common.tasks;

import com.teltetro.connect.base.rest.client.RestConnectionParams;
import com.teltetro.connect.base.services.SystemResourcesService;
import com.teltetro.connect.base.services.tasks.TaskResult;
import com.teltetro.great.gadgets.common.services.JiraRestService;
import com.teltetro.great.gadgets.common.services.beans.ComputationResult;
import com.teltetro.great.gadgets.common.util.JiraUtil;
import com.teltetro.great.gadgets.common.util.Util;
import com.teltetro.great.gadgets.common.util.accumulators.BaseAccumulator;
import com.teltetro.great.gadgets.common.ws.WsModuleGadgetServices;
import com.teltetro.great.gadgets.common.ws.beans.DataSourceInfoBean;
import com.teltetro.great.gadgets.common.ws.enums.FormulaType;
import com.teltetro.great.gadgets.common.ws.op.WsOpValidateMathFormula;
import com.udojava.evalex.Expression;

import java.math.BigDecimal;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskGetFilterBasedGadgetData extends TaskBase {

    private static final Logger log = LoggerFactory.getLogger(TaskGetFilterBasedGadgetData.class);

    private JiraRestService jiraRestService;
    private WsModuleGadgetServices parentModule;

    private String formula;
    private String calculationField;
    /**
     * Set by setCalculationField when the incoming field name ends in _satisfaction. It is passed
     * on to every aggregation path.
     */
    private boolean isCalculationFieldTheSatisfactionField = false;
    private String mathTransform;
    private DataSourceInfoBean dataSourceInfo;
    private String extraFilteringJQL = "";
    /**
     * Holds the formatted result written at the end of execute. It is null when nothing valid was
     * computed.
     */
    private final AtomicReference<String> calculationFieldString = new AtomicReference<>();

    @Override
    public String getTaskKey() {
        String result = null;
        try {
            // The JQL, query ID and extra filter enter the key as one MD5 hash. The user key is
            // added only in cloud when the JQL is specific to the current user, so those results
            // are cached per user.
            result = (this.isCloudEnvironment() ? getRestConnectionParameters().getJiraBaseUrl() : "") +"|" + this.dataSourceInfo.getType().toString() + "|" +
                    this.dataSourceInfo.getFilterId() + "|" + this.calculationField + "|"
                    + this.formula + "|" + this.mathTransform + "|" + Util.generateMD5HashForStrings(this.dataSourceInfo.getJqlString(), this.dataSourceInfo.getQueryId(), extraFilteringJQL)
                    + "|" + (this.isCloudEnvironment() && this.dataSourceInfo.isJQLSpecificToCurrentUser()?getRestConnectionParameters().getUserKey():"");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public String getJiraBaseUrl() {
        return this.getRestConnectionParameters().getJiraBaseUrl();
    }

    @Override
    public TaskResult getResult() {
        TaskResult result = getBaseResult();
        result.setExecutionResult(calculationFieldString.get());
        return result;
    }

    @Override
    protected void execute() throws Throwable {
        long start = System.currentTimeMillis();
        String result = null;

        // verify that the math expression is valid
        boolean isValidFormula = true;
        try {
            // A transform that fails validation skips the whole computation, and the stored result
            // becomes null.
            WsOpValidateMathFormula.validateFormulaWithXVariable(this.mathTransform);
        } catch (Exception e) {
            isValidFormula = false;
            log.error("Invalid expression formula {}. Cause: {}", this.mathTransform, e.getMessage());
        }
        if (isValidFormula) {
            // Before any data is fetched, cloud marks the task as scheduled and server marks it as
            // processing.
            if (this.isCloudEnvironment()) {
                this.setIdErrorMessageAndParams("scheduled-for-processing-msg");
            } else {
                this.setLocalizedMessageForUser("processing-msg");
            }
            RestConnectionParams connectionParameters = this.getRestConnectionParameters();
            String baseJQL = dataSourceInfo.buildBaseJQL(jiraRestService, connectionParameters);

            if (StringUtils.isNotBlank(extraFilteringJQL)) {
                // Both parts are wrapped in parentheses before being joined. For example, project
                // = A OR project = B with status = Done becomes (project = A OR project = B) AND
                // (status = Done), so an OR in either part stays inside it.
                baseJQL = "(" + baseJQL + ") AND (" + extraFilteringJQL + ")";
            }

            ComputationResult computationResult;
            if (formula.equals(FormulaType.COUNT.getKey())) {
                long issueCount = jiraRestService.getIssueCountForJQL(baseJQL, connectionParameters);
                // A negative count is treated as invalid.
                computationResult = new ComputationResult(issueCount, issueCount >= 0);
            } else if (this.isCloudEnvironment() && (
                    calculationField.startsWith("customfield_") || calculationField.equals("timeoriginalestimate") ||
                            calculationField.equals("timeestimate") || calculationField.equals("timespent")
            )) {
                // In cloud, custom fields and the three time-tracking fields are aggregated by the
                // service using Jira expressions.
                computationResult = jiraRestService.aggregateUsingJiraExpressions(connectionParameters, baseJQL,
                        calculationField, isCalculationFieldTheSatisfactionField, formula, this
                );
            } else {
                // All other cases feed each issue's field value to an accumulator chosen by the
                // formula. Its result and validity form the computation result.
                BaseAccumulator accumulator = BaseAccumulator.getAccumulator(formula, isCalculationFieldTheSatisfactionField);
                jiraRestService.downloadFieldValueForItemsAndApplyFunction(
                        connectionParameters, baseJQL, calculationField, isCalculationFieldTheSatisfactionField,
                        this, accumulator::accumulate, FormulaType.fromKey(formula), this.isCloudEnvironment()
                );
                computationResult = new ComputationResult(accumulator.getResult(), accumulator.isValid());
            }
            try {
                double mathResult = computationResult.value;
                // The transform runs only on a valid value; a blank transform leaves the value
                // unchanged.
                if (computationResult.valid && StringUtils.isNotBlank(this.mathTransform)) {
                    mathResult = applyMathFormula(this.mathTransform, computationResult.value);
                }
                if (computationResult.valid) {
                    if (formula.equals(FormulaType.COUNT.getKey())) {
                        // COUNT results are formatted through JiraUtil.getDoubleAsInteger; other
                        // results use Double.toString, so 12.5 stays 12.5.
                        result = JiraUtil.getDoubleAsInteger(mathResult);
                    } else {
                        result = Double.toString(mathResult);
                    }
                }
            } catch (ArithmeticException e) {
                // An arithmetic failure while applying the transform, such as division by zero,
                // leaves the result null.
                log.error("Exception when applying the math transformation", e);
            }
        }

        calculationFieldString.set(result);

        // Timing is logged only when debug is on, so the key, including its MD5 hash, is rebuilt
        // only in that case.
        if (log.isDebugEnabled()) {
            long end = System.currentTimeMillis();
            String completionMessage = String.format("%d ms for key: %s",
                    end - start,
                    this.getTaskKey());
            log.debug(completionMessage);
        }
    }

    protected double applyMathFormula(String formula, double value) {
        // new BigDecimal(double) keeps the exact binary value. EvalEx then evaluates the formula
        // with x bound to it, so x*2 with 3.5 gives 7.0.
        BigDecimal x = new BigDecimal(value);
        BigDecimal decimalResult = new Expression(formula).with("x", x).eval();
        return decimalResult.doubleValue();
    }

    public JiraRestService getJiraRestService() {
        return this.jiraRestService;
    }

    public WsModuleGadgetServices getParentModule() {
        return this.parentModule;
    }

    public String getFormula() {
        return this.formula;
    }

    public String getCalculationField() {
        return this.calculationField;
    }

    public void setJiraRestService(JiraRestService jiraRestService) {
        this.jiraRestService = jiraRestService;
    }

    public void setParentModule(WsModuleGadgetServices parentModule) {
        this.parentModule = parentModule;
    }

    public void setSystemResourcesService(SystemResourcesService systemResourcesService) {
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    public void setCalculationField(String calculationField) {
        // Example: customfield_10010_satisfaction sets the flag and stores customfield_10010. This
        // setter only sets the flag and never clears it.
        if (calculationField != null && calculationField.endsWith("_satisfaction")) {
            isCalculationFieldTheSatisfactionField = true;
            calculationField = calculationField.replace("_satisfaction", "");
        }
        this.calculationField = calculationField;
    }

    public String getMathTransform() {
        return this.mathTransform;
    }

    public void setMathTransform(String mathTransform) {
        this.mathTransform = mathTransform;
    }

    public void setDataSourceInfo(DataSourceInfoBean dataSourceInfo) {
        this.dataSourceInfo = dataSourceInfo;
    }

    public void setExtraFilteringJQL(String extraFilteringJQL) {
        this.extraFilteringJQL = extraFilteringJQL;
    }
}
