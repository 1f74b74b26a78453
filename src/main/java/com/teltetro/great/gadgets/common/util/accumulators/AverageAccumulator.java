package com.teltetro.great.gadgets.common.util.accumulators;

/**
 * Averages the values; valid once at least one issue is in the divisor.
 */
public class AverageAccumulator extends BaseAccumulator {

    private final boolean countEmptyValuesAsZero;
    private double sum = 0;
    private long count = 0;

    /**
     * @param countEmptyValuesAsZero whether an issue without a value adds 0 and still counts in
     *                               the divisor, or is left out
     */
    public AverageAccumulator(boolean countEmptyValuesAsZero) {
        this.countEmptyValuesAsZero = countEmptyValuesAsZero;
    }

    @Override
    public void accumulate(double[] values, boolean[] isNull, int numberItems) {
        for (int i = 0; i < numberItems; i++) {
            if (!isNull[i]) {
                sum += values[i];
                count++;
            } else if (countEmptyValuesAsZero) {
                count++;
            }
        }

        // sum and count span all chunks, so this is the running average. Values 2, empty, 4 give
        // 6/3 = 2 when empty counts as zero, else 6/2 = 3; with only empty values and no zero
        // counting it stays invalid.
        if (count > 0) {
            result = sum / count;
            valid = true;
        }
    }
}
