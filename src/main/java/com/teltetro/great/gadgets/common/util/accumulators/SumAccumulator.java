package com.teltetro.great.gadgets.common.util.accumulators;

/**
 * Sums the values present; an empty search sums to a valid 0.
 */
public class SumAccumulator extends BaseAccumulator {

    /**
     * Valid from the start, so a search with no values reports 0 rather than no result.
     */
    public SumAccumulator() {
        valid = true;
    }

    @Override
    public void accumulate(double[] values, boolean[] isNull, int numberItems) {
        for (int i = 0; i < numberItems; i++) {
            if (!isNull[i]) {
                result += values[i];
            }
        }
    }
}
