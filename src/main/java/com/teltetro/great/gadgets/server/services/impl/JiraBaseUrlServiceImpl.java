package com.teltetro.great.gadgets.server.services.impl;

import com.atlassian.jira.config.properties.APKeys;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.teltetro.connect.base.rest.client.JiraBaseUrl;
import com.teltetro.connect.server.rest.client.SSLUtil;
import com.teltetro.great.gadgets.common.services.beans.BaseUrlSetupInfo;
import com.teltetro.great.gadgets.server.services.JiraBaseUrlService;

import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Named;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ws.ifs.ISBHttpServletRequest;

/**
 * Class responsible for determining the base url used by Jira
 */
@Named("jiraBaseUrlService")
public class JiraBaseUrlServiceImpl implements JiraBaseUrlService {

    private static final Logger log = LoggerFactory.getLogger(JiraBaseUrlServiceImpl.class);
    private ApplicationProperties applicationProperties;
    /**
     * Keyed by the exact url string, so a repeated candidate is answered from the map instead of
     * by a new connection attempt.
     */
    private ConcurrentHashMap<String, Boolean> hashHttpsUrls = new ConcurrentHashMap<>();
    /**
     * Written only when setupJiraBaseUrl finds an accessible url. A later failed setup leaves an
     * earlier found url in place.
     */
    private JiraBaseUrl foundJiraBaseUrl;
    /**
     * Determines if the jira base url setup is currently in progress
     */
    private boolean jiraBaseUrlSetupInProgress;
    /**
     * Determines if the connection setup has failed
     */
    private Boolean connectionSetupFailed;
    /**
     * Collects every logMessage line for the failure report. It is never cleared, so later setup
     * attempts append after earlier ones.
     */
    private StringBuilder connectionSetupMessages = new StringBuilder();

    @Override
    public Optional<JiraBaseUrl> getJiraBaseUrl(ISBHttpServletRequest request, String receivedJiraBaseUrl, String cookie) {
        // The arguments are not used; only the url stored by the last successful setup is
        // returned.
        JiraBaseUrl jiraBaseUrl = getFoundJiraBaseUrl();
        if (jiraBaseUrl == null) {
            return Optional.empty();
        }
        return Optional.of(jiraBaseUrl);
    }

    @Override
    public boolean isJiraBaseUrlAvailable() {
        JiraBaseUrl jiraBaseUrl = getFoundJiraBaseUrl();
        return jiraBaseUrl != null;
    }

    @Override
    public synchronized boolean getBaseUrlSetupInProgress() {
        return jiraBaseUrlSetupInProgress;
    }

    @Override
    public void setupJiraBaseUrl(BaseUrlSetupInfo setupInfo) {
        setJiraBaseUrlSetupInProgress(true);
        // Null marks the outcome as undecided while the probes run; it becomes true or false only
        // when the search ends.
        setConnectionSetupFailed(null);

        Optional<JiraBaseUrl> optFoundJiraBaseUrl = findJiraBaseUrl(setupInfo);
        if (!optFoundJiraBaseUrl.isPresent()) {
            // On failure the IP-based url is rebuilt only for the diagnostics. If it is absent,
            // the received url is reported in its place.
            Optional<String> optIpJiraBaseUrl = constructIPBasedJiraBaseURL(setupInfo);
            logConnectExceptionDebugInfo(setupInfo.receivedJiraBaseUrl,
                    (optIpJiraBaseUrl.isPresent())? optIpJiraBaseUrl.get(): setupInfo.receivedJiraBaseUrl,
                    "localhost",
                    true);
            setConnectionSetupFailed(true);
        } else {
            // The url is stored before the failed flag becomes false, so a caller that reads false
            // also finds the url.
            setFoundJiraBaseUrl(optFoundJiraBaseUrl.get());
            setConnectionSetupFailed(false);
            logMessage("Storing found jira base url at " + optFoundJiraBaseUrl.get());
        }
        setJiraBaseUrlSetupInProgress(false);
    }

    public void setApplicationProperties(ApplicationProperties applicationProperties) {
        this.applicationProperties = applicationProperties;
    }

    /**
     * Finds the default settings for connection to the Jira Rest API
     *
     * @param setupInfo the information used to build the candidate urls
     * @return optional with the first accessible jira base url, or empty
     */
    protected Optional<JiraBaseUrl> findJiraBaseUrl(BaseUrlSetupInfo setupInfo) {
        String cookie = setupInfo.cookie;

        String forwardedUser = setupInfo.forwardedUser;

        //attempt with hostname set to the ipv4 loopback address
        String serverAddress = "127.0.0.1";

        //build a new url using the scheme and local ports but replace hostname with address above
        Optional<String> optJiraBaseUrl = constructJiraBaseUrl(setupInfo, serverAddress, true);

        if (testJiraBaseUrlAccess(cookie, forwardedUser, optJiraBaseUrl, true)) {
            return Optional.of(new JiraBaseUrl(optJiraBaseUrl.get(), true));
        }

        //attempt with hostname set to ipv6 localhost
        serverAddress = "[::1]";

        //build a new url using the scheme and local ports but replace hostname with address above
        optJiraBaseUrl = constructJiraBaseUrl(setupInfo, serverAddress, true);

        if (testJiraBaseUrlAccess(cookie, forwardedUser, optJiraBaseUrl, true)) {
            return Optional.of(new JiraBaseUrl(optJiraBaseUrl.get(), true));
        }

        // Falls back to localhost when setupInfo carries no resolved server IP.
        optJiraBaseUrl = constructIPBasedJiraBaseURL(setupInfo);
        if (testJiraBaseUrlAccess(cookie, forwardedUser, optJiraBaseUrl, true)) {
            return Optional.of(new JiraBaseUrl(optJiraBaseUrl.get(), true));
        }

        //attempt with hostname set to localhost
        serverAddress = "localhost";

        //build a new url using the scheme and local ports but replace hostname with address above
        optJiraBaseUrl = constructJiraBaseUrl(setupInfo, serverAddress, true);

        if (testJiraBaseUrlAccess(cookie, forwardedUser, optJiraBaseUrl, true)) {
            return Optional.of(new JiraBaseUrl(optJiraBaseUrl.get(), true));
        }

        // Empty when the application property is blank. testJiraBaseUrlAccess then returns false
        // without sending a request.
        optJiraBaseUrl = getSystemJiraBaseUrl();
        if (testJiraBaseUrlAccess(cookie, forwardedUser, optJiraBaseUrl, false)) {
            return Optional.of(new JiraBaseUrl(optJiraBaseUrl.get(), false));
        }

        // Optional.of throws if receivedJiraBaseUrl is null.
        optJiraBaseUrl = Optional.of(setupInfo.receivedJiraBaseUrl);
        if (testJiraBaseUrlAccess(cookie, forwardedUser, optJiraBaseUrl, false)) {
            return Optional.of(new JiraBaseUrl(optJiraBaseUrl.get(), false));
        }

        return Optional.empty();
    }

    /**
     * Test if the specified jira base url is accessible via rest from the jira server
     *
     * @param cookie
     * @param forwardedUser
     * @param optJiraBaseUrl
     * @param ignoreSSLErrors
     * @return true if the rest api is accessible
     */
    protected boolean testJiraBaseUrlAccess(String cookie, String forwardedUser, Optional<String> optJiraBaseUrl, boolean ignoreSSLErrors) {
        // An empty candidate counts as inaccessible and is not logged.
        if (optJiraBaseUrl.isPresent()) {
            boolean accessible = testRestApiAccess(optJiraBaseUrl.get(), cookie, forwardedUser, ignoreSSLErrors);
            if (accessible) {
                logMessage("Successfully accessed rest api with url " + optJiraBaseUrl.get());
                return true;
            } else {
                logMessage("Jira rest api is not accessible from " + optJiraBaseUrl);
            }
        }
        return false;
    }

    /**
     * Construct url based on IP address
     *
     * @param setupInfo
     * @return the constructed url
     */
    protected Optional<String> constructIPBasedJiraBaseURL(BaseUrlSetupInfo setupInfo) {

        Optional<String> optServerIp = setupInfo.optJiraServerIp;
        String serverAddress = null;

        //use resolved ip address otherwise use localhost
        if (optServerIp.isPresent()) {
            serverAddress = optServerIp.get();
        } else {
            serverAddress = "localhost";
        }

        return constructJiraBaseUrl(setupInfo, serverAddress, true);
    }

    /**
     * Test if a given url is accessible by trying to read
     *
     * @param url
     * @param ignoreSslErrors
     * @return true if data could be read from the url
     */
    protected boolean testUrlForConnect(final String url, boolean ignoreSslErrors) {
        long start = System.currentTimeMillis();

        URLConnection connection = null;
        InputStream inputStream = null;
        try {
            URL urlObj = new URL(url);
            connection = urlObj.openConnection();

            setupConnection(connection, ignoreSslErrors);

            //set connect timeout
            connection.setConnectTimeout(10000);

            // For HTTP status codes of 400 and above, getInputStream throws, which counts as not
            // connectable.
            inputStream = connection.getInputStream();

            // Reading up to 16 bytes is enough to show that the server answered; the content is
            // discarded.
            IOUtils.read(inputStream, new byte[16]);

            long end = System.currentTimeMillis();
            log.debug("Time in milliseconds to evaluate connection to " + url + " is " + (end - start));

            return true;

        } catch (Exception e) {
            log.debug("Error testing connection", e);
            return false;
        } finally {
            if (inputStream != null) {
                IOUtils.closeQuietly(inputStream);
            }
            if (connection != null) {
                // For an HttpURLConnection this also disconnects.
                IOUtils.close(connection);
            }
        }
    }

    /**
     * Test if the url specified is accessible from jira
     *
     * @param jiraBaseUrl
     * @param cookie
     * @param forwardedUser
     * @param ignoreSSLErrors
     * @return true if the rest api returned a valid current user
     */
    protected boolean testRestApiAccess(String jiraBaseUrl, String cookie, String forwardedUser, boolean ignoreSSLErrors) {
        String url = jiraBaseUrl + "/rest/api/2/myself";
        logMessage("Beginning testing access to rest API at " + url);

        URLConnection connection = null;
        InputStream inputStream = null;
        try {

            URL urlObj = new URL(url);
            connection = urlObj.openConnection();

            setupConnection(connection, ignoreSSLErrors);

            // Success requires the response to name a user, so the request carries the caller's
            // session cookie and, if present, the forwarded user.
            if (StringUtils.isNotBlank(cookie)) {
                connection.setRequestProperty("Cookie", cookie);
            } else {
                log.error("No cookie specified. Testing rest api access will most probably not work for " + jiraBaseUrl);
            }

            //set forwarded user to check connection
            if (StringUtils.isNotBlank(forwardedUser)) {
                connection.setRequestProperty("X-Forwarded-User", forwardedUser);
            }

            //set connect timeout
            connection.setConnectTimeout(10000);

            // The cast assumes an http or https url. Any other scheme throws ClassCastException,
            // which is caught below and counts as not accessible.
            int responseCode = ((HttpURLConnection) connection).getResponseCode();

            // Only 200 and 201 count. Redirects that HttpURLConnection does not follow, such as
            // from http to https, end up here as a failure.
            if (responseCode == 200 || responseCode == 201) {

                inputStream = connection.getInputStream();

                String jsonData = IOUtils.toString(inputStream, "UTF-8");

                //parse json response
                Type responseType = new TypeToken<RestApiMyself>() {
                }.getType();
                Gson gson = new Gson();

                RestApiMyself myself = gson.fromJson(jsonData, responseType);

                // A body that parses but has no key or name is treated as no user. A reachable url
                // that doesn't serve this API is therefore rejected.
                if (myself == null) {
                    return false;
                }

                if (StringUtils.isBlank(myself.key)) {
                    return false;
                }

                if (StringUtils.isBlank(myself.name)) {
                    return false;
                }

                return true;
            } else {
                logMessage("Connected to " + url + " but have received response code " + responseCode);
            }

            return false;
        } catch (Exception e) {
            log.error("Could not access rest api at " + url, e);
            return false;
        } finally {
            if (inputStream != null) {
                IOUtils.closeQuietly(inputStream);
            }
            if (connection != null) {
                IOUtils.close(connection);
            }
        }
    }

    /**
     * Setup the hostname verifier and SSL factory (in the case of HttpsConnection)
     *
     * @param connection
     * @param ignoreSSLErrors
     */
    private void setupConnection(URLConnection connection, boolean ignoreSSLErrors) {
        //check if https and if yes setup the SSLSocketFactory to accept any cert, so that self signed certs can be used
        if (connection instanceof HttpsURLConnection) {

            final HttpsURLConnection httpsURLConnection = (HttpsURLConnection) connection;

            if (ignoreSSLErrors) {
                httpsURLConnection.setHostnameVerifier(new HostnameVerifier() {
                    //implementation required to allow self signed certs
                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        return true;
                    }
                });
                SSLUtil.getNoChecksSSLFactory().ifPresent(sslSocketFactory ->
                        httpsURLConnection.setSSLSocketFactory(sslSocketFactory));
            }


        }
    }


    /**
     * Checks if the ip address provided is accessible from the jira server
     *
     * @param ip the ip address to be checked
     * @return Optional with boolean true value if the ip address is reachable,
     * optional with value false if it is not, or empty if the check failed
     */
    protected Optional<Boolean> testIpAccessible(String ip) {
        try {
            InetAddress address = InetAddress.getByName(ip);
            // Waits up to 1000 ms. An unknown host or any other error yields empty rather than
            // false.
            if (address.isReachable(1000)) {
                return Optional.of(true);
            } else {
                return Optional.of(false);
            }

        } catch (Exception e) {
            log.error("Error checking if " + ip + "is accessible from Jira. The message is: " + e.getMessage());
            return Optional.empty();
        }
    }

    /**
     * Determines if the provided url is secured by the fact that is using SSL
     *
     * @param url             the provided url to be checked for SSL use
     * @param ignoreSSLErrors
     * @return true if the url could be accessed
     */
    protected boolean isHttpsConnection(String url, boolean ignoreSSLErrors) {

        // The cached value records whether the url could be read at all, not only whether TLS
        // works. An https url that fails once is cached as false, and constructJiraBaseUrl then
        // switches it to http on every later call, because entries are never removed.
        Boolean isHttps = hashHttpsUrls.get(url);
        if (isHttps != null) {
            log.debug("Returning cached result of " + isHttps + " for url " + url);
            return isHttps;
        } else {
            //otherwise evaluate the https connectivity and cache the result for futures uses
            isHttps = testUrlForConnect(url, ignoreSSLErrors);
            hashHttpsUrls.put(url, isHttps);
            return isHttps;
        }
    }

    /**
     * Get the base url set in Jira system settings
     *
     * @return optional with value if successful or empty
     */
    protected Optional<String> getSystemJiraBaseUrl() {

        String result =
                applicationProperties.getString(APKeys.JIRA_BASEURL);

        if (StringUtils.isNotBlank(result)) {
            logMessage("Determined system jira base url from application " +
                    "properties with the value " + result);
            return Optional.of(result);
        } else {
            logMessage("Could not determine system jira base url from application properties");
            return Optional.empty();
        }
    }

    /**
     * Constructs the Jira Base Url by replacing the system hostname provided by the browser
     * with the given server address. The function determines if the new url is a https connection
     * and if this is the case resulting url will have https as the scheme, otherwise the url
     * will have http as the scheme
     *
     * @param setupInfo       provides the scheme, port and context path
     * @param serverAddress   the hostname to be used
     * @param ignoreSSLErrors true if SSL errors are ignored when testing the https connection
     * @return the constructed url
     */
    protected Optional<String> constructJiraBaseUrl(BaseUrlSetupInfo setupInfo, String serverAddress,
                                                    boolean ignoreSSLErrors) {

        String scheme = setupInfo.scheme;
        int serverPort = setupInfo.serverPort;
        String contextPath = setupInfo.contextPath;
        String result = buildUrl(scheme, serverAddress, serverPort, contextPath);


        // Only an https scheme is probed; http urls are returned untested. scheme must not be
        // null.
        if (scheme.equalsIgnoreCase("https")) {
            boolean isSecured = isHttpsConnection(result, ignoreSSLErrors);
            if (!isSecured) {
                //swap scheme if running in mixed mode
                log.debug("Url " + result +
                        " is not SSL enabled. Will use http for connecting to the Jira server");
                result = buildUrl("http", serverAddress, serverPort, contextPath);
            }
        }

        return Optional.of(result);
    }

    /**
     * Builds the Jira base url which will be used to access Jira internal server data and publicly
     * exposed data
     *
     * @param scheme
     * @param hostname
     * @param serverPort
     * @param contextPath
     * @return the built url
     */
    protected String buildUrl(String scheme, String hostname, int serverPort, String contextPath) {
        StringBuilder url = new StringBuilder();

        url.append(scheme).append("://").append(hostname);

        if (serverPort != 80 && serverPort != 443) {
            url.append(":").append(serverPort);
        }
        // contextPath is appended as is, so it must be empty or start with a slash.
        url.append(contextPath);
        return url.toString();
    }

    /**
     * Extracts the hostname from an Url
     *
     * @param url the url from which the hostname must be extracted
     * @return optional with the hostname, or empty if the url is malformed
     */
    protected Optional<String> getHostnameFromUrl(String url) {
        try {
            URL target = new URL(url);
            return Optional.of(target.getHost());
        } catch (MalformedURLException mfe) {
            log.error("Cannot get the hostname from malformed url: " + url);
            return Optional.empty();
        }
    }

    /**
     * Logs debug information about the connection performed
     *
     * @param receivedJiraBaseUrl the jira base url received from the browser
     * @param ipBasedJiraBaseUrl  the jira base url computed to access Jira
     * @param jiraServerIp        the address checked for reachability
     * @param ignoreSSLErrors
     */
    protected void logConnectExceptionDebugInfo(String receivedJiraBaseUrl,
                                                String ipBasedJiraBaseUrl, String jiraServerIp, boolean ignoreSSLErrors) {
        /**
         * All attempted jira base urls failed. Log detailed diagnostic info
         */
        boolean receivedJiraBaseUrlAccessible = testUrlForConnect(receivedJiraBaseUrl, ignoreSSLErrors);
        // A blank computed url is reported as not accessible and is not probed.
        boolean ipBasedJiraBaseUrlAccessible = false;
        if (StringUtils.isNotBlank(ipBasedJiraBaseUrl)) {
            ipBasedJiraBaseUrlAccessible = testUrlForConnect(ipBasedJiraBaseUrl, ignoreSSLErrors);
        }
        // Each probe here can take up to 10 s to connect plus 1 s for reachability, which
        // lengthens a failed setup.
        Optional<Boolean> isServerIpReachable = testIpAccessible(jiraServerIp);


        StringBuilder debugMessage = new StringBuilder(512);

        debugMessage.append("\n-------------- Start Great Gadgets connection debug info -------------- ");
        debugMessage.append("\nJira Base Url received from the browser: " + receivedJiraBaseUrl);
        debugMessage.append("\nJira process can open connections to the Jira Base Url " +
                "it received from the browser: " + (receivedJiraBaseUrlAccessible ? "Yes" : "No"));
        debugMessage.append("\nIP based Jira Base Url computed to access Jira API: " + ipBasedJiraBaseUrl);
        debugMessage.append("\nJira process can open connections to the Jira Base Url " +
                "it computed: " + (ipBasedJiraBaseUrlAccessible ? "Yes" : "No"));

        if (isServerIpReachable.isPresent()) {
            debugMessage.append(
                    "\nThe Jira Server IP address " + jiraServerIp + " is accessible from the Jira process : " +
                            (isServerIpReachable.get() ?
                                    "Yes"
                                    : "No"));
        } else {
            debugMessage.append("\nCould not verify if the network address" + jiraServerIp +
                    " on which the Jira server is running is reachable");
        }
        debugMessage.append("\nConnection setup messages:\n");

        debugMessage.append(connectionSetupMessages);
        debugMessage.append("\n-------------- End Great Gadgets connect debug info -------------- ");

        // Logged at error level so the report appears without debug logging.
        log.error(debugMessage.toString());
    }

    protected void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    protected void logMessage(String msg) {
        log.info(msg);
        // Also kept in connectionSetupMessages so the failure report can list the setup steps.
        connectionSetupMessages.append(String.format("%s\n", msg));
    }

    /**
     * The accessors are synchronized so that values written by the setup thread are visible to
     * callers polling from other threads.
     */
    protected synchronized void setJiraBaseUrlSetupInProgress(boolean jiraBaseUrlSetupInProgress) {
        this.jiraBaseUrlSetupInProgress = jiraBaseUrlSetupInProgress;
    }

    public synchronized boolean isJiraBaseUrlSetupInProgress() {
        return jiraBaseUrlSetupInProgress;
    }

    protected synchronized JiraBaseUrl getFoundJiraBaseUrl() {
        return foundJiraBaseUrl;
    }

    @Override
    public synchronized Boolean getConnectionSetupFailed() {
        return connectionSetupFailed;
    }

    protected synchronized void setConnectionSetupFailed(Boolean connectionSetupFailed) {
        this.connectionSetupFailed = connectionSetupFailed;
    }

    protected synchronized void setFoundJiraBaseUrl(JiraBaseUrl foundJiraBaseUrl) {
        this.foundJiraBaseUrl = foundJiraBaseUrl;
    }
}
