/*
 * Records the add-on license state for the base URL of each webservice call. Concrete operations
 * extend this class and call registerApiCall with the connection params of the request. The
 * license is fetched through the license service and handed to the system stats service, with null
 * standing in when no license is found.
 */
package com.teltetro.great.gadgets.common.ws.op;

import com.teltetro.connect.base.rest.client.RestConnectionParams;
import com.teltetro.connect.base.services.LicenseService;
import com.teltetro.connect.base.services.SystemStatsService;
import com.teltetro.connect.base.services.beans.AddonLicense;

import java.util.Optional;

import ws.WebserviceOperation;

/**
 * A root class for the webservice operations
 */
public abstract class BaseWebserviceOperation implements WebserviceOperation {

  private LicenseService licenseService;
  private SystemStatsService systemStatsService;

  public BaseWebserviceOperation(LicenseService licenseService,
                                 SystemStatsService systemStatsService) {
    this.licenseService = licenseService;
    this.systemStatsService = systemStatsService;
  }

  /**
   * Both branches call setAddonLicenseInfo, so every call reports a state for that base URL; a
   * missing license is reported as null rather than skipped.
   */
  protected void registerApiCall(RestConnectionParams restConnectionParams) {
    Optional<AddonLicense> licenseOpt = licenseService.getLicense(restConnectionParams, "com.teltetro.great.gadgets.plugin");
    if (licenseOpt.isPresent()) {
      systemStatsService.setAddonLicenseInfo(restConnectionParams.getJiraBaseUrl(), licenseOpt.get());
    } else {
      systemStatsService.setAddonLicenseInfo(restConnectionParams.getJiraBaseUrl(), null);
    }
  }

}
