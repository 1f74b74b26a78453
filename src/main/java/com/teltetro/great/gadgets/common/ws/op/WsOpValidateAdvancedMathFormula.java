/*
 * Checks a user-entered math formula over the variables a to i and returns a sample evaluation of
 * it. After the parameters are validated, execute rejects any caret and runs the shared function
 * check from WsOpValidateMathFormula. It then extracts the single-letter variables with
 * VARIABLE_PATTERN, requires at least one, and requires each one to be enabled by its own checkbox
 * parameter. The formula is evaluated with EvalEx, first with every variable at 5, then at 1, then
 * at independent random integers, so a formula that fails only at particular values can still
 * produce a result. Every rejection is thrown as an exception and becomes the module's error
 * result.
 */
package com.teltetro.great.gadgets.common.ws.op;

import com.teltetro.connect.base.services.PersistenceService;
import com.teltetro.great.gadgets.common.services.JiraRestService;
import com.teltetro.great.gadgets.common.util.ParamValidationResult;
import com.teltetro.great.gadgets.common.util.ParamValidationRule;
import com.teltetro.great.gadgets.common.util.ParamsValidation;
import com.teltetro.great.gadgets.common.util.ParamsValidationResult;
import com.teltetro.great.gadgets.common.util.Util;
import com.teltetro.great.gadgets.common.ws.WsModuleGadgetServices;
import com.udojava.evalex.Expression;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ws.WebserviceOperation;
import ws.ifs.ISBHttpServletRequest;
import ws.ifs.ISBHttpServletResponse;

/**
 * Operation which validates advanced math formulas.
 * <p>
 * Exponentiation is not allowed, only enabled variables (a to i) may be used and at least one variable
 * must be present. The formula is then evaluated with sample values and the result is returned.
 */
public class WsOpValidateAdvancedMathFormula implements WebserviceOperation {
    private static final Logger log = LoggerFactory.getLogger(WsOpValidateAdvancedMathFormula.class);

    private WsModuleGadgetServices parentModule;
    private PersistenceService persistenceService;
    private JiraRestService jiraRestService;
    /**
     * Matches a lone letter from a to i that has no letter, digit or underscore on either side.
     * For "abs(a)+b2", the 'a' in "abs" is followed by 'b', and the 'b' in "b2" is followed by a
     * digit, so only the 'a' inside the parentheses is found.
     */
    private static final Pattern VARIABLE_PATTERN = Pattern.compile("(?<![A-Za-z0-9_])([a-i])(?![A-Za-z0-9_])");

    /**
     * This class implements WebserviceOperation directly rather than extending the base operation,
     * so it takes no license or statistics services and registers no API calls.
     */
    public WsOpValidateAdvancedMathFormula(WsModuleGadgetServices parentModule,
                                           PersistenceService persistenceService, JiraRestService jiraRestService) {
        this.parentModule = parentModule;
        this.persistenceService = persistenceService;
        this.jiraRestService = jiraRestService;
    }

    static class OauthClientIdParamValidationRule extends ParamValidationRule {
        public OauthClientIdParamValidationRule(Enum key, String name, Kind kind, boolean isRequired, int maxLength) {
            super(key, name, kind, isRequired, maxLength);
        }

        @Override
        public ParamValidationResult validate(ISBHttpServletRequest request, Object context) {
            ParamValidationResult result = super.validate(request, context);

            if (result.isValid && result.value == null) {
                final WsOpValidateAdvancedMathFormula op = (WsOpValidateAdvancedMathFormula) context;

                if (op.parentModule.getRunningInJiraServer()) {
                    /* Field is required for jira Server */
                    String errorMessage = ParamValidationRule.generateParamRequiredErrorMessage(name);
                    result = new ParamValidationResult(false, null, errorMessage);
                }
            }

            return result;
        }
    }

    /**
     * Keys for the formula and the nine enable flags. The flags are read from request parameters
     * named cbVariableA to cbVariableI, not from these key names.
     */
    enum ParamKeys {
        mathFormula,
        useVariableA,
        useVariableB,
        useVariableC,
        useVariableD,
        useVariableE,
        useVariableF,
        useVariableG,
        useVariableH,
        useVariableI
    }

    /**
     * Only the formula is required, up to 10240 characters (1024*10). Each enable flag is an
     * optional boolean of at most 10 characters and is read with a default of false.
     */
    static ParamValidationRule[] paramValidationRules = {
            new ParamValidationRule(ParamKeys.mathFormula,
                    "mathFormula", ParamValidationRule.Kind.StringParam, true, 1024*10),
            new ParamValidationRule(ParamKeys.useVariableA,
                    "cbVariableA", ParamValidationRule.Kind.BooleanParam, false, 10),
            new ParamValidationRule(ParamKeys.useVariableB,
                    "cbVariableB", ParamValidationRule.Kind.BooleanParam, false, 10),
            new ParamValidationRule(ParamKeys.useVariableC,
                    "cbVariableC", ParamValidationRule.Kind.BooleanParam, false, 10),
            new ParamValidationRule(ParamKeys.useVariableD,
                    "cbVariableD", ParamValidationRule.Kind.BooleanParam, false, 10),
            new ParamValidationRule(ParamKeys.useVariableE,
                    "cbVariableE", ParamValidationRule.Kind.BooleanParam, false, 10),
            new ParamValidationRule(ParamKeys.useVariableF,
                    "cbVariableF", ParamValidationRule.Kind.BooleanParam, false, 10),
            new ParamValidationRule(ParamKeys.useVariableG,
                    "cbVariableG", ParamValidationRule.Kind.BooleanParam, false, 10),
            new ParamValidationRule(ParamKeys.useVariableH,
                    "cbVariableH", ParamValidationRule.Kind.BooleanParam, false, 10),
            new ParamValidationRule(ParamKeys.useVariableI,
                    "cbVariableI", ParamValidationRule.Kind.BooleanParam, false, 10),
    };

    @Override
    public String execute(ISBHttpServletRequest request, ISBHttpServletResponse response) throws IOException {
        String result;
        try {
            // No Jira connection is validated here; only the request parameters are checked, with
            // this operation passed as the validation context.
            final ParamsValidationResult validationResults = ParamsValidation.validate(
                    this, request, response,
                    paramValidationRules,
                    true,
                    log);

            if (!validationResults.areValid) return null;

            final String mathFormula = validationResults.getStringParam(ParamKeys.mathFormula);
            final boolean useA = validationResults.getbooleanParam(ParamKeys.useVariableA, false);
            final boolean useB = validationResults.getbooleanParam(ParamKeys.useVariableB, false);
            final boolean useC = validationResults.getbooleanParam(ParamKeys.useVariableC, false);
            final boolean useD = validationResults.getbooleanParam(ParamKeys.useVariableD, false);
            final boolean useE = validationResults.getbooleanParam(ParamKeys.useVariableE, false);
            final boolean useF = validationResults.getbooleanParam(ParamKeys.useVariableF, false);
            final boolean useG = validationResults.getbooleanParam(ParamKeys.useVariableG, false);
            final boolean useH = validationResults.getbooleanParam(ParamKeys.useVariableH, false);
            final boolean useI = validationResults.getbooleanParam(ParamKeys.useVariableI, false);

            // Basic validation
            if(mathFormula.contains("^"))
                throw new IllegalArgumentException("Exponentiation is not allowed");
            // The caret check above rejects exponentiation anywhere in the string, before any
            // parsing. The remaining function checks are delegated to WsOpValidateMathFormula, and
            // anything it throws reaches the outer catch.
            WsOpValidateMathFormula.validateFunctions(mathFormula);

            // Extract actually used variables
            final Set<Character> usedVariables = getUsedVariables(mathFormula);
            // A formula built only from constants, such as "2+3", yields an empty set and is
            // rejected here, even though it would evaluate.
            if(usedVariables.isEmpty())
                throw new IllegalArgumentException("Formula must contain at least one variable");

            // Validate variable enable flags
            validateVariable(usedVariables, 'a', useA);
            // Each of these checks fails only for a variable that appears in the formula and is
            // disabled. An enabled but unused variable is allowed, so enabling all nine never
            // causes a rejection at this step.
            validateVariable(usedVariables, 'b', useB);
            validateVariable(usedVariables, 'c', useC);
            validateVariable(usedVariables, 'd', useD);
            validateVariable(usedVariables, 'e', useE);
            validateVariable(usedVariables, 'f', useF);
            validateVariable(usedVariables, 'g', useG);
            validateVariable(usedVariables, 'h', useH);
            validateVariable(usedVariables, 'i', useI);

            // Evaluate formula, trying different substitution values until one evaluates without error
            BigDecimal decimalResult;
            // Evaluation starts with every variable bound to 5. If that throws, as a division by
            // zero would for "a/(b-5)", the formula is retried with 1, which gives 1/(1-5) =
            // -0.25.
            try {
                decimalResult = evaluateExpression(mathFormula, BigDecimal.valueOf(5));
            } catch(ArithmeticException|Expression.ExpressionException e) {
                try {
                    decimalResult = evaluateExpression(mathFormula, BigDecimal.ONE);
                } catch(ArithmeticException|Expression.ExpressionException ex) {
                    // The last attempt draws a fresh random value for each variable and is not
                    // guarded. If it also throws, the exception goes to the outer catch and the
                    // request gets the error result, so the returned number depends on which
                    // attempt succeeded.
                    final Random rand = new Random();
                    decimalResult = evaluateExpression(mathFormula, rand);
                }
            }
            result = Util.webServiceResultToJSONString(decimalResult);
        } catch (Exception ex) {
            // Rejections thrown as IllegalArgumentException above and evaluation failures all end
            // here with the same message prefix.
            result = parentModule.handleException("Could not process data for verifying the math formula", ex, log);
        }

        return result;
    }

    /**
     * Extract variables from formula.
     * @param mathFormula The given formula.
     * @return The used variables.
     */
    public static Set<Character> getUsedVariables(String mathFormula) {
        // Collects each distinct variable letter once, in no defined order since a HashSet is
        // used; "a+a*b" gives {a, b}.
        final Set<Character> usedVariables = new HashSet<>();
        final Matcher matcher = VARIABLE_PATTERN.matcher(mathFormula);

        while (matcher.find()) {
            usedVariables.add(matcher.group(1).charAt(0));
        }
        return usedVariables;
    }

    /**
     * Throws on the first used but disabled variable. Because execute calls this in alphabetical
     * order, a formula using disabled c and d reports only c.
     */
    private void validateVariable(Set<Character> usedVariables, char variable, boolean enabled) {
        if (usedVariables.contains(variable) && !enabled) {
            throw new IllegalArgumentException("Variable not enabled: " + variable);
        }
    }

    /**
     * Binds all nine names whether or not the formula uses them, so every letter from a to i that
     * appears in the formula has a value.
     */
    private BigDecimal evaluateExpression(String mathFormula, BigDecimal value) {
        return new Expression(mathFormula)
                .with("a", value)
                .with("b", value)
                .with("c", value)
                .with("d", value)
                .with("e", value)
                .with("f", value)
                .with("g", value)
                .with("h", value)
                .with("i", value)
                .eval();
    }

    /**
     * rand.nextInt(999) + 1 gives an integer from 1 to 999, never zero. A separate value is drawn
     * for each of the nine variables, in order from a to i.
     */
    private BigDecimal evaluateExpression(String mathFormula, Random rand) {
        return new Expression(mathFormula)
                .with("a", BigDecimal.valueOf(rand.nextInt(999) + 1))
                .with("b", BigDecimal.valueOf(rand.nextInt(999) + 1))
                .with("c", BigDecimal.valueOf(rand.nextInt(999) + 1))
                .with("d", BigDecimal.valueOf(rand.nextInt(999) + 1))
                .with("e", BigDecimal.valueOf(rand.nextInt(999) + 1))
                .with("f", BigDecimal.valueOf(rand.nextInt(999) + 1))
                .with("g", BigDecimal.valueOf(rand.nextInt(999) + 1))
                .with("h", BigDecimal.valueOf(rand.nextInt(999) + 1))
                .with("i", BigDecimal.valueOf(rand.nextInt(999) + 1)).eval();
    }
}
