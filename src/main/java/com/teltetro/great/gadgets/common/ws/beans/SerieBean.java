package com.teltetro.great.gadgets.common.ws.beans;

import com.teltetro.great.gadgets.common.util.JiraUtil;
import com.teltetro.great.gadgets.common.util.Util;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * This class represents a serie of data composed of a name and a list of string values.
 * 
 * There are multiple logics implemented in this class, among others:
 * - merging a series with another serie by adding this series data with another serie of data;
 * - transforming the data to have {@code hour} as data unit;
 *
 */
public class SerieBean implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	String name;
	ArrayList<String> data;
	
	/**
	 * Copies the list, so later changes to the caller's list do not reach this serie. A null list
	 * throws.
	 */
	public SerieBean(String name, ArrayList<String> data) {
		this.name = name;
		
		//Create a copy of the data list
		ArrayList<String> newData = new ArrayList<>();
		for(String s : data) {
			newData.add(s);
		}
		this.data = newData;
	}
	
	public SerieBean(SerieBean serie) {
		this.name = serie.getName();
		
		//Create a copy of the data list
		ArrayList<String> newData = new ArrayList<>();
		for(String s : serie.getData()) {
			newData.add(s);
		}
		this.data = newData;
	}
	
	/**
	 * Each value is stored as Double.toString, for example 3600.0 becomes "3600.0"; a null element
	 * throws.
	 */
	public SerieBean(ArrayList<Double> data, String serieName) {
		this.name = serieName;
		
		//Convert the data list to a list of string
		ArrayList<String> stringData = new ArrayList<>();
		for(Double d : data) {
			stringData.add(d.toString());
		}
		this.data = stringData;
	}
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	/**
	 * Returns the live list, so changes made through it alter this serie.
	 */
	public ArrayList<String> getData() {
		return data;
	}
	
	/**
	 * Throws NumberFormatException if any element, such as an empty string, does not parse; "NaN"
	 * parses to Double.NaN.
	 */
	public ArrayList<Double> getDataAsDoubleList() {
		ArrayList<Double> result = new ArrayList<>();
		for(String elem : data) {
			result.add(Double.valueOf(elem));
		}
		return result;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		String seperator = ",";
		// Every value, the last one included, is followed by a comma, for example "a,1,2,".
		sb.append(name).append(seperator);
		for(String s : data) {
			sb.append(s).append(seperator);
		}
		return sb.toString();
	}
	
	/**
	 * Removes all the elements in data list at positions greater than or equal to the index value.
	 * 
	 * @param index the limit index
	 */
	public void dropDataAfterIndex(int index) {
		// Walks backwards so removals do not shift the indexes still to visit. An index of 0 or
		// less empties the list, and an index at or past the size changes nothing.
		for(int i = data.size()-1; i >= 0; i--) {
			if(i >= index) {
				data.remove(i);
			}
		}
	}

	/**
	 * Transforms the data time unit from seconds to hours (1 hour = 3600 seconds).
	 * 
	 */
	public void transformInHours() {
		for(int i=0; i<data.size(); i++) {
			//DO NOT MANIPULATE NaN element
			if(!data.get(i).equals("NaN")) {
				// For example "7200" becomes 2.0 and is then stored with two decimals.
				double newValue = Double.parseDouble(data.get(i)) / 3600.0;
				data.set(i, JiraUtil.formatDoubleWithTwoDecimals(newValue));
			}
		}
	}
	
	/**
	 * Returns the last element in the data series. 
	 */
	public String getLastDataElement() {
		
		if(data == null || data.isEmpty()) {
			return null;
		}
		return data.get(data.size()-1);
		
	}
	
	/**
	 * Returns true if the data series contains at least one element that is parseable and non-zero. 
	 */
	public boolean hasNonZeroElements() {
		
		if(data == null || data.isEmpty()) {
			return false;
		}
		
		for(int i=0; i<data.size(); i++) {
			
			Double elemDoubleValue = Util.safelyParseDouble(data.get(i));
			// Elements that do not parse count as zero.
			if(elemDoubleValue != null && elemDoubleValue != 0) {
				return true;
			}
		}
		
		return false;
		
	}
	
	/**
	 * Merges this series of data with another series of data by adding the values of this serie with the values of another serie
	 * at the same index.
	 */
	public void mergeByAddingElementsOfSerie(SerieBean serie) {
		
		if(serie == null || serie.getData() == null || serie.getData().isEmpty()) {
			//nothing to merge
			return;
		}
		
		// Only indexes up to this serie's size are merged, so a longer other serie never lengthens
		// this one.
		for(int i=0; i<data.size(); i++) {
			
			//If the other serie does not have values at this point at time skip the merge operation
			if(serie.getData().size() < (i + 1) ) {
				break;
			}
					
			//Merge the values
			Double elem = Util.safelyParseDouble(data.get(i));
			Double elemToAdd = Util.safelyParseDouble(serie.getData().get(i));
			
			// Two parseable values are summed, for example "1.5" and "2" give 3.5 stored with two
			// decimals. A value that does not parse here takes the other's value, and one that
			// does not parse there leaves this value unchanged.
			if(elem != null && elemToAdd != null) {
				data.set(i, JiraUtil.formatDoubleWithTwoDecimals(elem + elemToAdd));
			} else if(elem == null && elemToAdd != null) {
				data.set(i, JiraUtil.formatDoubleWithTwoDecimals(elemToAdd));
			}
		}
		
	}

}
