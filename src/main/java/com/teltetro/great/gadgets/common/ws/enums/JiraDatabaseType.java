/*
 * Plain constants naming database kinds, with Unknown first; the names mix letter cases.
 */
package com.teltetro.great.gadgets.common.ws.enums;

public enum JiraDatabaseType {
    Unknown,
    Postgres,
    MsSQL,
    ORACLE
}
