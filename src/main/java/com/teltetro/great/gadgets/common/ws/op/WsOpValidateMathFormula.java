/*
 * Checks a user-supplied maths formula and evaluates it once to prove it works, returning the
 * numeric result as JSON. execute reads the formula through the shared parameter validation and
 * runs the static checks in validateFormulaWithXVariable, which also calls validateFunctions. It
 * then evaluates the formula with EvalEx, binding the variable x. Any exception from the checks or
 * from the evaluation ends up in the parent module's exception handler, which produces the
 * response text.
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
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ws.WebserviceOperation;
import ws.ifs.ISBHttpServletRequest;
import ws.ifs.ISBHttpServletResponse;

@SuppressWarnings("unchecked")
public class WsOpValidateMathFormula implements WebserviceOperation {
	private static final Logger log = LoggerFactory.getLogger(WsOpGetFilterBasedGadgetData.class);

	private WsModuleGadgetServices parentModule;
	private PersistenceService persistenceService;
	private JiraRestService jiraRestService;

	/**
	 * Function names found in the formula are upper-cased before they are looked up here, so
	 * "abs(x)" and "Abs(x)" pass just like "ABS(x)".
	 */
	public static final Set<String> ALLOWED_FUNCTIONS = Set.of(
			"ABS", "MIN", "MAX", "AVERAGE",
			"CEILING", "FLOOR",
			"SIGNUM"
	);

	/**
	 * Group 1 captures an identifier that is directly followed by optional whitespace and an
	 * opening parenthesis. For example, "sqrt (x)+2" yields "sqrt", while a bare "x" is never
	 * captured because no "(" follows it.
	 */
	public static final Pattern FUNCTION_PATTERN = Pattern.compile("\\b([A-Za-z_][A-Za-z0-9_]*)\\s*\\(");

	public WsOpValidateMathFormula(WsModuleGadgetServices parentModule, PersistenceService persistenceService,JiraRestService jiraRestService) {
		this.parentModule = parentModule;
		this.persistenceService = persistenceService;
		this.jiraRestService = jiraRestService;
	}

	/**
	 * Extends the base check. When the base rule accepts the parameter but finds no value, and the
	 * parent module reports that it runs in Jira Server, the result becomes a "required" error.
	 * The context must be a WsOpValidateMathFormula, or the cast fails.
	 */
	static class OauthClientIdParamValidationRule extends ParamValidationRule {
		public OauthClientIdParamValidationRule(Enum key, String name, ParamValidationRule.Kind kind, boolean isRequired, int maxLength) {
			super(key, name, kind, isRequired, maxLength);
		}

		@Override
		public ParamValidationResult validate(ISBHttpServletRequest request, Object context) {
			ParamValidationResult result = super.validate(request, context);

			if(result.isValid && result.value == null) {
				WsOpValidateMathFormula op = (WsOpValidateMathFormula) context;

				if(op.parentModule.getRunningInJiraServer()) {
					String errorMessage = ParamValidationRule.generateParamRequiredErrorMessage(name);
					result = new ParamValidationResult(false, null, errorMessage);
				}
			}
			return result;
		}
	}

	enum ParamKeys {
		mathFormula
	}

	/**
	 * The only parameter is the formula. It is required and limited to 10240 characters.
	 */
	static ParamValidationRule[] paramValidationRules = {
			new ParamValidationRule(ParamKeys.mathFormula,"mathFormula", ParamValidationRule.Kind.StringParam, true, 10240),
	};


	@Override
	public String execute(ISBHttpServletRequest request, ISBHttpServletResponse response)
			throws IOException {
		String result;
		try {
			// This operation passes itself as the validation context, which is what rules that
			// cast the context, such as the one above, expect. On failure, null is returned and
			// nothing is evaluated.
			ParamsValidationResult validationResults = ParamsValidation.validate(this, request, response, paramValidationRules, true, log);
			if (! validationResults.areValid)
				return null;

			String mathFormula = validationResults.getStringParam(ParamKeys.mathFormula);
			validateFormulaWithXVariable(mathFormula);

			BigDecimal decimalResult;
			try {
				 // The formula is tried with x = 5 first. If that throws ArithmeticException, for
				 // example division by zero in "1/(x-5)", it is retried with a random x from 1 to
				 // 999 (nextInt(999) gives 0 to 998, plus 1). A second failure goes to the outer
				 // catch.
				 decimalResult = evaluateExpression(mathFormula,new BigDecimal("5"));
			} catch(ArithmeticException e) {
				Random rand = new Random();
				 decimalResult = evaluateExpression(mathFormula,new BigDecimal(rand.nextInt(999) + 1));
			}

			result = Util.webServiceResultToJSONString(decimalResult);
		} catch (Exception ex) {
			result = parentModule.handleException("Could not process data for verifying the math formula", ex, log);
		}
		return result;
	}

	public static void validateFunctions(String mathFormula) {
		Matcher matcher = FUNCTION_PATTERN.matcher(mathFormula);

		// Every function-call match is checked, and the first disallowed name stops validation.
		// For example, "MAX(x,2)+log(x)" passes MAX, then throws "Function not allowed: LOG".
		while (matcher.find()) {
			String functionName = matcher.group(1).toUpperCase(Locale.ROOT);

			if (!ALLOWED_FUNCTIONS.contains(functionName)) {
				throw new IllegalArgumentException("Function not allowed: " + functionName);
			}
		}
	}

	public static void validateFormulaWithXVariable(String mathFormula) {
		if (StringUtils.isNotBlank(mathFormula)) {
			// The checks run only for non-blank input. The test is a case-sensitive search for the
			// character 'x' anywhere in the text, and this one throws ArithmeticException, while
			// the other checks throw IllegalArgumentException.
			if (!mathFormula.contains("x")) {
				throw new ArithmeticException("Formula must contain variable x");
			}
			if (mathFormula.contains("^")) {
				throw new IllegalArgumentException("Exponentiation is not allowed");
			}
			validateFunctions(mathFormula);
		}
	}

	private BigDecimal evaluateExpression(String mathFormula, BigDecimal x) {
		return new Expression(mathFormula).with("x", x).eval();
	}

}
