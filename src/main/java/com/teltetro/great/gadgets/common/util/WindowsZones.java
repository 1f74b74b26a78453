package com.teltetro.great.gadgets.common.util;

import com.ibm.icu.util.TimeZone;

/**
 * Maps the Windows time-zone ids that Azure DevOps reports (e.g. "W. Europe Standard Time") to
 * IANA ids (e.g. "Europe/Berlin"), using the CLDR table that ICU carries.
 */
public final class WindowsZones {

    private WindowsZones() {
    }

    /**
     * Returns the IANA id of the zone's default region; an id that is no Windows id (such as one
     * that already is an IANA id) is returned as it is.
     */
    public static String getIanaId(String windowsId) {
        // A null region selects the default territory's mapping; ICU returns null for an unknown
        // Windows id.
        String ianaId = (windowsId == null) ? null : TimeZone.getIDForWindowsID(windowsId, null);
        return (ianaId != null) ? ianaId : windowsId;
    }
}
