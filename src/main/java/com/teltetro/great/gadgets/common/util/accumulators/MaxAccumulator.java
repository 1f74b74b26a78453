package com.teltetro.great.gadgets.common.util.accumulators;

/**
 * The largest value present; valid once a value was read.
 */
public class MaxAccumulator extends BaseAccumulator {

    @Override
    public void accumulate(double[] values, boolean[] isNull, int numberItems) {
        for (int i = 0; i < numberItems; i++) {
            // The !valid test lets the first value win, so values -5 and -3 give -3, not the
            // initial 0.
            if (!isNull[i] && (!valid || values[i] > result)) {
                result = values[i];
                valid = true;
            }
        }
    }
}
