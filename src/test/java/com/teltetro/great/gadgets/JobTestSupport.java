package com.teltetro.great.gadgets;

import com.atlassian.jira.standin.JiraHost;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.standin.StandInPluginLicenseManager;

import io.atlassian.fugue.Option;

import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.json.JSONObject;

/**
 * Starts the Jira host stand-in with the plug-in on a data file of the test's own, and calls the plug-in's
 * servlet the way a gadget does: logged in by session cookie, with the ajax header, naming module and operation.
 */
public final class JobTestSupport implements AutoCloseable {

    /**
     * Sent as the module parameter on every call.
     */
    public static final String MODULE = "ws-module-gadget-services";

    private final JiraHost host;
    /**
     * One client, reused for every request to this host.
     */
    private final HttpClient http = HttpClient.newHttpClient();

    private JobTestSupport(JiraHost host) {
        this.host = host;
    }

    /** Starts the host on the test resource standin/NAME.json; licensed gives the UPM stand-in a valid licence first. */
    public static JobTestSupport start(String dataName, boolean licensed) throws Exception {
        // getResourceAsStream gives null for a missing data file. The try closes the stream as
        // soon as start returns, so the host must read all of it inside JiraHost.start.
        try (InputStream in = JobTestSupport.class.getResourceAsStream("/standin/" + dataName + ".json")) {
            JobTestSupport support = new JobTestSupport(JiraHost.start(in, 0));
            if (licensed) {
                // The licence is set before any call, so the servlet never sees this host without
                // one.
                support.host.getHostComponent(StandInPluginLicenseManager.class).setLicense(new ValidTestLicense());
            }
            return support;
        }
    }

    public JiraHost host() {
        return host;
    }

    /** The common parameters of an operation that reads Jira, for the logged-in user, then the given name/value pairs. */
    public Map<String, String> jiraParams(String... namesAndValues) {
        // Insertion order is kept. A later pair with the same name replaces a default below.
        Map<String, String> params = new LinkedHashMap<>();
        params.put("jiraBaseURL", host.baseUrl());
        params.put("issuer", "jira-server");
        params.put("addonKey", "great-gadgets");
        params.put("userKey", "none");
        // With executeSync set, task operations send their finished executionResult back in the
        // same response.
        params.put("executeSync", "true");
        // Names and values come in pairs. An odd count throws ArrayIndexOutOfBoundsException on
        // the last name.
        for (int i = 0; i < namesAndValues.length; i += 2) {
            params.put(namesAndValues[i], namesAndValues[i + 1]);
        }
        return params;
    }

    /** Calls an operation as the given user (null: anonymous) with the ajax header; returns status and body. */
    public HttpResponse<String> raw(String user, boolean ajaxHeader, String operation, Map<String, String> params) throws Exception {
        // module and operation go first, but a params entry with the same name overrides them.
        Map<String, String> all = new LinkedHashMap<>();
        all.put("module", MODULE);
        all.put("operation", operation);
        all.putAll(params);
        // Only values are URL-encoded, so parameter names must stay URL-safe.
        String query = all.entrySet().stream()
                .map(e -> e.getKey() + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
                .collect(Collectors.joining("&"));
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(host.servletUrl() + "?" + query));
        if (user != null) {
            // The session cookie of that user. Without it the request is anonymous.
            request.header("Cookie", host.sessionCookie(user));
        }
        if (ajaxHeader) {
            request.header("X-TelteTroAjax-Request", "true");
        }
        return http.send(request.GET().build(), HttpResponse.BodyHandlers.ofString());
    }

    /** Calls an operation as the given user and parses the JSON answer. */
    public JSONObject call(String user, String operation, Map<String, String> params) throws Exception {
        // The status is not checked here: an error answer is parsed like any other, and a body
        // that is not JSON throws.
        HttpResponse<String> response = raw(user, true, operation, params);
        return new JSONObject(response.body());
    }

    /** The execution result of a task operation run with executeSync=true. */
    public static JSONObject executionResult(JSONObject answer) {
        // Throws JSONException if result or executionResult is missing or is not an object.
        return answer.getJSONObject("result").getJSONObject("executionResult");
    }

    @Override
    public void close() {
        host.stop();
    }

    /** A licence without error, as UPM gives for a paid, current licence; only tests hand it to the UPM stand-in. */
    private static final class ValidTestLicense implements PluginLicense {
        @Override
        public Option<LicenseError> getError() {
            return Option.none();
        }

        @Override
        public Option<Integer> getEdition() {
            return Option.some(10);
        }

        @Override
        public Option<DateTime> getExpiryDate() {
            // The expiry is set a year after creation, so the licence stays current for the whole
            // run.
            return Option.some(new DateTime().plusYears(1));
        }
    }
}
