package com.teltetro.great.gadgets.common.ws.beans.azure;

public class AzureUserEntitlementSummary {
    public LicenseSummary[] licenses;

    /**
     * Public fields let the mapper fill them directly. A missing count reads as zero.
     */
    public static class LicenseSummary {
        public String licenseName;
        public long assigned;       // number of assigned users for that license
    }
}
