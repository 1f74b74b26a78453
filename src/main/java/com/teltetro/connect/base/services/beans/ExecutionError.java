/*
 * Holds one recorded error: a stack trace string, its numeric id, optional extra data and the
 * moment the object was built.
 */
package com.teltetro.connect.base.services.beans;

import java.util.Date;

public class ExecutionError {


    private String stackTrace;
    private long errorId;
    /**
     * The constructor does not set it, so it stays null until setAdditionalData is called.
     */
    private String additionalData;
    private Date creationDate;

    public ExecutionError(String stackTrace, long errorId) {
        this.stackTrace = stackTrace;
        this.errorId = errorId;

        // Stamped at construction with no setter, so the date records when this object was built,
        // not when the error occurred.
        this.creationDate = new Date();

    }

    public String getStackTrace() {
        return stackTrace;
    }

    public long getErrorId() {
        return errorId;
    }

    public String getAdditionalData() {
        return additionalData;
    }

    public void setAdditionalData(String additionalData) {
        this.additionalData = additionalData;
    }

    public Date getCreationDate() {
        return creationDate;
    }
}
