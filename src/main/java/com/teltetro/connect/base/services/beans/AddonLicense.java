package com.teltetro.connect.base.services.beans;

/**
 * The licence of the add-on for one installation, as the LicenseService finds it and the system
 * statistics keep it. The server LicenseService finds none.
 */
public class AddonLicense {
}
