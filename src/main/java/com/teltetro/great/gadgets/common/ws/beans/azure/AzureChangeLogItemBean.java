/*
 * One field change, with old and new values accepted under from/to or under the oldValue/newValue
 * aliases. ToJsonObject writes each value as text twice, once as from/to and once as
 * fromString/toString.
 */
package com.teltetro.great.gadgets.common.ws.beans.azure;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.teltetro.great.gadgets.common.util.Util;

import org.json.JSONObject;

public class AzureChangeLogItemBean {
	
	    @JsonAlias(value = "oldValue")
	    public Object from;

	    @JsonAlias(value = "newValue")
	    public Object to;

		public JSONObject ToJsonObject()
	    {
	        JSONObject obj = new JSONObject();

	        obj.put("from", Util.safelyObjectToString(from));
	        obj.put("to", Util.safelyObjectToString(to));
	        obj.put("fromString", Util.safelyObjectToString(from));
	        obj.put("toString", Util.safelyObjectToString(to));

	        return obj;
	    }
}
