package com.teltetro.great.gadgets.common.util.accumulators;

import com.teltetro.great.gadgets.common.ws.enums.FormulaType;

import java.security.InvalidParameterException;

/**
 * Folds the field values of the issues of a search into one result, chunk by chunk, as
 * JiraRestService.downloadFieldValueForItemsAndApplyFunction hands them over (accumulate is its
 * IFieldValuesResultsProcessor). Each chunk holds numberItems entries; isNull[i] marks an issue
 * without a value, and values[i] is then left over from an earlier chunk and must not be read.
 */
public abstract class BaseAccumulator {

    /**
     * Count and sum are valid from their constructors; min, max and average become valid on the
     * first value they read.
     */
    protected double result = 0;
    protected boolean valid = false;

    /**
     * @param formula             a FormulaType key (count, sum, average, min or max)
     * @param isSatisfactionField for an average, issues without a satisfaction rating are left out
     *                            of the divisor; for other fields an empty value counts as 0
     */
    public static BaseAccumulator getAccumulator(String formula, boolean isSatisfactionField) {
        // fromKey returns null for an unknown key, which is rejected here before the switch.
        FormulaType formulaType = FormulaType.fromKey(formula);

        if (formulaType == null) {
            throw new InvalidParameterException("Invalid formula: " + formula);
        }

        switch (formulaType) {
            case COUNT:
                return new CountAccumulator();
            case SUM:
                return new SumAccumulator();
            case AVERAGE:
                return new AverageAccumulator(!isSatisfactionField);
            case MIN:
                return new MinAccumulator();
            case MAX:
                return new MaxAccumulator();
            // Any other FormulaType constant has no accumulator and is rejected like an unknown
            // key.
            default:
                throw new InvalidParameterException("Invalid formula: " + formula);
        }
    }

    /**
     * Called once per chunk, and state carries over between calls, so one accumulator serves
     * exactly one search.
     */
    public abstract void accumulate(double[] values, boolean[] isNull, int numberItems);

    /**
     * The result so far; 0 while it is not valid.
     */
    public double getResult() {
        return result;
    }

    public boolean isValid() {
        return valid;
    }
}
