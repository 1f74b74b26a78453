/*
 * Declares the calls made to one installation and the types that read paged responses. Each page
 * body goes to a processor, which keeps the page's issues or values and returns a ResponsePageInfo
 * (startAt/maxResults paging) or a ResponsePageInfoNewApi (token paging).
 * SearchForIssuesPageProcessorDefaultImpl collects every converted issue into one list that lives
 * as long as the processor does. The default overloads only fill in a null body, zero for
 * totalItemsToRead (read everything), or null processors and listeners before calling the full
 * method.
 */
package com.teltetro.connect.base.rest.client;

import com.teltetro.connect.base.rest.client.exceptions.HttpRequestException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Performs the REST calls to one installation (see RestConnectionParams). The shorter overloads
 * hand on to the full ones.
 */
public interface JiraRestServiceProvider {

	/**
	 * The paging data of one page of a startAt/maxResults paged response. Any field is null when
	 * the response does not carry it; count is the number of items the page held.
	 */
	class ResponsePageInfo {
		public Integer startAt;
		public Integer maxResults;
		public Long total;
		public Boolean isLast;
		/**
		 * The constructor never sets count, so it stays 0 until setCount is called after the
		 * page's items are counted.
		 */
		private int count;

		/**
		 * Leaves every paging field null and count at 0, the same as a response that carries no
		 * paging data.
		 */
		public ResponsePageInfo() {
		}

		public ResponsePageInfo(Integer startAt, Integer maxResults, Long total, Boolean isLast) {
			this.startAt = startAt;
			this.maxResults = maxResults;
			this.total = total;
			this.isLast = isLast;
		}

		public int getCount() {
			return count;
		}

		public void setCount(int count) {
			this.count = count;
		}
	}

	/**
	 * The paging data of one page of a token paged response: a null nextPageToken means there is
	 * no next page.
	 */
	class ResponsePageInfoNewApi {
		/**
		 * A null token ends the paging, whether the response had none or the processor was told to
		 * stop.
		 */
		public final String nextPageToken;
		public final int count;

		public ResponsePageInfoNewApi(String nextPageToken, int count) {
			this.nextPageToken = nextPageToken;
			this.count = count;
		}
	}

	/**
	 * Takes the body of one page and returns its paging data.
	 */
	@FunctionalInterface
	interface PageProcessor<T extends ResponsePageInfo> {
		/**
		 * Gets the raw body of one page and must return its paging data; count is the processor's
		 * to set.
		 */
		T processPage(String response);
	}

	/**
	 * Consumes the pages of an issue search (startAt paged or token paged) and gives the issues.
	 */
	interface SearchForIssuesPagesProcessor<T> {
		ResponsePageInfo processPageOldApi(String jsonPageResponse);

		ResponsePageInfoNewApi processPageNewApi(String jsonPageResponse);

		List<T> getIssues();

		/**
		 * The default implementation returns null.
		 */
		PaginatedReadListener getPaginatedReadListener();
	}

	/**
	 * Converts every issue of a page with convertIssueJson and keeps it in issues. Once
	 * setShouldStop(true) was called, the page just processed is reported as the last one.
	 */
	abstract class SearchForIssuesPageProcessorDefaultImpl<T> implements SearchForIssuesPagesProcessor<T> {
		/**
		 * Grows across every page this instance processes, so a processor reused for a second
		 * search still holds the issues of the first.
		 */
		protected List<T> issues = new ArrayList<>();
		private boolean shouldStop = false;

		protected abstract T convertIssueJson(JSONObject jsonObject);

		/**
		 * Adds issues in array order, so the list keeps the order of the pages and of the issues
		 * within them; a null from convertIssueJson is added as it is.
		 */
		protected void convertIssueJsonAndAddToResult(JSONArray jsonIssues) {
			for (int i = 0; i < jsonIssues.length(); i++) {
				issues.add(convertIssueJson(jsonIssues.getJSONObject(i)));
			}
		}

		/**
		 * The flag is read only after the whole page is converted, so a stop set during conversion
		 * keeps the rest of that page's issues.
		 */
		protected void setShouldStop(boolean shouldStop) {
			this.shouldStop = shouldStop;
		}

		@Override
		public ResponsePageInfo processPageOldApi(String jsonPageResponse) {
			JSONObject jsonPage = new JSONObject(jsonPageResponse);
			// getJSONArray throws a JSONException when "issues" is missing or is not an array, so
			// a body without issues fails the page.
			JSONArray jsonIssues = jsonPage.getJSONArray("issues");
			convertIssueJsonAndAddToResult(jsonIssues);

			// A stop forces isLast to TRUE. For example, a page with startAt 0, maxResults 50,
			// total 200 and no isLast gives isLast null, or TRUE once stopped.
			ResponsePageInfo pageInfo = new ResponsePageInfo(jsonPage.optIntegerObject("startAt", null),
					jsonPage.optIntegerObject("maxResults", null), jsonPage.optLongObject("total", null),
					shouldStop ? Boolean.TRUE : jsonPage.optBooleanObject("isLast", null));
			// The count is for this page only: a page of 50 issues gives 50, not the running
			// total.
			pageInfo.setCount(jsonIssues.length());
			return pageInfo;
		}

		@Override
		public ResponsePageInfoNewApi processPageNewApi(String jsonPageResponse) {
			JSONObject jsonPage = new JSONObject(jsonPageResponse);
			JSONArray jsonIssues = jsonPage.getJSONArray("issues");
			convertIssueJsonAndAddToResult(jsonIssues);

			// optString with a null default gives null when the key is absent, so a missing token
			// and a stop both end the paging.
			return new ResponsePageInfoNewApi(shouldStop ? null : jsonPage.optString("nextPageToken", null),
					jsonIssues.length());
		}

		@Override
		public List<T> getIssues() {
			return issues;
		}

		@Override
		public PaginatedReadListener getPaginatedReadListener() {
			return null;
		}
	}

	/**
	 * Unlike the other calls, this one declares no checked exceptions.
	 */
	String callApiSendFile(String apiPath, InputStream is, String filename, Integer timeout);

	void transferDataFromResource(String apiPath, OutputStream destinationStream, Integer timeout)
			throws IOException, HttpRequestException;

	String callApiSendData(String apiPath, String method, Map<String, String> parameters, String data,
						   boolean runAsProvidedUser) throws IOException, HttpRequestException;

	String callApiSendData(String apiPath, String method, Map<String, String> parameters, String data)
			throws IOException, HttpRequestException;

	String callApiSendDataWithBasicAuthorization(String apiPath, String method, Map<String, String> parameters,
												 String data, String authorizationData)
			throws IOException, HttpRequestException;

	JSONArray getResultAsArray(String apiPath, String method, Map<String, String> parameters)
			throws IOException, HttpRequestException;

	JSONObject getResultAsObject(String apiPath, String method, Map<String, String> parameters, String data,
								 boolean runAsProvidedUser) throws IOException, HttpRequestException;

	default JSONObject getResultAsObject(String apiPath, String method, Map<String, String> parameters,
										 boolean runAsProvidedUser) throws IOException, HttpRequestException {
		// Sends no request body.
		return getResultAsObject(apiPath, method, parameters, null, runAsProvidedUser);
	}

	JSONObject getResultAsObjectWithSupportForAnonymous(String apiPath, String method, Map<String, String> parameters,
														String data, boolean runAsProvidedUser)
			throws IOException, HttpRequestException;

	/**
	 * Reads all pages (totalItemsToRead of zero or less means all items). Without a pageProcessor
	 * the array under valuePropertyName of every page is returned, one JSONArray per page.
	 */
	<T extends ResponsePageInfo> List<JSONArray> readPaginatedResponse(String apiPath, String method,
			String valuePropertyName, Map<String, ?> parameters, PageProcessor<T> pageProcessor,
			PaginatedReadListener readListener, int totalItemsToRead, boolean runAsProvidedUser, String data)
			throws IOException, HttpRequestException;

	default <T extends ResponsePageInfo> List<JSONArray> readPaginatedResponse(String apiPath, String method,
			String valuePropertyName, Map<String, ?> parameters, PageProcessor<T> pageProcessor,
			PaginatedReadListener readListener, int totalItemsToRead, boolean runAsProvidedUser)
			throws IOException, HttpRequestException {
		// Passes a null body and keeps every other argument as it is.
		return readPaginatedResponse(apiPath, method, valuePropertyName, parameters, pageProcessor, readListener,
				totalItemsToRead, runAsProvidedUser, null);
	}

	default List<JSONArray> readPaginatedResponse(String apiPath, String method, String valuePropertyName,
			Map<String, ?> parameters, boolean runAsProvidedUser) throws IOException, HttpRequestException {
		// The type witness is needed because T cannot be inferred from a null processor. Passing 0
		// for totalItemsToRead reads all pages, and with no listener no progress is reported.
		return this.<ResponsePageInfo>readPaginatedResponse(apiPath, method, valuePropertyName, parameters, null, null,
				0, runAsProvidedUser, null);
	}

	<T> List<T> searchForIssues(String jql, String fields, List<Long> reconcileIssues, boolean expandChangeLog,
								int totalItemsToRead, SearchForIssuesPagesProcessor<T> pageProcessor,
								boolean runAsProvidedUser) throws IOException, HttpRequestException;

	default <T> List<T> searchForIssues(String jql, String fields, SearchForIssuesPagesProcessor<T> pageProcessor,
										boolean runAsProvidedUser) throws IOException, HttpRequestException {
		// No issues to reconcile, no changelog, and 0 so that every matching issue is read.
		return searchForIssues(jql, fields, null, false, 0, pageProcessor, runAsProvidedUser);
	}

	default <T> List<T> searchForIssues(String jql, String fields, boolean expandChangeLog,
										SearchForIssuesPagesProcessor<T> pageProcessor, boolean runAsProvidedUser)
			throws IOException, HttpRequestException {
		// Same as the shorter overload, but the caller chooses whether the changelog is expanded.
		return searchForIssues(jql, fields, null, expandChangeLog, 0, pageProcessor, runAsProvidedUser);
	}

	long countIssues(String jql, boolean runAsProvidedUser) throws IOException, HttpRequestException;

	/**
	 * Returns a future instead of the count itself.
	 */
	CompletableFuture<Long> countIssuesAsync(String jql, boolean runAsProvidedUser) throws IOException;

	JiraDeploymentType getJiraDeploymentType();

	void setLogHttp403Errors(boolean logHttp403Errors);

	void setLogHttp404Errors(boolean logHttp404Errors);

	void setMaxResultsPerRead(int maxResultsPerRead);

	void setAdditionalServiceUrlParams(String... params);

	void setUseJiraV2ApiWhenSearchingForIssues(boolean useJiraV2Api);
}
