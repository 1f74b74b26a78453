package com.teltetro.great.gadgets.common.util.accumulators;

/**
 * The smallest value present; valid once a value was read.
 */
public class MinAccumulator extends BaseAccumulator {

    @Override
    public void accumulate(double[] values, boolean[] isNull, int numberItems) {
        for (int i = 0; i < numberItems; i++) {
            // The first value wins outright, so values 5 and 3 give 3, not the initial 0.
            if (!isNull[i] && (!valid || values[i] < result)) {
                result = values[i];
                valid = true;
            }
        }
    }
}
