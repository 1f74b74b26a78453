/*
 * Reads a JSON array of board feature entries and records whether sprints are enabled. The flag
 * starts true; the first entry whose feature is "jsw.agility.sprints" decides it, and only a state
 * of "DISABLED" makes it false.
 */
package com.teltetro.great.gadgets.common.ws.beans;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JiraNextGenBoardFeatures {
	
	private boolean hasSprintsEnabled = true;
	private static final Logger log = LoggerFactory.getLogger(JiraNextGenBoardFeatures.class);
	
	public JiraNextGenBoardFeatures(JSONArray features) {
		log.debug(features.toString());
		for(int i=0; i<features.length(); i++) {
			JSONObject obj = features.getJSONObject(i);
			if(obj != null && obj.has("feature") && obj.getString("feature").equals("jsw.agility.sprints")) {
				// A missing state or any other state value leaves sprints enabled; the loop then
				// stops, so later duplicate entries are ignored.
				if(obj.has("state") && obj.getString("state").equals("DISABLED")) {
					this.hasSprintsEnabled = false;
				} else {
					this.hasSprintsEnabled = true;
				}
				break;
			}
		}
	}
	
	public boolean hasSprintsEnabled() {
		return this.hasSprintsEnabled;
	}
}
