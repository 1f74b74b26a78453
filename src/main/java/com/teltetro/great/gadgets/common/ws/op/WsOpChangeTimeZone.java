/*
 * Web service operation that lists the time zones of one region, given by the continent request
 * parameter. Each zone carries its current UTC offset in hours, and the list is sorted by that
 * offset. The result is returned as JSON wrapped in a ListWrapper. Any exception is turned into
 * the result text by the parent module's handler.
 */
package com.teltetro.great.gadgets.common.ws.op;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.teltetro.great.gadgets.common.ws.WsModuleGadgetServices;
import com.teltetro.great.gadgets.common.ws.beans.Timezones;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ws.ListWrapper;
import ws.WebserviceOperation;
import ws.ifs.ISBHttpServletRequest;
import ws.ifs.ISBHttpServletResponse;

public class WsOpChangeTimeZone implements WebserviceOperation {

	private static final Logger log = LoggerFactory.getLogger(WsOpChangeTimeZone.class);
	private final WsModuleGadgetServices parentModule;

	public WsOpChangeTimeZone(WsModuleGadgetServices parentModule) {
		this.parentModule = parentModule;
	}

	@Override
	public String execute(final ISBHttpServletRequest request, ISBHttpServletResponse response)
			throws IOException {
		String result = null;
		try {
			List<Timezones> resultList = new ArrayList<Timezones>();
			String continent = request.getParameter("continent");
			log.debug("WS was correctly called");
			long offsetMillis = 0;
			String[] allTimeZones = TimeZone.getAvailableIDs();
			// Sorting the IDs first keeps zones with equal offsets in alphabetical order, because
			// Collections.sort is stable.
			Arrays.sort(allTimeZones);
			for (int i = 0; i < allTimeZones.length; i++) {
				Timezones timeZone = new Timezones();
				// Matches IDs containing the continent followed by a slash, so Europe matches
				// Europe/Paris.
				if (allTimeZones[i].contains(continent + "/")) {
					// Offset at the current instant, so daylight saving time is included.
					offsetMillis = TimeZone.getTimeZone(allTimeZones[i]).getOffset(Calendar.getInstance().getTimeInMillis());
					String timeZoneId = allTimeZones[i];
					// Drops the region prefix and its slash: Europe/Paris becomes Paris.
					String zoneNameWithoutRegion = timeZoneId.substring(continent.length() + 1);
					timeZone.setGmtId(timeZoneId);
					// Milliseconds to hours as a double: 19800000 gives 5.5, shown as (GMT 5.5)
					// Kolkata, while -18000000 gives -5.0.
					timeZone.setTimeZoneName("(GMT " + String.valueOf(offsetMillis / (3600 * 1000.0)) + ") " + zoneNameWithoutRegion);
					timeZone.setTimeZoneValue(offsetMillis / (3600 * 1000.0));
					resultList.add(timeZone);
				}
			}
			// Orders ascending by offset; zones with equal offsets compare as 0 and keep their
			// alphabetical order.
			Collections.sort(resultList, new Comparator<Timezones>() {
			    @Override
			    public int compare(Timezones o1, Timezones o2) {
			        return o1.getTimeZoneValue() < o2.getTimeZoneValue() ? -1 : o1.getTimeZoneValue() > o2.getTimeZoneValue() ? 1 : doSecondaryOrderSort(o1,o2);
			    }

			    public int doSecondaryOrderSort(Timezones o1, Timezones o2) {
			    	return o1.getTimeZoneValue() < o2.getTimeZoneValue() ? -1 : o1.getTimeZoneValue() > o2.getTimeZoneValue() ? 1 : 0;
			    }
			});
			if (log.isDebugEnabled()) {
			for (int j = 0; j < resultList.size(); j++) {
				log.debug(resultList.get(j).getTimeZoneName() + resultList.get(j).getTimeZoneValue() );
				}
			}
			
			ListWrapper<Timezones> wrapper = new ListWrapper<Timezones>(resultList);
			Gson gson = new Gson();
			// The TypeToken carries the generic element type, so Gson serializes the wrapper with
			// Timezones items.
			Type wrapperType = new TypeToken<ListWrapper<Timezones>>() {
			}.getType();
			result = gson.toJson(wrapper, wrapperType);
		} catch (Exception ex) {
			// The handler's return value becomes the operation's result in place of the JSON.
			result = this.parentModule.handleException("Unhandled exception", ex, log);
		}
		return result;
	}	
}
