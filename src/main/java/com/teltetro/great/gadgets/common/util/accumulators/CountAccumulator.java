package com.teltetro.great.gadgets.common.util.accumulators;

/**
 * Counts the issues read, with or without a value; a count of 0 is a valid result.
 */
public class CountAccumulator extends BaseAccumulator {

    public CountAccumulator() {
        valid = true;
    }

    @Override
    public void accumulate(double[] values, boolean[] isNull, int numberItems) {
        // Issues without a value count too; values and isNull are not read.
        result += numberItems;
    }
}
