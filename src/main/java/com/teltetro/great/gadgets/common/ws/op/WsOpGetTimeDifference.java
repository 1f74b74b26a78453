package com.teltetro.great.gadgets.common.ws.op;

import com.teltetro.great.gadgets.common.util.Util;
import com.teltetro.great.gadgets.common.ws.WsModuleGadgetServices;

import java.io.IOException;
import java.util.Calendar;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ws.WebserviceOperation;
import ws.ifs.ISBHttpServletRequest;
import ws.ifs.ISBHttpServletResponse;

/**
 * Computes the time zone offset (difference) to GMT0 for the time zone given in the request
 * Data is sent as a number of hours
 * <br><br>
 *
 */
public class WsOpGetTimeDifference implements WebserviceOperation  {
    /**
     * The logger is registered under WsOpClock rather than this class, so its output appears under
     * that name.
     */
    private static final Logger log = LoggerFactory.getLogger(WsOpClock.class);

    /**
     * Reference to the WS module this Op belongs to
     */
    private final WsModuleGadgetServices parentModule;

    public WsOpGetTimeDifference(WsModuleGadgetServices parentModule) {
        this.parentModule = parentModule;
    }

    @Override
    public String execute(ISBHttpServletRequest request, ISBHttpServletResponse response)
            throws IOException {
        String result = null;

        try {
            String valueGmt = request.getParameter("calculateTimeZoneForGMT");

            // An unknown or missing zone id makes getTimeZone return GMT, so the offset is 0
            // instead of an error.
            TimeZone tz = TimeZone.getTimeZone(valueGmt);
            Calendar c = Calendar.getInstance();
            // The offset is taken at the current instant, so it includes daylight saving time when
            // it is in effect.
            long offsetMillis = tz.getOffset(c.getTimeInMillis());
            // The offset is converted from milliseconds to hours. For example, 19800000 ms is 5.5,
            // and negative zones give negative values.
            double offsetHours = offsetMillis/3600000.0;

            log.debug("TimeZone DIfference comes from model: before view" + offsetHours);
            result =  Util.webServiceResultToJSONString(offsetHours);
        }
        catch (Exception ex){
            result =  parentModule.handleException("Unhandled exception while computing time zone offset", ex, log);
        }

        return result;
    }
}
