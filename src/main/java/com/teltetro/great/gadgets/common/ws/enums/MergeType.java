/*
 * Two plain constants, PLUS and MINUS, carrying no text or other data.
 */
package com.teltetro.great.gadgets.common.ws.enums;

public enum MergeType {
    PLUS,
    MINUS
}
