/*
 * Extracts one numeric value for a calculation field from an issue's JSON and keeps it as an
 * unchangeable Double. Satisfaction fields are read by deployment type: on SERVER a string
 * converted through JiraUtil, otherwise the rating of an object. A null value means the field was
 * absent, JSON null, or gave no usable rating.
 */
package com.teltetro.great.gadgets.common.ws.beans;

import com.teltetro.great.gadgets.common.util.JiraUtil;
import com.teltetro.great.gadgets.common.ws.enums.CalculationFieldType;
import com.teltetro.great.gadgets.common.ws.enums.JiraDeploymentType;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JiraIssueFieldValue {

    private static final Logger log = LoggerFactory.getLogger(JiraIssueFieldValue.class);

    /**
     * May be null; callers must check it before unboxing.
     */
    private final Double calculationFieldValue;


    /**
     * Lets subclasses and same-package code wrap a value that is already known, bypassing JSON
     * parsing.
     */
    protected static JiraIssueFieldValue fromValueDirect(Double value) {
        return new JiraIssueFieldValue(value);
    }

    public JiraIssueFieldValue(JSONObject issueData, CalculationFieldBean calculationField, JiraDeploymentType jiraDeploymentTypeForThisInstance) {
        Double value = null;
        try {
            JSONObject fields = null;
            // A missing "fields" object yields 0.0, while a missing or null field inside it yields
            // null, so the two cases stay distinguishable.
            if (issueData.has("fields")) {
                fields = issueData.getJSONObject("fields");
                if (fields.has(calculationField.getCalculationFieldId()) && !fields.isNull(calculationField.getCalculationFieldId())) {
                    if (calculationField.getCalculationFieldType().equals(CalculationFieldType.SATISFACTION_FIELD)) {
                        // special processing for SATISFACTION FIELD
                        if (jiraDeploymentTypeForThisInstance.equals(JiraDeploymentType.SERVER)) {
                            String stringValue = fields.getString(calculationField.getCalculationFieldId());
                            // A null result from the conversion leaves the value null.
                            Integer satisfactionValue = JiraUtil.determineValueOfSatisfactionFieldOnServerPlatform(stringValue);
                            if (satisfactionValue != null) {
                                value = satisfactionValue.doubleValue();
                            }
                        } else {
                            JSONObject objValue = fields.getJSONObject(calculationField.getCalculationFieldId());
                            // A rating object without a rating key leaves the value null.
                            if (objValue != null && objValue.has("rating")) {
                                value = objValue.getDouble("rating");
                            }
                        }
                    } else {
                        // A value that cannot be read as a number throws here and is handled by
                        // the catch below.
                        value = fields.getDouble(calculationField.getCalculationFieldId());
                    }
                }
            } else {
                value = 0.0;
            }
            this.calculationFieldValue = value;
        } catch (Exception ex) {
            String msg = "Error getting the value for calculation field "  + calculationField.getCalculationFieldId() +" from JSON object: " + issueData.toString();
            log.error(msg, ex);
            throw new RuntimeException(msg, ex);
        }
    }

    protected JiraIssueFieldValue(Double calculationFieldValue) {
        this.calculationFieldValue = calculationFieldValue;
    }


    public Double getCalculationFieldValue() {
        return calculationFieldValue;
    }


    @Override
    public String toString() {
        return new ToStringBuilder(this)
                .append(calculationFieldValue)
                .toString();
    }
}
