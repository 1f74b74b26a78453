/*
 * Provides the Jira Server variant of the shared REST provider by handing the base class two
 * static HttpClients, one with default TLS checks and one whose TLS context accepts any
 * certificate chain, plus a 180-second request timeout. Issue search and counting both call the
 * /rest/api/2/search endpoint, delegating paging and JSON parsing to inherited helpers. URL
 * building attaches no authorization, so requests carry AuthorizationMethod.None and an empty
 * credential string. Both clients are built once at class load and shared by every instance.
 */
package com.teltetro.connect.server.rest.client;

import com.teltetro.connect.base.rest.client.BaseJiraRestServiceProvider;
import com.teltetro.connect.base.rest.client.JiraDeploymentType;
import com.teltetro.connect.base.rest.client.JiraRestServiceProvider;
import com.teltetro.connect.base.rest.client.RestConnectionParams;
import com.teltetro.connect.base.rest.client.exceptions.HttpRequestException;

import java.io.IOException;
import java.net.Socket;
import java.net.http.HttpClient;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JiraServerRestServiceProvider extends BaseJiraRestServiceProvider {

    private static final Logger log = LoggerFactory.getLogger(JiraServerRestServiceProvider.class);

    public static final int CONNECTION_TIMEOUT = 30000; // 30 sec
    public static final int REQUEST_TIMEOUT = 180000; // 180 sec

    /**
     * HttpClient.Redirect.NORMAL follows redirects except from HTTPS to HTTP; the 30 s value
     * bounds only connection setup, while REQUEST_TIMEOUT goes separately to the base class
     * constructor.
     */
    private static final HttpClient httpClient = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NORMAL)
            .connectTimeout(Duration.ofMillis(CONNECTION_TIMEOUT))
            .build();

    /**
     * Left null when the TLS context cannot be created, in which case the base class receives null
     * for this client.
     */
    private static final HttpClient httpClientSSLVerificationDisabled;

    static {
        // Kept in a local so the final field is assigned exactly once after the try, whether or
        // not construction succeeded.
        HttpClient client = null;
        try {
            // Every check method returns without throwing, so any presented chain passes;
            // getAcceptedIssuers returns null.
            TrustManager trustAllCerts = new X509ExtendedTrustManager() {
                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return null;
                }

                @Override
                public void checkClientTrusted(X509Certificate[] x509Certificates, String s) { }

                @Override
                public void checkServerTrusted(X509Certificate[] x509Certificates, String s) { }

                @Override
                public void checkClientTrusted(X509Certificate[] x509Certificates, String s, Socket socket) { }

                @Override
                public void checkServerTrusted(X509Certificate[] x509Certificates, String s, Socket socket) { }

                @Override
                public void checkClientTrusted(X509Certificate[] x509Certificates, String s, SSLEngine sslEngine) { }

                @Override
                public void checkServerTrusted(X509Certificate[] x509Certificates, String s, SSLEngine sslEngine) { }
            };

            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null key managers and a null random source make the JDK use its defaults; only the
            // trust manager is replaced.
            sslContext.init(null, new TrustManager[]{trustAllCerts}, null);

            client = HttpClient.newBuilder()
                    .sslContext(sslContext)
                    .followRedirects(HttpClient.Redirect.NORMAL)
                    .connectTimeout(Duration.ofMillis(CONNECTION_TIMEOUT))
                    .build();
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            // Failure is only logged, so class loading still completes and the unverified client
            // stays null.
            log.error("Failed to create httpclient with special SSL context", e);
        }

        httpClientSSLVerificationDisabled = client;
    }

    public JiraServerRestServiceProvider(RestConnectionParams restConnectionParams) {
        super(httpClient, httpClientSSLVerificationDisabled, REQUEST_TIMEOUT,
                restConnectionParams);
    }

    @Override
    public <T> List<T> searchForIssues(String jql, String fields, List<Long> reconcileIssues, boolean expandChangeLog,
                                       int totalItemsToRead, JiraRestServiceProvider.SearchForIssuesPagesProcessor<T> pageProcessor,
                                       boolean runAsProvidedUser)
            throws IOException, HttpRequestException {

        String apiPath = "/rest/api/2/search";

        // TreeMap iterates keys alphabetically (expand, fields, jql) whatever order they are put
        // in.
        TreeMap<String, String> params = new TreeMap<>();
        params.put("jql", jql);
        params.put("fields", fields);

        if(expandChangeLog) {
            params.put("expand", "changelog");
        }

        // Each page's issues array is passed to processPageOldApi, with paging and the
        // totalItemsToRead limit handled by the inherited reader.
        readPaginatedResponse(apiPath, "GET", "issues", params, pageProcessor::processPageOldApi,
                pageProcessor.getPaginatedReadListener(), totalItemsToRead, runAsProvidedUser);

        // Results are read back from the processor, so it must accumulate issues while pages are
        // processed.
        return pageProcessor.getIssues();
    }

    @Override
    public long countIssues(String jql, boolean runAsProvidedUser) throws IOException, HttpRequestException {
        String apiPath = "/rest/api/2/search";
        TreeMap<String, String> params = new TreeMap<>();
        params.put("jql", jql);
        // Requesting only the id field keeps the single returned issue as small as possible.
        params.put("fields", "id");
        // no need to read body from the response except for total issues count
        params.put("maxResults", "1");

        JSONObject result = getResultAsObject(apiPath, "GET", params, runAsProvidedUser);

        // total counts every match of the JQL, not the one issue in the body: a response holding 1
        // issue with total 250 returns 250. JSONObject.getLong throws if the key is absent.
        return result.getLong("total");
    }

    @Override
    public CompletableFuture<Long> countIssuesAsync(String jql, boolean runAsProvidedUser) throws IOException {
        throw new RuntimeException("Not implemented");
    }

    @Override
    public JiraDeploymentType getJiraDeploymentType() {
        return JiraDeploymentType.SERVER;
    }

    @Override
    public String callApiSendDataWithBasicAuthorization(String apiPath, String method, Map<String, String> parameters,
                                                        String data, String authorizationData)
            throws IOException, HttpRequestException {
        throw new RuntimeException("Not implemented");
    }

    @Override
    public JSONObject getResultAsObjectWithSupportForAnonymous(String apiPath, String method,
                                                               Map<String, String> parameters, String data,
                                                               boolean runAsProvidedUser)
            throws IOException, HttpRequestException {
        // Delegates unchanged to getResultAsObject, so anonymous support adds no separate handling
        // in this provider.
        return getResultAsObject(apiPath, method, parameters, data, runAsProvidedUser);
    }

    @Override
    protected BaseJiraRestServiceProvider.ServiceUrlAndAuthenticationDataResult getServiceUrlAndAuthenticationData(
            String apiPath, String method, Map<String, ?> parameters, Map<String, String> paginatedParams,
            boolean runAsProvidedUser, boolean allowAnonymous) {

        // Builds the URL from the path and both parameter maps; the result always carries
        // AuthorizationMethod.None and an empty credential string, whatever runAsProvidedUser and
        // allowAnonymous hold.
        String serviceUrl = getServiceUrl(apiPath, parameters, paginatedParams);

        return new BaseJiraRestServiceProvider.ServiceUrlAndAuthenticationDataResult(serviceUrl,
                AuthorizationMethod.None, "");
    }
}
