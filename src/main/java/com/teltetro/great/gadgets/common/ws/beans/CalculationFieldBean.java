/*
 * Pairs a calculation field id with its CalculationFieldType, plus a display name that the
 * constructor does not take and that stays null until setCalculationFieldName is called.
 */
package com.teltetro.great.gadgets.common.ws.beans;

import com.teltetro.great.gadgets.common.ws.enums.CalculationFieldType;

public class CalculationFieldBean {

	private String calculationFieldId;
	private String calculationFieldName;
	private CalculationFieldType calculationFieldType;
	
	/**
	 * Both values are stored as given with no checks, so null is accepted for either.
	 */
	public CalculationFieldBean (String pCalculationFieldId, CalculationFieldType pCalculationFieldType){
		calculationFieldId = pCalculationFieldId;
		calculationFieldType = pCalculationFieldType;  
	}

	public String getCalculationFieldId() {
		return calculationFieldId;
	}

	public void setCalculationFieldId(String calculationFieldId) {
		this.calculationFieldId = calculationFieldId;
	}

	public CalculationFieldType getCalculationFieldType() {
		return calculationFieldType;
	}

	public void setCalculationFieldType(CalculationFieldType calculationFieldType) {
		this.calculationFieldType = calculationFieldType;
	}

	public String getCalculationFieldName() {
		return calculationFieldName;
	}

	public void setCalculationFieldName(String calculationFieldName) {
		this.calculationFieldName = calculationFieldName;
	}
}
