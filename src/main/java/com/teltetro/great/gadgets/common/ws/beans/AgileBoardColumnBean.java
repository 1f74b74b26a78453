/*
 * Holds one board column: its name, optional min and max limits, and the integer ids of the
 * statuses mapped to it. It can be built from values directly or from a JSON column object.
 */
package com.teltetro.great.gadgets.common.ws.beans;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AgileBoardColumnBean {
	
	String name;
	Integer min;
	Integer max;
	List<Integer> mappedStatusIds;
	
	/**
	 * The list reference is stored as it is, so later changes to the caller's list are seen
	 * through getMappedStatusIds.
	 */
	public AgileBoardColumnBean(String name, Integer min, Integer max, List<Integer> mappedStatusIds) {
		super();
		this.name = name;
		this.min = min;
		this.max = max;
		this.mappedStatusIds = mappedStatusIds;
	}

	/**
	 * Each key is read only when it is present. A missing "statuses" leaves mappedStatusIds null
	 * rather than empty, and a missing "min" or "max" leaves that limit null. Every status entry
	 * must be a JSON object with an integer "id"; otherwise the cast or getInt throws.
	 */
	public AgileBoardColumnBean(JSONObject columnOfBoard) {
		if(columnOfBoard.has("name")) {
			this.name = columnOfBoard.getString("name");
		}
		if(columnOfBoard.has("statuses")) {
			JSONArray statusesColumnOfBoard = columnOfBoard.getJSONArray("statuses");
			
			List<Integer> mappedStatusIds = new ArrayList<Integer>();
			for(int j = 0; j < statusesColumnOfBoard.length(); j++) {
				JSONObject statusOfColumn = (JSONObject)statusesColumnOfBoard.get(j);
				mappedStatusIds.add(statusOfColumn.getInt("id"));
			}
			this.mappedStatusIds = mappedStatusIds;
		}		
		if(columnOfBoard.has("min")) {
			this.min = columnOfBoard.getInt("min");
		}
		if(columnOfBoard.has("max")) {
			this.max = columnOfBoard.getInt("max");
		}	
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public Integer getMin() {
		return min;
	}
	public void setMin(Integer min) {
		this.min = min;
	}
	public Integer getMax() {
		return max;
	}
	public void setMax(Integer max) {
		this.max = max;
	}
	public List<Integer> getMappedStatusIds() {
		return mappedStatusIds;
	}
	public void setMappedStatusIds(List<Integer> mappedStatusIds) {
		this.mappedStatusIds = mappedStatusIds;
	}
	
}
