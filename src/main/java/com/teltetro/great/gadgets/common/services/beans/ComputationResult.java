package com.teltetro.great.gadgets.common.services.beans;

/**
 * The result of aggregating a field over the issues of a search (count, sum, average, min, max).
 * When valid is false there was nothing to compute from and value carries no meaning.
 */
public class ComputationResult {

    public double value;
    /**
     * Read value only when valid is true. An invalid result has nothing to show.
     */
    public boolean valid;

    public ComputationResult(double value, boolean valid) {
        this.value = value;
        this.valid = valid;
    }

    @Override
    public String toString() {
        return "ComputationResult [value=" + value + ", valid=" + valid + "]";
    }
}
