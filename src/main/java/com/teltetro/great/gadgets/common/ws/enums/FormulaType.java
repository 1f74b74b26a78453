package com.teltetro.great.gadgets.common.ws.enums;

/**
 * How the values of a field are folded over the issues of a search. The key is the value of the
 * gadgets' formula parameter.
 */
public enum FormulaType {
    COUNT("count"),
    SUM("sum"),
    AVERAGE("average"),
    MIN("min"),
    MAX("max");

    private final String key;

    private FormulaType(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    /**
     * @return the formula with that key, or null when no formula has it
     */
    public static FormulaType fromKey(String key) {
        for (FormulaType formulaType : values()) {
            // equals is called on the constant's key, so a null key gives null without throwing.
            // "Sum" matches nothing, because the match is case-sensitive.
            if (formulaType.key.equals(key)) {
                return formulaType;
            }
        }
        return null;
    }
}
