/*
 * Checks this app's license through the plugin license manager and turns the outcome into a status
 * plus a localized message. validateLicense returns the cached result while it is not expired.
 * Otherwise it inspects the license, fills in a result and caches it, including failure results.
 * The cache field is read and written only through synchronized accessors, so concurrent callers
 * each see a whole result. Expiry text for messages comes either from the license directly or from
 * LicensingUtil, a choice made once by a reflection check when the class loads.
 */
package com.teltetro.great.gadgets.server.services.impl;

import com.atlassian.jira.license.LicenseDetails;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.teltetro.great.gadgets.server.services.GreatGadgetsUpmLicensingService;
import com.teltetro.jira.plugins.adapters.licensing.LicensingUtil;

import java.io.Serializable;
import java.util.Arrays;

import javax.inject.Named;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@Named("upmLicensingService")
public class GreatGadgetsUpmLicensingServiceImpl implements GreatGadgetsUpmLicensingService {

    private static final Logger log = LoggerFactory.getLogger(GreatGadgetsUpmLicensingServiceImpl.class);

    /**
     * Computed once when the class is initialized, so the choice of expiry-date path holds for the
     * life of the class.
     */
    static final boolean HasGetExpiryDateMethod = hasGetExpiryDateMethod();

    @ComponentImport
    private I18nResolver i18nResolver;

    @ComponentImport
    private PluginLicenseManager licenseManager;

    private LicenseValidationResult cachedValidationResult;

    @Autowired
    public GreatGadgetsUpmLicensingServiceImpl(PluginLicenseManager licenseManager, I18nResolver i18nResolver) {
        this.licenseManager = licenseManager;
        this.i18nResolver = i18nResolver;
    }

    /**
     * Checks the flags in a fixed order and the first true one wins, so a license marked both
     * commercial and starter reports COMMERCIAL. If no flag is true, the result is "unknown".
     */
    protected static String JiraLicenseTypeToString(LicenseDetails jiraLicenseDetails) {
        String result = "unknown";

        if (jiraLicenseDetails.isCommercial()) {
            result = "COMMERCIAL";
        } else if (jiraLicenseDetails.isCommunity()) {
            result = "COMMUNITY";
        } else if (jiraLicenseDetails.isDemonstration()) {
            result = "DEMONSTRATION";
        } else if (jiraLicenseDetails.isDeveloper()) {
            result = "DEVELOPER";
        } else if (jiraLicenseDetails.isNonProfit()) {
            result = "NON_PROFIT";
        } else if (jiraLicenseDetails.isOpenSource()) {
            result = "OPEN_SOURCE";
        } else if (jiraLicenseDetails.isPersonalLicense()) {
            result = "PERSONAL";
        } else if (jiraLicenseDetails.isStarter()) {
            result = "STARTER";
        }

        return result;
    }

    @Override
    public LicenseValidationResult validateLicense(boolean useLongMessages) {
        LicenseValidationResult prevResult = getCachedValidationResult();

        if (prevResult != null && !prevResult.isExpired()) {
            return prevResult;
        }

        // Starts as Unknown, so any path that sets no message keeps the text "unknown". An error
        // kind not handled in the switch below keeps that text with InvalidLicense status.
        LicenseValidationResult result = new LicenseValidationResult(LicenseStatus.Unknown, "unknown");
        try {
            if (licenseManager.getLicense().isDefined()) {
                PluginLicense pluginLicense = (PluginLicense) licenseManager.getLicense().get();
                if (pluginLicense.getError().isDefined()) {
                    result.Status = LicenseStatus.InvalidLicense;

                    switch (pluginLicense.getError().get()) {
                        case TYPE_MISMATCH:
                            result.ErrorMessage = i18nResolver.getText("great.gadgets.server.license.error.type-mismatch", new Serializable[]{""});
                            break;
                        case USER_MISMATCH:
                            result.ErrorMessage = i18nResolver.getText("great.gadgets.server.license.error.usercount-mismatch", new Serializable[]{pluginLicense.getEdition().get(), ""});
                            break;
                        case EDITION_MISMATCH:
                            result.ErrorMessage = i18nResolver.getText("project-team-plugin-license-error.edition-mismatch", new Serializable[]{pluginLicense.getEdition().get(), ""});
                            break;
                        case VERSION_MISMATCH:
                            // The useLongMessages flag only chooses between the long and short
                            // message keys, and only for version and expiry errors.
                            result.ErrorMessage = i18nResolver.getText(useLongMessages ? "great.gadgets.server.license.error.invalid-version-long" : "great.gadgets.server.license.error.invalid-version");
                            break;
                        case EXPIRED:
                            result.ErrorMessage = i18nResolver.getText(useLongMessages ? "great.gadgets.server.license.error.expired-long" : "great.gadgets.server.license.error.expired", new Serializable[]{pluginExpiryDateToString(pluginLicense)});
                            break;
                    }
                } else {
                    result.Status = LicenseStatus.ValidLicense;
                }
            } else {
                result.Status = LicenseStatus.NoLincense;
                result.ErrorMessage = i18nResolver.getText("great.gadgets.server.license.error.nolicense");
            }
        } catch (Exception e) {
            log.error("Error checking license", e);
            result.Status = LicenseStatus.Unknown;
            result.ErrorMessage = i18nResolver.getText("great.gadgets.server.license.error.trap");
        }

        // Failure results are cached too, so a failed check is not repeated until the cached
        // result reports itself expired.
        setCachedValidationResult(result);
        return result;
    }

    synchronized public LicenseValidationResult getCachedValidationResult() {
        return this.cachedValidationResult;
    }

    synchronized public void setCachedValidationResult(LicenseValidationResult value) {
        this.cachedValidationResult = value;
    }

    static boolean hasGetExpiryDateMethod() {
        // Looks for a public method named getExpiryDate on PluginLicense, matching by name only
        // and not by parameters or return type.
        return Arrays.stream(PluginLicense.class.getMethods()).anyMatch(m -> m.getName().equals("getExpiryDate"));
    }

    static String pluginExpiryDateToString(PluginLicense pluginLicense) {
        if (HasGetExpiryDateMethod) {
            // When no expiry date is present, the current time from new DateTime() is formatted
            // instead.
            return ((DateTime) pluginLicense.getExpiryDate().getOrElse(new DateTime())).toString();
        }

        return LicensingUtil.getPluginLicenseExpiryDateToString(pluginLicense);
    }

}
