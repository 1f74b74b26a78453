package com.teltetro.great.gadgets.server.services.impl;

import com.teltetro.connect.base.rest.client.RestConnectionParams;
import com.teltetro.connect.base.services.LicenseService;
import com.teltetro.connect.base.services.beans.AddonLicense;

import java.util.Optional;

import javax.inject.Named;

/**
 * License service that does not verify anything and never returns a license.
 */
@Named("licenseService")
public class GreatGadgetsServerLicenseServiceImpl implements LicenseService {

    /**
     * Always returns an empty Optional, whatever the parameters or add-on key.
     */
    @Override
    public Optional<AddonLicense> getLicense(final RestConnectionParams params, final String addonKey) {
        return Optional.empty();
    }
}
