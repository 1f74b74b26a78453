/*
 * Sends HTTP requests to a Jira REST API through java.net.http and turns the responses into
 * strings, streams or org.json values. Public entry points ask the abstract
 * getServiceUrlAndAuthenticationData, or getServiceUrlWithToken, for a URL and credentials. They
 * then go through execHttpRequestAndGetStreamResponseAsync, which builds the request, optionally
 * spaces requests apart with a static semaphore, and hands it to sendAsyncWithRetry for retries on
 * network errors and HTTP 429. checkHttpResponseCode and evaluateResponse turn non-2xx codes into
 * HttpRequestException subtypes, which travel through the futures inside
 * SendAsyncExceptionWrapperException and are unwrapped by executeSendAsyncBasedAction when a
 * caller blocks on get(). readPaginatedResponse loops over startAt/maxResults pages with limits on
 * iterations and items, and every request reads headers from one shared RestConnectionParams
 * object.
 */
package com.teltetro.connect.base.rest.client;

import com.teltetro.connect.base.rest.client.exceptions.HttpJiraInternalServerError;
import com.teltetro.connect.base.rest.client.exceptions.HttpRequestException;
import com.teltetro.connect.base.rest.client.exceptions.HttpRequestForbiddenException;
import com.teltetro.connect.base.rest.client.exceptions.HttpRequestUnauthorizedException;
import com.teltetro.connect.base.rest.client.exceptions.HttpResourceNotFoundException;
import com.teltetro.connect.base.services.impl.BaseSystemStatsServiceImpl;
import com.teltetro.great.gadgets.common.util.Util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class groups together the methods that execute the actual rest calls to Jira. Implementations that
 * inherit from this class can use the method execHttpRequestAndGetStringResponse() or callApiSendData() to perform the
 * rest call after they have evaluated the application link URL and the authentication type corresponding to the path
 * to be queried.
 */
public abstract class BaseJiraRestServiceProvider implements JiraRestServiceProvider {

	private static final Logger log = LoggerFactory.getLogger(BaseJiraRestServiceProvider.class);
	
	/**
	 * Pairs a request URL with the token placed in its Authorization header; built by
	 * getServiceUrlWithToken, where the token is either the Forge OAuth system token or the result
	 * of createJwtToken.
	 */
	protected static class UrlAndJwtToken {
		public final String url;
		public final String jwtToken;

		public UrlAndJwtToken(String url, String jwtToken) {
			this.url = url;
			this.jwtToken = jwtToken;
		}
	}

	/**
	 * Selects the Authorization header prefix in execHttpRequestAndGetStreamResponseAsync: Bearer
	 * gives "Bearer ", JWTToken gives "JWT ", Basic falls to the default "Basic ", and None sends
	 * no Authorization header.
	 */
	protected enum AuthorizationMethod {
		None,
		Basic,
		Bearer,
		JWTToken
	}

	/**
	 * Body for executeSendAsyncBasedAction, usually a lambda that starts a request future and
	 * blocks on get(); declaring the checked exceptions lets such lambdas propagate them so they
	 * can be unwrapped.
	 */
	protected interface SendAsyncBasedAction<T> {
		T execute() throws SendAsyncExceptionWrapperException, ExecutionException, InterruptedException, IOException;
	}

	/**
	 * Separate logger; when its debug level is on, each request logs a start line and a completion
	 * line with the URL cut to 256 characters.
	 */
	private final static Logger specialTaskLogging = LoggerFactory.getLogger("Special.Task.Logging");

	/**
	 * Upper bound on pages fetched by one readPaginatedResponse call; reaching it throws a
	 * RuntimeException.
	 */
	protected final static int MAX_PAGE_ITERATIONS = 2000;
	/**
	 * readPaginatedResponse throws once the total reported by the server or the count already read
	 * exceeds this many items.
	 */
	protected final static int MAX_ITEMS_TO_RETURN = 150000;
	/**
	 * Default timeout in milliseconds (10 minutes) for file upload and download when the caller
	 * passes a null timeout.
	 */
	private static final int FILE_TRANSFER_TIMEOUT = 600_000;

	/** Used for planning delays. */
	private static final ScheduledExecutorService delaysScheduler = Executors.newScheduledThreadPool(1);
	/**
	 * Fair single-permit semaphore, created only when teltetro.sequential.requests.delay is
	 * positive and null otherwise; each request holds it while sleeping that delay, so request
	 * starts across all instances in the JVM are spaced at least that many milliseconds apart.
	 */
	private static Semaphore requestsSerializer;
	private final static int delayRequestsSerialization;
	/**
	 * Milliseconds slept before each page after the first in readPaginatedResponse; 0 turns the
	 * pause off.
	 */
	private final static int delayBetweenPageRequests;

	private final HttpClient httpClient;
	/**
	 * Used instead of httpClient whenever connectionParams reports getIgnoreSSLErrors() as true.
	 */
	private final HttpClient httpClientSSLVerificationDisabled;
	/**
	 * Default timeout in milliseconds for requests that don't pass their own; it is also the base
	 * of the retry deadline, which is three times the timeout.
	 */
	private final int requestTimeout;
	private final RestConnectionParams connectionParams;
	/**
	 * Controls only whether evaluateResponse logs 403 details; the exception is thrown either way.
	 */
	private boolean logHttp403Errors = true;
	/**
	 * Controls only whether evaluateResponse logs 404 details; the exception is thrown either way.
	 */
	private boolean logHttp404Errors = true;
	/**
	 * Page size cap for readPaginatedResponse; each page request asks for the smaller of this and
	 * the number of items still wanted.
	 */
	private int maxResultsPerRead = 100;
	protected String[] additionalServiceUrlParams;

	static {
		log.info("TelteTro system properties affecting behavior of BaseJiraRestServiceProvider: " +
			"\n\t- teltetro.delay.between.page.requests: '{}'" +
			"\n\t- teltetro.sequential.requests.delay: '{}'" +
			"\n\t- teltetro.max.results.per.page: '{}'",
			System.getProperty("teltetro.delay.between.page.requests"),
			System.getProperty("teltetro.sequential.requests.delay"),
			System.getProperty("teltetro.max.results.per.page"));

        // Both values are read once, when the class loads, so later changes to the properties have
        // no effect; Integer.getInteger falls back to 0 when a property is absent or not a valid
        // integer.
        delayBetweenPageRequests = Integer.getInteger("teltetro.delay.between.page.requests", 0);
        delayRequestsSerialization = Integer.getInteger("teltetro.sequential.requests.delay", 0);
		// A positive delay turns request serialization on; zero or a negative value leaves the
		// semaphore null, and execHttpRequestAndGetStreamResponseAsync then skips the wait.
		if(delayRequestsSerialization > 0) {
			requestsSerializer = new Semaphore(1, true);
		} else {
			requestsSerializer = null;
		}
	}

	public BaseJiraRestServiceProvider(
		HttpClient httpClient,
		HttpClient httpClientSSLVerificationDisabled,
		int requestTimeout,
		RestConnectionParams connectionParams) {

		this.httpClient = httpClient;
		this.requestTimeout = requestTimeout;
		this.connectionParams = connectionParams;
		this.httpClientSSLVerificationDisabled = httpClientSSLVerificationDisabled;
	}

	public RestConnectionParams getConnectionParams() {
		return connectionParams;
	}

	@Override
	public String callApiSendFile(String apiPath, InputStream is, String filename, Integer timeout) {
		// The X-Atlassian-Token header is taken from the shared connectionParams when the request
		// is built, so the upload sets "no-check" there, and the finally block puts the previous
		// value back whether the upload succeeds or fails.
		String oldAtlassianToken = connectionParams.getAtlassianToken();
		connectionParams.setAtlassianToken("no-check");
		try {
			String method = "POST";
			ServiceUrlAndAuthenticationDataResult serviceUrlAndAuthenticationData = getServiceUrlAndAuthenticationData(
					apiPath, method,
					Collections.emptyMap(), Collections.emptyMap(), false, false);
			// A random 256-bit number printed in hex, up to 64 characters, separates the multipart
			// parts; it only has to be unlikely to appear inside the file bytes.
			final String boundary = new BigInteger(256, new Random()).toString(16);
			// The single part is named "file"; the filename is URL-encoded so that quotes or
			// non-ASCII characters cannot break the Content-Disposition header.
			final String formPart = "--" + boundary + "\r\n" +
					"Content-Disposition: form-data; name=\"file\"; filename=\"" + URLEncoder.encode(filename, StandardCharsets.UTF_8) + "\"\r\n" +
					"Content-Type: application/octet-stream\r\n\r\n";
			final String endFormPart = "\r\n--" + boundary + "--\r\n";
			// The body is the part header, the caller's stream and the closing boundary, read back
			// to back; closing the SequenceInputStream also closes any of them not yet consumed,
			// including is.
			try (
					final SequenceInputStream sequenceInputStream = new SequenceInputStream(
							Collections.enumeration(
									List.of(
											new ByteArrayInputStream(formPart.getBytes(StandardCharsets.UTF_8)),
											is,
											new ByteArrayInputStream(endFormPart.getBytes(StandardCharsets.UTF_8)))
							))
			) {

				InputStream responseBodyStream = null;
				// The body stream can only be read once, so it is handed out to the first attempt only.
				final AtomicBoolean bodySupplied = new AtomicBoolean(false);
				try {
					// Call synchronously but using sendAsync
					responseBodyStream = executeSendAsyncBasedAction(
							() -> {
								// Uses the URL, authorization method and credentials chosen by the
								// subclass, unlike transferDataFromResource, and falls back to
								// FILE_TRANSFER_TIMEOUT when no timeout is given.
								CompletableFuture<InputStream> cf = execHttpRequestAndGetStreamResponseAsync(serviceUrlAndAuthenticationData.serviceUrl, apiPath,
										"POST",
										timeout != null ? timeout.intValue() : FILE_TRANSFER_TIMEOUT,
										HttpRequest.BodyPublishers.ofInputStream(() -> bodySupplied.getAndSet(true) ? null : sequenceInputStream),
										"multipart/form-data; boundary=" + boundary,
										serviceUrlAndAuthenticationData.authorizationMethod,
										serviceUrlAndAuthenticationData.authorizationData);

								// Blocking here turns an HTTP error into an ExecutionException,
								// which executeSendAsyncBasedAction converts back into the
								// original HttpRequestException or IOException.
								return cf.get();
							});
					// The whole response body is decoded as UTF-8 and returned; the stream is
					// closed in the finally below.
					return IOUtils.toString(responseBodyStream, StandardCharsets.UTF_8);
				} finally {
					if (responseBodyStream != null) {
						IOUtils.closeQuietly(responseBodyStream,
								e -> log.error("Exception while closing response stream body", e));
					}
				}
			}

		} catch (Exception e) {
			// Every failure, HTTP error codes included, reaches the caller as an unchecked
			// RuntimeException wrapping the cause.
			log.error("Error sending file", e);
			throw new RuntimeException(e);
		} finally {
			connectionParams.setAtlassianToken(oldAtlassianToken);
		}

	}

	@Override
	public void transferDataFromResource(String apiPath, OutputStream destinationStream, Integer timeout) throws IOException, HttpRequestException {
		// Builds the token with getServiceUrlWithToken instead of the subclass lookup: Forge
		// connections send the OAuth system token as Bearer, and all others send a JWT.
		UrlAndJwtToken urlWithToken = getServiceUrlWithToken(apiPath, Collections.emptyMap(), "GET");
		RestConnectionParams.ForgeRestConnectionParams forgeRestConnectionParams = connectionParams.getForgeRestConnectionParams();
		InputStream inputStream = executeSendAsyncBasedAction(
				() -> {
					CompletableFuture<InputStream> cf = execHttpRequestAndGetStreamResponseAsync(urlWithToken.url, apiPath,
							"GET",
							timeout != null ? timeout.intValue() : FILE_TRANSFER_TIMEOUT,
							null,
							null,
							forgeRestConnectionParams != null ? AuthorizationMethod.Bearer : AuthorizationMethod.JWTToken,
							urlWithToken.jwtToken);

					return cf.get();
				});
		try {
			// Copies the whole body into destinationStream, which stays open for the caller; the
			// response stream is closed even when copying fails.
			IOUtils.copy(inputStream, destinationStream);
		} finally {
			IOUtils.closeQuietly(inputStream, e -> log.error("Failed to close stream", e));
		}
	}

	@Override
	public String callApiSendData(String apiPath, String method, Map<String, String> parameters, String data, boolean runAsProvidedUser)
			throws IOException, HttpRequestException {
		try {
			// runAsProvidedUser is passed on to the subclass, which chooses the URL and
			// credentials; runAsAddon is false in this call.
			ServiceUrlAndAuthenticationDataResult serviceUrlAndAuthenticationData = getServiceUrlAndAuthenticationData(
					apiPath, method,
					parameters, Collections.emptyMap(), runAsProvidedUser, false);
			return sendData(serviceUrlAndAuthenticationData.serviceUrl, apiPath, method, data,
					serviceUrlAndAuthenticationData.authorizationMethod,
					serviceUrlAndAuthenticationData.authorizationData);
		} catch (HttpResourceNotFoundException rne) {
			// A 404 is logged and turned into a null result, while other HTTP errors propagate.
			log.error("Error sending data ", rne);
			return null;
		}
	}

	@Override
	public String callApiSendData(String apiPath, String method, Map<String, String> parameters, String data) throws IOException,
			HttpRequestException {
		try {
			// Delegates with runAsProvidedUser false; the inner overload already maps a 404 to
			// null.
			return callApiSendData(apiPath, method, parameters, data, false);
		} catch (HttpResourceNotFoundException rne) {
			log.error("Error sending data ", rne);
			return null;
		}
	}

	@Override
	public JSONArray getResultAsArray(String apiPath, String method, Map<String, String> parameters) throws IOException,
			HttpRequestException {
		// Stays null when the server answers 404, so callers have to handle a null array; other
		// errors propagate, and a body that is not a JSON array makes the JSONArray constructor
		// throw JSONException.
		JSONArray result = null;
		try {
			ServiceUrlAndAuthenticationDataResult serviceUrlAndAuthenticationData = getServiceUrlAndAuthenticationData(
				apiPath, method, parameters, Collections.emptyMap(), false,false);

			String response = execHttpRequestAndGetStringResponse(serviceUrlAndAuthenticationData.serviceUrl, apiPath,
					method, null, serviceUrlAndAuthenticationData.authorizationMethod,
					serviceUrlAndAuthenticationData.authorizationData);
			result = new JSONArray(response);
		} catch (HttpResourceNotFoundException e) {
			// nothing to do
		}

		return result;
	}
	
	@Override
	public void setLogHttp403Errors(boolean logHttp403Errors) {
		this.logHttp403Errors = logHttp403Errors;
	}

	@Override
	public void setLogHttp404Errors(boolean logHttp404Errors) {
		this.logHttp404Errors = logHttp404Errors;
	}

	public boolean isLogHttp403Errors() {
		return logHttp403Errors;
	}

	public boolean isLogHttp404Errors() {
		return logHttp404Errors;
	}

	public int getMaxResultsPerRead() {
		return this.maxResultsPerRead;
	}

	/**
	 * Returns normally for any 2xx code and throws for every other code. errorStream is the
	 * response body, and only a clipped copy of it goes into the exception text. Codes 401, 403,
	 * 404 and 500 get their own subclasses, and any other code gets the generic
	 * HttpRequestException carrying that code.
	 */
	protected void evaluateResponse(HttpResponse<InputStream> response, InputStream errorStream,
									String serviceUrl, String apiPath) throws IOException, HttpRequestException {
		int responseCode = response.statusCode();
		if (responseCode >= 200 &&
			responseCode < 300) {
			return;
		}

		String responseBody = "";
		if (errorStream != null) {
			responseBody = Util.getStringResponseClipped(errorStream);
		}

		HttpRequestException requestException;
		switch (responseCode) {
			case 401:
				requestException = new HttpRequestUnauthorizedException(serviceUrl, apiPath, responseBody);
				break;
			case 404:
				requestException = new HttpResourceNotFoundException(serviceUrl, responseBody);
				break;
			case 403:
				requestException = new HttpRequestForbiddenException(serviceUrl, apiPath, responseBody);
				break;
			case 500:
				requestException = new HttpJiraInternalServerError(serviceUrl, responseBody);
				break;
			default:
				requestException = new HttpRequestException(responseCode, serviceUrl, responseBody);
				break;
		}

		// Exception handling and logging, if necessary
		if (responseCode == 403) {
			// 403 and 404 responses are logged only when enabled through setLogHttp403Errors or
			// setLogHttp404Errors; the exception is thrown either way.
			if (logHttp403Errors) {
				requestException.logExceptionDetails(log);
			}
		} else if (responseCode == 404) {
			if (logHttp404Errors) {
				requestException.logExceptionDetails(log);
			}
		} else if (responseCode >= 500) {
			// Every code from 500 up, such as 502 or 503, is logged together with all response
			// headers, one "name: v1, v2" line each, plus the exception id and body.
			if(log.isErrorEnabled()) {
				StringBuilder headers = new StringBuilder(1024);
				for(Map.Entry<String, List<String>> entry : response.headers().map().entrySet()) {
					headers.append(entry.getKey())
							.append(": ")
							.append(String.join(", ", entry.getValue()))
							.append("\n");
				}

				log.error("Error ID {} - Received http error code {} for accessing url {} - The server responded: '{}'\n" +
						"It provided the following headers: {}",
					requestException.getExceptionId(),
					responseCode,
					serviceUrl,
					responseBody,
					headers);
			}
		} else
			requestException.logExceptionDetails(log);

		throw requestException;

	}


	/**
	 * Converts each value to a String array: String[] values are kept as they are, and anything
	 * else becomes a one-element array of its toString(); a null value makes toString throw
	 * NullPointerException.
	 */
	protected Map<String, String[]> generateArraysParametersMap(Map<String, ?> parameters) {
		HashMap<String, String[]> result = new HashMap<>(parameters.values().size());
		parameters.forEach( (key, value) -> {
			if(value instanceof String[]) {
				result.put(key, (String[])value);
			} else {
				result.put(key, new String[] {value.toString()});
			}
		});
		return result;

	}

	@Override
	public void setMaxResultsPerRead(int maxResultsPerRead) {
		this.maxResultsPerRead = maxResultsPerRead;
	}

	/**
	 * Decides after each page whether to request another. An isLast flag in the response decides
	 * on its own; otherwise total is required, and reading stops when total is 0, the page was
	 * empty, or currentStartAt has reached total. Example: with total 250 and 100 per page,
	 * startAt is 200 after the second page (200 < 250, continue) and 250 after the third (stop).
	 */
	protected boolean continueIteratingPages(int currentStartAt, ResponsePageInfo pageInfo) {
		boolean result = true;
		if (pageInfo.isLast != null) {
			return !pageInfo.isLast;
		}
		if (pageInfo.total == null) {
			throw new RuntimeException("Results error: pageInfo.total is missing from the results");
		}
		if (pageInfo.total == 0) {
			return false;
		}
		// An empty page stops the loop even when total reports more items, so the same startAt is
		// not requested again and again.
		if (pageInfo.getCount() == 0) {
			return false;
		}
		if (currentStartAt < pageInfo.total) {
			return true;
		}

		return false;
	}

	/**
	 * Overridable step used by callApiSendData; here it makes a plain string request that sends
	 * data as a JSON body.
	 */
	protected String sendData(
			String serviceUrl, String apiPath, String method, String data,
			AuthorizationMethod authorizationMethod, String authorizationData)
			throws IOException, HttpRequestException {
		return execHttpRequestAndGetStringResponse(serviceUrl, apiPath, method, data,
				authorizationMethod, authorizationData);
	}

	/**
	 * Appends key=value& for each element using its toString(), without URL encoding; a null
	 * element is written as "null".
	 */
	protected static <T> void appendValues(StringBuilder result, String key, T[] values) {
		for (T i : values) {
			result.append(key);
			result.append("=");
			result.append(i);
			result.append("&");
		}
	}

	/**
	 * Builds a query string in the map's iteration order; keys are appended as given and never
	 * encoded. Blank String[] elements are skipped and the rest are URL-encoded; primitive and
	 * boxed number arrays repeat the key for each element, unencoded; any other value is encoded,
	 * and a null or blank value leaves the bare key. Example: {"jql": "a+b", "id": int[]{1, 2}}
	 * gives "jql=a%2Bb&id=1&id=2".
	 */
	protected String getQueryParametersEncoded(Map<String, ?> parameters) throws UnsupportedEncodingException {
		if (parameters.isEmpty()) {
			return "";
		}

		StringBuilder result = new StringBuilder(256);
		for (Map.Entry<String, ?> e : parameters.entrySet()) {
			String key = e.getKey();
			Object value = e.getValue();

			if (value instanceof String[]) {
				for (String i : (String[])value) {
					if (StringUtils.isNotBlank(i)) {
						result.append(key);
						result.append("=");
						result.append(URLEncoder.encode(i, StandardCharsets.UTF_8));
						result.append("&");

					}
				}
			} else if (value instanceof int[]) {
				for (int i : (int[])value) {
					result.append(key);
					result.append("=");
					result.append(i);
					result.append("&");
				}
			} else if (value instanceof long[]) {
				for (long i : (long[]) value) {
					result.append(key);
					result.append("=");
					result.append(i);
					result.append("&");
				}
			} else if (value instanceof float[]) {
				for (float i : (float[]) value) {
					result.append(key);
					result.append("=");
					result.append(i);
					result.append("&");
				}
			} else if (value instanceof double[]) {
				for (double i : (double[]) value) {
					result.append(key);
					result.append("=");
					result.append(i);
					result.append("&");
				}
			} else if (value instanceof Integer[]) {
				appendValues(result, key, (Integer[]) value);
				
			} else if (value instanceof Long[]) {
				appendValues(result, key, (Long[]) value);
			} else if (value instanceof Float[]) {
				appendValues(result, key, (Float[]) value);
			} else if (value instanceof Double[]) {
				appendValues(result, key, (Double[]) value);
			} else {
				result.append(key);
				if (value != null) {
					String vs = value.toString();
					if (StringUtils.isNotBlank(vs)) {
						result.append("=");
						// Filter values can have many special characters, so they may need to be encoded
						// (especially +)
						result.append(URLEncoder.encode(vs, "UTF-8"));
					}
				}
				result.append("&");
			}
		}

		// Each element ends with '&', so the last one is cut off; the length check covers maps
		// whose String[] values were all blank.
		if (result.length() > 0) {
			// remove the trailing & character
			result.setLength(result.length() - 1);
		}

		return result.toString();
	}

	/**
	 * Joins the base URL (the Forge API base URL when Forge parameters exist, otherwise the Jira
	 * base URL), apiPath and the encoded query. '?' is added only when either map is non-empty,
	 * and '&' only when both are. Example: "/rest/api/3/search" with {jql: "x"} and {startAt: "0"}
	 * gives base + "/rest/api/3/search?jql=x&startAt=0".
	 */
	protected String getServiceUrl(
			String apiPath,
			Map<String, ?> parameters,
			Map<String, String> paginationParameters) {
		try {
			StringBuilder serviceUrlBuilder = new StringBuilder(256);

			RestConnectionParams.ForgeRestConnectionParams forgeRestConnectionParams = connectionParams.getForgeRestConnectionParams();

			serviceUrlBuilder.append(forgeRestConnectionParams != null ? forgeRestConnectionParams.getApiBaseUrl() : connectionParams.getJiraBaseUrl());
			serviceUrlBuilder.append(apiPath);

			if (!parameters.isEmpty() || !paginationParameters.isEmpty()) {
				serviceUrlBuilder.append("?");
			}
			if (!parameters.isEmpty()) {
				serviceUrlBuilder.append(getQueryParametersEncoded(parameters));
				if (!paginationParameters.isEmpty()) {
					serviceUrlBuilder.append("&");
				}
			}
			if (!paginationParameters.isEmpty()) {
				serviceUrlBuilder.append(getQueryParametersEncoded(paginationParameters));
			}

			return serviceUrlBuilder.toString();
		} catch (UnsupportedEncodingException e) {
			log.error("Failed to prepare service url", e);
			throw new RuntimeException(e);
		}

	}

	protected String getServiceUrl(
			String apiPath,
			Map<String, String> parameters) {

		return getServiceUrl(apiPath, parameters, Collections.emptyMap());
	}

	/**
	 * For Forge the token is the OAuth system token. Otherwise createJwtToken receives the method,
	 * the addon key as issuer, the shared secret, the Jira base URL, the path and both parameter
	 * maps, so the token is derived from the same maps that built the URL.
	 */
	protected UrlAndJwtToken getServiceUrlWithToken(
		String apiPath,
		Map<String, ?> parameters,
		Map<String, String> paginationParameters,
		String method
	) {
		String serviceUrl = getServiceUrl(apiPath, parameters, paginationParameters);

		RestConnectionParams.ForgeRestConnectionParams forgeRestConnectionParams = connectionParams.getForgeRestConnectionParams();
		if(forgeRestConnectionParams != null) {
			return new UrlAndJwtToken(serviceUrl, forgeRestConnectionParams.getOauthSystemToken());
		}

		String jwt = createJwtToken(method, connectionParams.getAddonKey(), connectionParams.getSharedSecret(),
				connectionParams.getJiraBaseUrl(), apiPath, parameters, paginationParameters);

		return new UrlAndJwtToken(serviceUrl, jwt);
	}

	protected UrlAndJwtToken getServiceUrlWithToken(String apiPath, Map<String, ?> parameters, String method) {
		return getServiceUrlWithToken(apiPath, parameters, Collections.emptyMap(), method);
	}

	/**
	 * Called by getServiceUrlWithToken only for non-Forge connections; when it is not blank, its
	 * return value is sent after "JWT " in the Authorization header.
	 */
	protected String createJwtToken(
			String method,
			String issuer,
			String sharedSecret,
			String baseUrl,
			String apiPath,
			Map<String, ?> parameters,
			Map<String, String> paginationParameters) {
		// Implementation should create a JWT token. This is used only for local (non-forge) apps.
		return "";
	}

	@Override
	public void setAdditionalServiceUrlParams(String... params) {
		this.additionalServiceUrlParams = params;
	}

	@Override
	public void setUseJiraV2ApiWhenSearchingForIssues(boolean useJiraV2Api) {

	}

	/**
	 * Reads the paging fields of a Jira page object, and missing fields become null; a null isLast
	 * makes continueIteratingPages fall back on total, and count is filled in afterwards by
	 * readPaginatedResponse from the array length.
	 */
	static protected JiraRestServiceProvider.ResponsePageInfo extractResponsePageInfoFromJSON(JSONObject jsonResponse) {
		return new JiraRestServiceProvider.ResponsePageInfo(readInt(jsonResponse, "startAt"),
				readInt(jsonResponse, "maxResults"),
				readLong(jsonResponse, "total"),
				readBoolean(jsonResponse, "isLast"));
	}

	/**
	 * optBooleanObject returns the given null default when the key is absent, so absent fields
	 * yield null; a JSONException is logged and also yields null.
	 */
	protected static Boolean readBoolean(JSONObject object, String key) {
		try {
			return object.optBooleanObject(key, null);
		} catch (JSONException je) {
			// Log and return null
			log.error("Error reading boolean", je);
		}
		return null;
	}


	/**
	 * Same null-on-absent behavior as readBoolean, for integer fields such as startAt and
	 * maxResults.
	 */
	protected static Integer readInt(JSONObject object, String key) {
		try {
			return object.optIntegerObject(key, null);
		} catch (JSONException je) {
			// Log and return null
			log.error("Error reading integer", je);
		}
		return null;
	}

	/**
	 * Same null-on-absent behavior as readBoolean; total is read as a long.
	 */
	protected static Long readLong(JSONObject object, String key) {

		try {

			return object.optLongObject(key, null);

		} catch (JSONException je) {
			// Log and return null
			log.error("Error reading long", je);
		}
		return null;
	}

	/**
	 * Runs the action and maps its failures back to checked types. An ExecutionException whose
	 * cause is a SendAsyncExceptionWrapperException rethrows the wrapped IOException or
	 * HttpRequestException, and any other cause is wrapped in a RuntimeException. On interruption,
	 * the thread's interrupt flag is set again before throwing.
	 */
	protected static <T> T executeSendAsyncBasedAction(SendAsyncBasedAction<T> action) throws HttpRequestException, IOException {
		try {
			return action.execute();
		} catch (ExecutionException e) {
			// ReThrowInnerException always throws, so the line after it runs only for other
			// causes.
			if(e.getCause() instanceof SendAsyncExceptionWrapperException) {
				((SendAsyncExceptionWrapperException)e.getCause()).ReThrowInnerException();
			}
			throw new RuntimeException(e.getCause());
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new RuntimeException(e);
		}
	}

	/**
	 * Unchecked carrier that lets IOException and HttpRequestException leave future stages, whose
	 * lambdas cannot throw checked exceptions; CompletableFuture.get reports it as the cause of
	 * its ExecutionException.
	 */
	protected static class SendAsyncExceptionWrapperException extends RuntimeException
	{
		private static final long serialVersionUID = 1L;

		public SendAsyncExceptionWrapperException(Exception e) {
			super(e);
		}

		/**
		 * Rethrows the cause with its own type when it is an IOException or HttpRequestException
		 * and wraps it otherwise; it never returns normally.
		 */
		public void ReThrowInnerException() throws IOException, HttpRequestException {
			Throwable cause = getCause();
			if (cause instanceof IOException) {
				throw (IOException) cause;
			}
			if (cause instanceof HttpRequestException) {
				throw (HttpRequestException) cause;
			}
			throw new RuntimeException(cause);
		}
	}

	/**
	 * Same as the overload below, using the instance-wide requestTimeout.
	 */
	protected CompletableFuture<InputStream> execHttpRequestAndGetStreamResponseAsync(String serviceUrl, String apiPath, String method,
																					  HttpRequest.BodyPublisher bodyPublisher,
																					  String contentType,
																					  AuthorizationMethod authorizationMethod,
																					  String authorizationData) {
		return execHttpRequestAndGetStreamResponseAsync(serviceUrl, apiPath, method, requestTimeout, bodyPublisher, contentType,
				authorizationMethod, authorizationData);
	}

	/**
	 * Builds and sends one request and yields the open response body for 2xx codes.
	 * localRequestTimeout is the timeout of each HTTP attempt and also sets the retry deadline.
	 * The caller owns the returned stream and has to close it.
	 */
	protected CompletableFuture<InputStream> execHttpRequestAndGetStreamResponseAsync(String serviceUrl, String apiPath, String method,
																					  int localRequestTimeout, HttpRequest.BodyPublisher bodyPublisher,
																					  String contentType,
																					  AuthorizationMethod authorizationMethod,
																					  String authorizationData) {

		URI requestUri = URI.create(serviceUrl);
		HttpRequest.Builder requestBuilder = HttpRequest.newBuilder(requestUri)
				.timeout(Duration.ofMillis(localRequestTimeout));

		// A blank authorizationData sends no Authorization header, whatever the method.
		if (authorizationMethod != AuthorizationMethod.None &&
			StringUtils.isNotBlank(authorizationData)) {
			String headerValuePrefix = "Basic ";
			// Basic has no case of its own and keeps the "Basic " default set above.
			switch (authorizationMethod) {
				case Bearer:
					headerValuePrefix = "Bearer ";
					break;
				case JWTToken:
					headerValuePrefix = "JWT ";
					break;
			}
			requestBuilder.header("Authorization", headerValuePrefix + authorizationData);
		}

		// Content-Type is set only when there is a body and a non-blank type; the string variants
		// pass an empty type when data is null.
		if (bodyPublisher != null && StringUtils.isNotBlank(contentType)) {
			requestBuilder.header("Content-Type", contentType);
		}

		// A null publisher is replaced by an empty body so that the request is built without
		// content.
		requestBuilder.method(method, bodyPublisher != null ? bodyPublisher : HttpRequest.BodyPublishers.noBody());

		// These headers are read from the shared connectionParams when the request is built, which
		// is what lets callApiSendFile switch X-Atlassian-Token for one call.
		if (StringUtils.isNotBlank(getConnectionParams().getCookie())) {
			requestBuilder.header("Cookie", connectionParams.getCookie());
		}
		if (StringUtils.isNotBlank(getConnectionParams().getForwardedUser())) {
			requestBuilder.header("X-Forwarded-User", connectionParams.getForwardedUser());
		}
		if (StringUtils.isNotBlank(getConnectionParams().getAtlassianToken())) {
			requestBuilder.header("X-Atlassian-Token", connectionParams.getAtlassianToken());
		}

		boolean isSpecialTaskLoggingEnabled = specialTaskLogging.isDebugEnabled();
		AtomicReference<String> urlToLog = new AtomicReference<>("");

		if (isSpecialTaskLoggingEnabled) {
			urlToLog.set(serviceUrl.substring(0, Math.min(256, serviceUrl.length())));
			specialTaskLogging.debug("Starting executing request for url: '{}'", urlToLog.get());
		}

		HttpClient client = connectionParams.getIgnoreSSLErrors() ? httpClientSSLVerificationDisabled : httpClient;

		// Request, error and retry counters are grouped by the URI's raw authority, that is host
		// and port.
		BaseSystemStatsServiceImpl.StatsType statsType = BaseSystemStatsServiceImpl.StatsType.forRequest(requestUri.getRawAuthority());

		// Runs before the first attempt only, because retries started by sendAsyncWithRetry skip
		// this wait; the thread holds the permit while sleeping, so concurrent callers queue in
		// arrival order.
		if(requestsSerializer != null) {
			try {
				requestsSerializer.acquire();
				Thread.sleep(delayRequestsSerialization);
			} catch (InterruptedException e) {
				// Interruption while waiting fails the returned future instead of throwing.
				return CompletableFuture.failedFuture(new RuntimeException(e));
			} finally {
				requestsSerializer.release();
			}
		}
		// Use sendAsyncWithRetry on the HttpClient to handle rate limits and network errors
		return sendAsyncWithRetry(client, requestBuilder.build(),
				new StateSendAsyncWithRetry(localRequestTimeout), statsType)
				.whenComplete((inputStreamHttpResponse, throwable) -> {
					if (isSpecialTaskLoggingEnabled) {
						specialTaskLogging.debug("Done executing request for url: '{}'", urlToLog.get());
					}
					// Cancellations wrapped in CompletionException are not logged; other failures
					// are logged here, before the HTTP status check.
					if (throwable != null &&
							(!(throwable instanceof CompletionException) || !(throwable.getCause() instanceof CancellationException))) {
						log.error("Failed to send async request", throwable);
					}
				})
				.thenApply(response -> {
					try {
						// Non-2xx codes become exceptions wrapped so they can pass through the
						// future; checkHttpResponseCode closes the body stream in that case.
						return checkHttpResponseCode(response, serviceUrl, apiPath);
					} catch (IOException | HttpRequestException e) {
						throw new SendAsyncExceptionWrapperException(e);
					}
				});
	}

	/**
	 * Sends data as a JSON body when it is present, reads the whole response as UTF-8, and closes
	 * the stream whether or not reading succeeds.
	 */
	protected CompletableFuture<String> execHttpRequestAndGetStringResponseAsync(String serviceUrl, String apiPath,
			String method, String data,
			AuthorizationMethod authorizationMethod,
			String authorizationData) {

		return execHttpRequestAndGetStreamResponseAsync(serviceUrl, apiPath, method,
				data != null ? HttpRequest.BodyPublishers.ofString(data) : HttpRequest.BodyPublishers.noBody(),
				data != null ? "application/json" : "",
				authorizationMethod, authorizationData)
				.thenApply(responseBodyStream -> {
					try {
						return IOUtils.toString(responseBodyStream, StandardCharsets.UTF_8);
					} catch (IOException e) {
						throw new SendAsyncExceptionWrapperException(e);
					}
					finally {
						IOUtils.closeQuietly(responseBodyStream,
								e1 -> log.error("Exception while closing response stream body", e1));
					}
				});
	}

	/**
	 * Completes the future after the delay on the single shared scheduler thread without blocking
	 * the caller; stages chained with thenCompose, such as the next retry, start on that thread.
	 */
	protected static CompletableFuture<Void> delayAsync(long delayInMillis) {
		CompletableFuture<Void> future = new CompletableFuture<>();
		delaysScheduler.schedule(() ->
						future.complete(null),
				delayInMillis, TimeUnit.MILLISECONDS);
		return future;
	}

	/**
	 * Retry bookkeeping shared by every attempt of one logical request. Network errors allow 7
	 * retries and 429 responses allow 29, and either kind stops once more than three times the
	 * request timeout has passed since the state was created. Example: with the 600,000 ms file
	 * timeout the deadline is 1,800,000 ms, which is 30 minutes.
	 */
	private static class StateSendAsyncWithRetry {
		private final long requestTimeout;
		public int attemptsOnNetworkError = 0;
		public int attemptsOn429Error = 0;
		public long startTime = System.currentTimeMillis();

		public StateSendAsyncWithRetry(long requestTimeout) {
			this.requestTimeout = requestTimeout;
		}

		/**
		 * The counter is raised before the check, so the 8th network error since the last 429 ends
		 * the retries.
		 */
		public boolean shouldContinueOnNetworkError() {
			attemptsOnNetworkError++;
			return attemptsOnNetworkError < 8 &&
					!shouldTimeout();
		}

		public boolean shouldContinueOn429Error() {
			attemptsOn429Error++;
			return attemptsOn429Error < 30 &&
					!shouldTimeout();
		}

		public boolean shouldTimeout() {
			// Three times the request timeout that was set
			return System.currentTimeMillis() - startTime > requestTimeout * 3L;
		}
	}

	/**
	 * Sends the request and retries by calling itself, so each attempt has its own
	 * retryOnNetworkFailure flag while the counters live in the shared state. A network
	 * IOException sets the flag and completes the exceptional stage with null, which thenCompose
	 * turns into a delayed retry. Other failures and exhausted retries are rethrown as
	 * CompletionException, and status codes other than 429 pass through for checkHttpResponseCode.
	 */
	private CompletableFuture<HttpResponse<InputStream>> sendAsyncWithRetry(HttpClient client, HttpRequest request,
																			StateSendAsyncWithRetry stateSendAsyncWithRetry,
																			BaseSystemStatsServiceImpl.StatsType statsType) {
		AtomicBoolean retryOnNetworkFailure = new AtomicBoolean(false);

		// Counted for each attempt, so retries add to the request count as well as to retryCount.
		BaseSystemStatsServiceImpl.getCurrentStatsCounters(statsType).requestsCount.incrementAndGet();

		return client.sendAsync(request, HttpResponse.BodyHandlers.ofInputStream())
				.exceptionally(throwable -> {
					BaseSystemStatsServiceImpl.getCurrentStatsCounters(statsType).errorsCount.incrementAndGet();
					// Network-level exceptions (not bad http codes) are retried with an increasing delay.
					if ((throwable instanceof CompletionException && throwable.getCause() instanceof IOException)
						|| throwable instanceof IOException) {
						// HTTP/2 GOAWAY exceptions are not logged.
						if (!StringUtils.contains(throwable.getMessage(), "GOAWAY")) {
							log.error("IOException when sendAsync", throwable);
						}
						if (stateSendAsyncWithRetry.shouldContinueOnNetworkError()) {
							retryOnNetworkFailure.set(true);
							return null;
						} else {
							log.error("The maximum number of retries ({}) for network exceptions was exceeded.",
									8);
						}
					}
					throw throwable instanceof CompletionException ?
						(CompletionException) throwable : new CompletionException(throwable);
				})
				.thenCompose(response -> {
					if (retryOnNetworkFailure.get()) {
						// Network error, we are going to retry, but first wait for a while
						BaseSystemStatsServiceImpl.getCurrentStatsCounters(statsType).retryCount.incrementAndGet();
						// Exponential backoff of 50 ms times 2^attempts: the first retry waits 100
						// ms, the second 200 ms, and so on up to 6,400 ms before the seventh.
						return delayAsync(50L * (1L << stateSendAsyncWithRetry.attemptsOnNetworkError))
								.thenCompose(unused ->
									sendAsyncWithRetry(client, request, stateSendAsyncWithRetry, statsType));
					} else {
						int statusCode = response.statusCode();

						if (statusCode == 429) {
							// Resetting this after a 429 gives network errors a fresh budget of 7
							// retries.
							stateSendAsyncWithRetry.attemptsOnNetworkError = 0;   // Reset the network error counter

							Optional<String> retryAfterValueOpt = response.headers().firstValue("Retry-After");

							log.debug("Rate limit detected in checkHttpResponseCode. Retry-After header field was '{}'",
									retryAfterValueOpt.orElse("null"));

							// On the 30th 429 response, or after the deadline, the failure is
							// wrapped so that executeSendAsyncBasedAction can rethrow it as an
							// HttpRequestException with code 429.
							if (!stateSendAsyncWithRetry.shouldContinueOn429Error()) {
								// Since this is a completable future, we must wrap the exception inside a special
								// SendAsyncExceptionWrapperException.
								final int MAX_RETRIES = 30;
								log.error("The maximum number of retries ({}) for rate limits was exceeded.", MAX_RETRIES);
								throw new SendAsyncExceptionWrapperException(new HttpRequestException(429, request.uri().toString(),
										"The maximum number of retries (" + MAX_RETRIES +
												") for the specific rate limits error code has been exceeded. Please contact your administrator. " +
												"Increasing the rate limits could solve this problem."));
							}

							// Retry-After is read as whole seconds. A missing header, a value that
							// is not a plain number such as an HTTP date, or a value below 1 gives
							// 1 second; for example "5" waits 5,000 ms.
							long delay = 1;

							if (retryAfterValueOpt.isPresent()) {
									try {
										delay = Long.parseLong(retryAfterValueOpt.get());
									} catch (NumberFormatException e) {
										log.error("Failed to parse retry after value of '{}'", retryAfterValueOpt.get());
									}
									// Just a bit of sanity checking. Put a minimum 1-second delay
									if (delay < 1) {
										delay = 1;
									}
							}

							BaseSystemStatsServiceImpl.getCurrentStatsCounters(statsType).retryCount.incrementAndGet();
							return delayAsync(delay * 1000L).thenCompose(unused -> {
								return sendAsyncWithRetry(client, request, stateSendAsyncWithRetry, statsType);
							});
						}
						// Every other status, 4xx and 5xx included, completes normally here.
						return CompletableFuture.completedFuture(response);
					}
				});
	}


	/**
	 * Waits for the async request, decodes the body as UTF-8 and closes the stream; HTTP errors
	 * surface as the matching HttpRequestException through executeSendAsyncBasedAction.
	 */
	protected String execHttpRequestAndGetStringResponse(String serviceUrl, String apiPath,
														 String method, String data,
														 AuthorizationMethod authorizationMethod,
														 String authorizationData) throws IOException, HttpRequestException {
		InputStream inputStream = null;
		String response;
		try {
			// Call synchronously but using sendAsync
			inputStream = executeSendAsyncBasedAction(
						() -> {
							CompletableFuture<InputStream> cf = execHttpRequestAndGetStreamResponseAsync(serviceUrl, apiPath, method,
									data != null ? HttpRequest.BodyPublishers.ofString(data) : HttpRequest.BodyPublishers.noBody(),
									data != null ? "application/json" : "",
									authorizationMethod, authorizationData);

							return cf.get();
							});
			response = IOUtils.toString(inputStream, StandardCharsets.UTF_8);
		} finally {
			if (inputStream != null) {
				IOUtils.closeQuietly(inputStream, e -> log.error("Exception while closing response stream body", e));
			}
		}

		return response;
	}

	/**
	 * Passes the body stream to evaluateResponse, which reads it for error text; on any exception
	 * the stream is closed before rethrowing, and on success the open stream goes to the caller.
	 */
	protected InputStream checkHttpResponseCode(HttpResponse<InputStream> response,
											   String serviceUrl,
											   String apiPath) throws IOException, HttpRequestException {

		InputStream responseBodyStream = response.body();

		try {
			evaluateResponse(response, responseBodyStream, serviceUrl, apiPath);
		} catch(Exception ex) {
			IOUtils.closeQuietly(responseBodyStream, e -> log.error("Exception while closing response stream body", e));
			throw ex;
		}

		return responseBodyStream;
	}

	/**
	 * Subclasses supply the full URL and credentials for each call; readPaginatedResponse calls
	 * this once per page with new pagination parameters, so anything that depends on the query is
	 * recomputed for every page.
	 */
	protected abstract ServiceUrlAndAuthenticationDataResult getServiceUrlAndAuthenticationData(
			String apiPath, String method,
			Map<String, ?> parameters, Map<String, String> paginationParameters, boolean runAsProvidedUser, boolean runAsAddon);

	/**
	 * Result of that lookup: the full URL, the authorization header scheme and the credential that
	 * follows it.
	 */
	protected static class ServiceUrlAndAuthenticationDataResult {

		public final String authorizationData;
		public final String serviceUrl;
		public final AuthorizationMethod authorizationMethod;

		public ServiceUrlAndAuthenticationDataResult(String serviceUrl, AuthorizationMethod authorizationMethod,
													 String authorizationData) {
			this.authorizationData = authorizationData;
			this.serviceUrl = serviceUrl;
			this.authorizationMethod = authorizationMethod;
		}
	}

	/**
	 * Requests pages with startAt and maxResults until continueIteratingPages says stop, the
	 * wanted count is reached, or a blank body arrives. Without a pageProcessor, each page's
	 * valuePropertyName array is added to the result; with one, the processor handles the page and
	 * the returned list stays empty. A totalItemsToRead of 0 or less means no limit. Example: 250
	 * items wanted with pages of 100 asks for 100, then 100, then 50.
	 */
	@Override
	public <T extends JiraRestServiceProvider.ResponsePageInfo> List<JSONArray> readPaginatedResponse(
			String apiPath,
			String method,
			String valuePropertyName,
			Map<String, ?> parameters,
			PageProcessor<T> pageProcessor,
			PaginatedReadListener readListener, int totalItemsToRead,
			boolean runAsProvidedUser, String data) throws IOException, HttpRequestException {
		List<JSONArray> result = new ArrayList<>();
		long start = System.currentTimeMillis();
		int startAt = 0;

		// safetyCounter, to avoid infinite loop or too many results
		int safetyLoopCounter = 0;

		// The total number of items read during the whole read process. If this number
		// exceeds MAX_ITEMS_TO_RETURN, the read is stopped.
		int totalElementsRead = 0;

		if(totalItemsToRead <= 0) {
			// Read all items
			totalItemsToRead = Integer.MAX_VALUE;
		}

		HashMap<String, String> paginatedParameters = new HashMap<>();
		paginatedParameters.put("startAt", Integer.toString(startAt));
		paginatedParameters.put("maxResults", Integer.toString(
				Math.min(totalItemsToRead, getMaxResultsPerRead())));

		boolean isFirstPage = true;

		ResponsePageInfo pageInfo;

		do {
			// Delay between page requests, if configured - it can help with rate limit issues.
			if(isFirstPage) {
				isFirstPage = false;
			} else if(delayBetweenPageRequests > 0) {
				try {
					// Pause between pages; an interruption is rethrown unchecked.
					Thread.sleep(delayBetweenPageRequests);
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
			}

			ServiceUrlAndAuthenticationDataResult serviceUrlAndAuthenticationData = getServiceUrlAndAuthenticationData(
					apiPath, method, parameters, paginatedParameters, runAsProvidedUser, false);

			String response = execHttpRequestAndGetStringResponse(serviceUrlAndAuthenticationData.serviceUrl, apiPath,
					method, data, serviceUrlAndAuthenticationData.authorizationMethod,
					serviceUrlAndAuthenticationData.authorizationData);

			if (StringUtils.isBlank(response)) {
				break;
			}

			if (pageProcessor != null) {
				// The processor has to return page info with count set, because count drives the
				// running total and the next startAt.
				pageInfo = pageProcessor.processPage(response);
			} else {
				JSONObject jsonResponse = new JSONObject(response);
				JSONArray jsonArrayResponse = jsonResponse.getJSONArray(valuePropertyName);
				result.add(jsonArrayResponse);
				pageInfo = extractResponsePageInfoFromJSON(jsonResponse);
				pageInfo.setCount(jsonArrayResponse.length());
			}
			totalElementsRead += pageInfo.getCount();
			log.debug("pagination number of elements returned: {}", pageInfo.getCount());

			// Stops as soon as enough items have been read, before the listener is notified for
			// this page.
			if (totalElementsRead >= totalItemsToRead) {
				break;
			}


			// The next offset is the server-reported startAt plus the items actually returned, not
			// the requested page size.
			startAt = pageInfo.startAt + pageInfo.getCount();
			if (readListener != null && pageInfo.total != null) {
				// The listener is notified only when the response reports a total.
				readListener.issuesRead(totalElementsRead, pageInfo.total.intValue());
			}

			/* Limit the number of page iterations and the number of results. */
			if (++safetyLoopCounter >= MAX_PAGE_ITERATIONS
					|| (pageInfo.total != null && pageInfo.total > MAX_ITEMS_TO_RETURN)
					|| totalElementsRead > MAX_ITEMS_TO_RETURN) {
				// Going past 2,000 pages or 150,000 items (reported or read) fails the whole read
				// with a RuntimeException, and the pages gathered so far are not returned.
				log.error("Too many items in the result or safety counter reached: " + response);
				throw new RuntimeException("Too many items in the current query result. " +
						"Try adjusting the filter query to reduce the number of results.");
			}
			paginatedParameters.put("startAt", Integer.toString(startAt));
			// The next page asks only for the items still wanted, capped at maxResultsPerRead.
			paginatedParameters.put("maxResults", Integer.toString(
					Math.min(totalItemsToRead - totalElementsRead, getMaxResultsPerRead())));

		} while (continueIteratingPages(startAt, pageInfo));

		if (log.isDebugEnabled()) {
			long end = System.currentTimeMillis();
			log.debug("Time to execute read paginated response for api path: " + apiPath + " is: " + (end - start) + " ms");

		}

		return result;
	}

	@Override
	public JSONObject getResultAsObject(String apiPath,
										String method,
										Map<String, String> parameters,
										String data,
			boolean runAsProvidedUser) throws IOException, HttpRequestException {
		try {
			// A 404 returns null; other HTTP errors come back with their checked types, and a body
			// that is not a JSON object ends up as a RuntimeException wrapping the JSONException.
			return executeSendAsyncBasedAction(
					() -> {
						CompletableFuture<JSONObject> cf = execHttpRequestAndGetJsonResponseAsync(apiPath,
								method, parameters, data, runAsProvidedUser);
						return cf.get();
					});

		} catch (HttpResourceNotFoundException e) {
			// Resource not found
			return null;
		}
	}

	/**
	 * Gets the URL and credentials from the subclass, then parses the string response into a
	 * JSONObject inside the future, so a parse error fails the future.
	 */
	public CompletableFuture<JSONObject> execHttpRequestAndGetJsonResponseAsync(String apiPath,
																				String method,
																				Map<String, String> parameters,
																				String data,
																				boolean runAsProvidedUser) {

		ServiceUrlAndAuthenticationDataResult serviceUrlAndAuthenticationData = getServiceUrlAndAuthenticationData(
				apiPath,
				method,
				parameters,
				Collections.emptyMap(),
				runAsProvidedUser,
				false);

		return execHttpRequestAndGetStringResponseAsync(
				serviceUrlAndAuthenticationData.serviceUrl,
				apiPath,
				method,
				data,
				serviceUrlAndAuthenticationData.authorizationMethod,
				serviceUrlAndAuthenticationData.authorizationData)
				.thenApply(JSONObject::new);
	}
}
