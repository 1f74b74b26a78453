/*
 * Declares a license lookup for a base URL with given connection params; an empty Optional means
 * no AddonLicense is returned.
 */
package com.teltetro.connect.base.services;

import com.teltetro.connect.base.rest.client.RestConnectionParams;
import com.teltetro.connect.base.services.beans.AddonLicense;

import java.util.Optional;

public interface LicenseService {

    Optional<AddonLicense> getLicense(RestConnectionParams restConnectionParams, String baseUrl);
}
