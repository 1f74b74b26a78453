/*
 * Checks that each formula's accumulator folds the same two chunks of values into the expected
 * result, and reports validity correctly when nothing has been read. Each check builds a new
 * accumulator through BaseAccumulator.getAccumulator from the formula key.
 */
package com.teltetro.great.gadgets.common.util.accumulators;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teltetro.great.gadgets.common.ws.enums.FormulaType;

import org.junit.jupiter.api.Test;

class BaseAccumulatorTest {

    /** Two chunks as the search adapter hands them: the third slot of the first chunk has no value (its number is stale). */
    static BaseAccumulator run(FormulaType formula, boolean isSatisfactionField) {
        BaseAccumulator accumulator = BaseAccumulator.getAccumulator(formula.getKey(), isSatisfactionField);
        // Of the 4 slots read across both chunks, the values are 4, 2, an empty one, and 6. The
        // trailing 99 slots are flagged empty or lie past the given count. None of them affects
        // any result, since MAX gives 6, not 99.
        accumulator.accumulate(new double[]{4, 2, 99}, new boolean[]{false, false, true}, 3);
        accumulator.accumulate(new double[]{6, 99, 99}, new boolean[]{false, true, true}, 1);
        return accumulator;
    }

    @Test
    void formulasFoldTheChunks() {
        // COUNT gives 4 because the empty slot is counted. SUM gives 4+2+6 = 12, while MIN and MAX
        // skip the empty slot.
        assertEquals(4, run(FormulaType.COUNT, false).getResult());
        assertEquals(12, run(FormulaType.SUM, false).getResult());
        assertEquals(2, run(FormulaType.MIN, false).getResult());
        assertEquals(6, run(FormulaType.MAX, false).getResult());
        assertEquals(3, run(FormulaType.AVERAGE, false).getResult()); // 12 / 4: the empty issue counts as 0
        assertEquals(4, run(FormulaType.AVERAGE, true).getResult());  // 12 / 3: an unrated issue is left out
        assertTrue(run(FormulaType.MAX, false).isValid());
    }

    @Test
    void validityWithoutValues() {
        for (FormulaType formula : new FormulaType[]{FormulaType.AVERAGE, FormulaType.MIN, FormulaType.MAX}) {
            // With nothing accumulated, AVERAGE, MIN and MAX have no result to give, so they
            // report invalid.
            assertFalse(BaseAccumulator.getAccumulator(formula.getKey(), false).isValid(), formula.name());
        }
        BaseAccumulator min = BaseAccumulator.getAccumulator(FormulaType.MIN.getKey(), false);
        // A value flagged empty is not a value, so MIN stays invalid.
        min.accumulate(new double[]{7}, new boolean[]{true}, 1);
        assertFalse(min.isValid());

        BaseAccumulator sum = BaseAccumulator.getAccumulator(FormulaType.SUM.getKey(), false);
        // SUM and COUNT are valid from the start, with result 0.
        assertTrue(sum.isValid());
        assertEquals(0, sum.getResult());
        assertTrue(BaseAccumulator.getAccumulator(FormulaType.COUNT.getKey(), false).isValid());
    }
}
