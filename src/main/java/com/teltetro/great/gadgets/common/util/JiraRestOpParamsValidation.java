/*
 * Checks the parameters of a Jira REST operation request and turns them into connection
 * parameters, or returns null when the request cannot be served. Forge and Azure requests skip all
 * checks and reuse connection parameters already stored as request attributes. Other requests pass
 * through the rule table, an issuer lookup and a shared-secret load. The base URL is then replaced
 * by the stored one if they differ, and the user key is resolved. The deployment type comes from
 * the execution-environment attribute.
 */
package com.teltetro.great.gadgets.common.util;

import com.teltetro.connect.base.rest.client.JiraBaseUrl;
import com.teltetro.connect.base.rest.client.JiraDeploymentType;
import com.teltetro.connect.base.rest.client.RestConnectionParams;
import com.teltetro.connect.base.services.PersistenceService;
import com.teltetro.connect.base.services.data.ILifecycleSecurityContext;
import com.teltetro.great.gadgets.common.ws.WsModuleGadgetServices;

import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import ws.ifs.ISBHttpServletRequest;
import ws.ifs.ISBHttpServletResponse;

public class JiraRestOpParamsValidation {
    enum ParamKeys {
        issuer,
        addonKey,
        oauthClientId,
        userKey,
        jiraBaseURL,
        accessToken,
        timeZoneId
    }

    // A parameter that may be omitted when running inside Jira Server, but is required otherwise.
    static class RequiredOnlyInCloudValidationRule extends ParamValidationRule {
        /**
         * The context passed to validate must be a WsModuleGadgetServices, because the override
         * casts it.
         */
        public RequiredOnlyInCloudValidationRule(Enum key,
                                                 String name,
                                                 ParamValidationRule.Kind kind,
                                                 boolean isRequired,
                                                 int maxLength) {
            super(key, name, kind, isRequired, maxLength);
        }

        @Override
        public ParamValidationResult validate(ISBHttpServletRequest request, Object context) {
            ParamValidationResult result = super.validate(request, context);

            // A valid result with a null value means the parameter was omitted, which the base
            // rule allows because isRequired is false. Only then is the Jira Server check applied,
            // so values that are present or already invalid are left unchanged.
            if (result.isValid && result.value == null) {
                WsModuleGadgetServices module = (WsModuleGadgetServices)context;
                if (!module.getRunningInJiraServer()) {
                    String errorMessage = ParamValidationRule.generateParamRequiredErrorMessage(this.name);
                    result = new ParamValidationResult(false, null, errorMessage);
                }
            }

            return result;
        }
    }

    /**
     * Rules for ordinary requests: base URL, issuer and addon key are always required, while
     * oauthClientId and userKey are required only outside Jira Server.
     */
    static ParamValidationRule[] paramValidationRules = new ParamValidationRule[] {
            new ParamValidationRule(ParamKeys.jiraBaseURL, "jiraBaseURL", ParamValidationRule.Kind.StringParam, true, 512),
            new ParamValidationRule(ParamKeys.issuer, "issuer", ParamValidationRule.Kind.StringParam, true, 512),
            new ParamValidationRule(ParamKeys.addonKey, "addonKey", ParamValidationRule.Kind.StringParam, true, 256),

            new RequiredOnlyInCloudValidationRule(ParamKeys.oauthClientId, "oauthClientId", ParamValidationRule.Kind.StringParam, false, 25165824),
            new RequiredOnlyInCloudValidationRule(ParamKeys.userKey, "userKey", ParamValidationRule.Kind.StringParam, false, 128)
    };

    /**
     * Azure rule set: base URL and access token are required, and the time zone is optional.
     */
    static ParamValidationRule[] azureParamValidationRules = new ParamValidationRule[] {
            new ParamValidationRule(ParamKeys.jiraBaseURL, "jiraBaseURL", ParamValidationRule.Kind.StringParam, true, 512),
            new ParamValidationRule(ParamKeys.accessToken, "accessToken", ParamValidationRule.Kind.StringParam, true, 2048),
            new ParamValidationRule(ParamKeys.timeZoneId, "timeZoneId", ParamValidationRule.Kind.StringParam, false, 128),
    };

    /**
     * Always resolves the user key; use the protected overload with includeUser=false to leave it
     * null.
     */
    public static JiraRestOpParamsValidationResult validate(WsModuleGadgetServices parentModule,
                                                            PersistenceService persistenceService,
                                                            ISBHttpServletRequest request,
                                                            ISBHttpServletResponse response,
                                                            Logger log) throws Exception {
        return validate(true, parentModule, persistenceService, request, response, log);
    }

    protected static JiraRestOpParamsValidationResult validate(boolean includeUser,
                                                            WsModuleGadgetServices parentModule,
                                                            PersistenceService persistenceService,
                                                            ISBHttpServletRequest request,
                                                            ISBHttpServletResponse response,
                                                            Logger log) throws Exception {
        // Forge and Azure requests already carry prepared connection params as request attributes.
        Object forgeAttribute = request.getAttribute("is-forge-request");
        // Boolean.TRUE.equals lets an absent or non-Boolean attribute fall through. Forge is
        // checked first, so it wins if both flags are set.
        if (Boolean.TRUE.equals(forgeAttribute)) {
            return new JiraRestOpParamsValidationResult(
                    new ParamsValidationResult(true, Map.of(), null),
                    (RestConnectionParams) request.getAttribute("forge-rest-connection-params"));
        }

        Object azureAttribute = request.getAttribute("is-azure-request");
        if (Boolean.TRUE.equals(azureAttribute)) {
            return new JiraRestOpParamsValidationResult(
                    new ParamsValidationResult(true, Map.of(), null),
                    (RestConnectionParams) request.getAttribute("azure-rest-connection-params"));
        }

        ParamsValidationResult validationResults = ParamsValidation.validate(parentModule, request, response, paramValidationRules, true, log);
        // On failure this only logs and returns null; unlike the checks below, it does not send an
        // error here.
        if (!validationResults.areValid)  {
            log.error(validationResults.errorMessage);
            return null;
        }

        JiraBaseUrl jiraBaseUrl = parentModule.determineJiraBaseUrl(validationResults.getStringParam(ParamKeys.jiraBaseURL), request);
        String issuer = validationResults.getStringParam(ParamKeys.issuer);
        String addonKey = validationResults.getStringParam(ParamKeys.addonKey);
        // The issuer must already be stored for this exact issuer, base URL and addon key
        // combination, otherwise the caller gets a 400.
        if (!persistenceService.isIssuerStored(issuer, jiraBaseUrl.getUrl(), addonKey)) {
            String errorMessage = String.format("issuer=%s not found for jiraBaseURL=%s", issuer, jiraBaseUrl);
            response.sendError(400, errorMessage);
            return null;
        }

        ILifecycleSecurityContext securityContext = persistenceService.loadSecurityContext(issuer, jiraBaseUrl.getUrl(), addonKey);
        // A blank or whitespace-only shared secret is treated the same as a missing one.
        if (StringUtils.isBlank(securityContext.getSharedSecret())) {
            response.sendError(400, "could not load shared value");
            return null;
        }

        // The stored base URL takes precedence over the one derived from the request, so
        // connections target the URL recorded for this issuer.
        if (!jiraBaseUrl.getUrl().equals(securityContext.getBaseUrl())) {
            jiraBaseUrl = new JiraBaseUrl(securityContext.getBaseUrl(), false);
        }
        String userKey = null;
        if (includeUser) {
            userKey = validationResults.getStringParam(ParamKeys.userKey);
            // The literal "none", in any case, is swapped for the jiraServerUserKey request
            // attribute when that attribute is non-blank. For example, "NONE" with the attribute
            // "admin" becomes "admin", and with no attribute the key stays "NONE".
            if ("none".equalsIgnoreCase(userKey)) {
                String jiraServerUserKey = Objects.toString(request.getAttribute("jiraServerUserKey"), null);
                if (StringUtils.isNotBlank(jiraServerUserKey)) {
                    userKey = jiraServerUserKey;
                }
            }
        }

        // A missing or non-Cloud environment attribute yields SERVER, so only an explicit Cloud
        // value selects CLOUD.
        Constants.ExecutionEnvironment environmentType = (Constants.ExecutionEnvironment) request.getAttribute("teltetro_execution_environment");
        RestConnectionParams restConnectionParameters = new RestConnectionParams(
                addonKey,
                securityContext.getSharedSecret(),
                jiraBaseUrl,
                userKey,
                validationResults.getStringParam(ParamKeys.oauthClientId),
                environmentType != null && environmentType.equals(Constants.ExecutionEnvironment.Cloud) ? JiraDeploymentType.CLOUD : JiraDeploymentType.SERVER
        );
        restConnectionParameters.setCookie(parentModule.generateCookiesString(request));
        // The header may be absent, in which case the forwarded user is set to whatever getHeader
        // returns for a missing header.
        restConnectionParameters.setForwardedUser(request.getHeader("X-Forwarded-User"));

        return new JiraRestOpParamsValidationResult(validationResults, restConnectionParameters);
    }
}
