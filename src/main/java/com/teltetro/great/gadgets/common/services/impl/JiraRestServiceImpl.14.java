package com.teltetro.great.gadgets.common.services.impl;
import com.fasterxml.jackson.core.JsonGenerator;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.teltetro.connect.base.rest.client.JiraRestServiceProvider;
import com.teltetro.connect.base.rest.client.PaginatedReadListener;
import com.teltetro.connect.base.rest.client.RestConnectionParams;
import com.teltetro.connect.base.rest.client.exceptions.HttpRequestException;
import com.teltetro.great.gadgets.common.services.JiraRestService;
import com.teltetro.great.gadgets.common.services.beans.ComputationResult;
import com.teltetro.great.gadgets.common.services.impl.json.response.parsers.JSONResponseJiraExpressionDoubleValue;
import com.teltetro.great.gadgets.common.services.impl.json.response.parsers.JSONResponseSearchForIssuesFieldValue;
import com.teltetro.great.gadgets.common.services.impl.json.response.parsers.JSONResponseSearchForIssuesFieldValueNewApi;
import com.teltetro.great.gadgets.common.services.impl.json.response.parsers.JSONResponseSearchForIssuesUtil;
import com.teltetro.great.gadgets.common.util.Constants;
import com.teltetro.great.gadgets.common.util.JiraUtil;
import com.teltetro.great.gadgets.common.ws.beans.CalculationFieldBean;
import com.teltetro.great.gadgets.common.ws.beans.JiraExpressionEvaluateResponseDTO;
import com.teltetro.great.gadgets.common.ws.enums.FormulaType;

import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JiraRestServiceImpl implements JiraRestService {

	private static final Logger log = LoggerFactory.getLogger(JiraRestServiceImpl.class);

	@Override
	public void downloadFieldValueForItemsAndApplyFunction(RestConnectionParams restConnectionParams, String baseJQL, String calculationField, boolean isSatisfactionField, PaginatedReadListener paginatedReadListener, JiraRestService.IFieldValuesResultsProcessor processor, FormulaType formula, boolean isCloudEnvironment) throws IOException, HttpRequestException {
		JiraRestServiceProvider serviceCaller = getRestServiceProvider(restConnectionParams);
		serviceCaller.setMaxResultsPerRead(Constants.ISSUE_SEARCH_ITEMS_PER_PAGE);

		// The adapter reads the calculation field from each issue and passes it to processor while
		// Gson parses each page. Satisfaction fields need separate cloud and server adapters.
		final JSONResponseSearchForIssuesUtil.IssuesCollectionAdapter issuesCollectionAdapter = isSatisfactionField ?
				(isCloudEnvironment ?
						new JSONResponseSearchForIssuesUtil.IssuesCollectionWithSatisfactionFieldAdapter(calculationField, processor) :
						new JSONResponseSearchForIssuesUtil.ServerIssuesCollectionWithSatisfactionFieldAdapter(calculationField, processor)) :
				new JSONResponseSearchForIssuesUtil.IssuesCollectionAdapter(calculationField, processor);
		final Gson gson = new GsonBuilder().registerTypeAdapter(JSONResponseSearchForIssuesUtil.IssuesCollection.class, issuesCollectionAdapter).create();

		final String customFieldInFormatSupportedByJiraInJQL = JiraUtil.getCustomfieldInFormatSupportedByJiraInJQL(calculationField);

		String jql;

		switch (formula) {
			case SUM:
				// Aggregate fields get no extra filter. Other fields drop issues where the value
				// is empty or 0, because these add nothing to a sum and leave fewer issues to
				// download.
				jql = baseJQL + (customFieldInFormatSupportedByJiraInJQL.startsWith("aggregate") ? "" :
						" AND " + customFieldInFormatSupportedByJiraInJQL + " IS NOT EMPTY AND " + customFieldInFormatSupportedByJiraInJQL + " != 0");
				break;
			case MIN:
			case MAX:
				// MIN and MAX skip issues with an empty value, so that a missing value never wins
				// the comparison.
				jql = baseJQL + " AND " + customFieldInFormatSupportedByJiraInJQL + " IS NOT EMPTY";
				break;
			case AVERAGE:
				// For AVERAGE, empty values of ordinary fields are kept so they count in the
				// divisor. For satisfaction fields, issues without a rating are left out.
				jql = !isSatisfactionField ? baseJQL : baseJQL + " AND " + customFieldInFormatSupportedByJiraInJQL + " IS NOT EMPTY";
				break;
			default:
				throw new InvalidParameterException("Invalid formula: " + formula);
		}

		serviceCaller.searchForIssues(jql, calculationField, new JiraRestServiceProvider.SearchForIssuesPagesProcessor<Object>() {
			@Override
			public JiraRestServiceProvider.ResponsePageInfoNewApi processPageNewApi(String jsonPageResponse) {
				final JSONResponseSearchForIssuesFieldValueNewApi result = gson.fromJson(jsonPageResponse, JSONResponseSearchForIssuesFieldValueNewApi.class);
				// Each page is consumed during parsing by the adapter, so only the paging info is
				// returned and getIssues gives null.
				return new JiraRestServiceProvider.ResponsePageInfoNewApi(result.nextPageToken, result.issues.length);
			}

			@Override
			public JiraRestServiceProvider.ResponsePageInfo processPageOldApi(String jsonPageResponse) {
				final JSONResponseSearchForIssuesFieldValue result = gson.fromJson(jsonPageResponse, JSONResponseSearchForIssuesFieldValue.class);
				result.setCount(result.issues.length);
				return result;
			}

			@Override
			public List<Object> getIssues() {
				return null;
			}

			@Override
			public PaginatedReadListener getPaginatedReadListener() {
				return paginatedReadListener;
			}
		}, true);

	}

	@Override
	public ComputationResult aggregateUsingJiraExpressions(RestConnectionParams restConnectionParameters, String baseJQL, String calculationField, boolean isSatisfactionField, String formula, PaginatedReadListener paginatedReadListener)
			throws HttpRequestException, IOException {
		Double result = null;
		long count = 0;

		final FormulaType formulaType = FormulaType.fromKey(formula);


		final String customFieldInFormatSupportedByJiraInJQL = JiraUtil.getCustomfieldInFormatSupportedByJiraInJQL(calculationField);

		if (isSatisfactionField) {
			// Satisfaction fields are read through their rating, with optional chaining so issues
			// without a rating give null instead of failing. The time fields are renamed to the
			// property names used by Jira expressions. Other fields are used as they are.
			calculationField = calculationField + "?.rating";
		} else {
			switch (calculationField) {
				case "timeoriginalestimate":
					calculationField = "originalEstimate";
					break;
				case "timeestimate":
					calculationField = "remainingEstimate";
					break;
				case "timespent":
					calculationField = "timeSpent";
					break;
			}
		}

		String jql;

		switch (formulaType) {
			case SUM:
				result = 0.0;
				jql = baseJQL + (customFieldInFormatSupportedByJiraInJQL.startsWith("aggregate") ? "" :
						" AND " + customFieldInFormatSupportedByJiraInJQL + " IS NOT EMPTY AND " + customFieldInFormatSupportedByJiraInJQL + " != 0");
				break;
			case MIN:
			case MAX:
				jql = baseJQL + " AND " + customFieldInFormatSupportedByJiraInJQL + " IS NOT EMPTY";
				break;
			case AVERAGE:
				jql = !isSatisfactionField ? baseJQL : baseJQL + " AND " + customFieldInFormatSupportedByJiraInJQL + " IS NOT EMPTY";
				break;
			default:
				throw new InvalidParameterException("Invalid formula: " + formulaType);
		}

		final JSONObject query = new JSONObject();
		query.put("query", jql);
		query.put("maxResults", 1000);

		// The expression is pasted into the body as an already-quoted JSON string, so
		// calculationField must not contain quotes or backslashes.
		final String dataPrefix = "{\"expression\":" + getAggregationExpression(calculationField, formulaType) + ",\"context\":{\"issues\":{\"jql\":";

		final JiraRestServiceProvider serviceCaller = getRestServiceProvider(restConnectionParameters);

		CompletableFuture<Long> promisedCount = null;

		if (paginatedReadListener != null) {
			try {
				// The total is counted in parallel only so progress can be reported. If starting
				// the count fails, it is logged and paging goes on with no estimate.
				promisedCount = serviceCaller.countIssuesAsync(jql, true);
			} catch (IOException e) {
				log.error("Failed to start counting issues", e);
			}
		}

		Long estimatedCount = null;
		boolean alreadyCheckedPromisedCount = false;

		final Gson gson = new Gson();
		String nextPageToken = null;
		int safeLoopCount;
		// With the 1000 results per page set above, the cap allows at most 10000 pages. If it is
		// reached, the result is returned from the pages read so far without any error.
		for (safeLoopCount = 0; safeLoopCount < 10000; safeLoopCount++) {
			if (nextPageToken != null) {
				query.put("nextPageToken", nextPageToken);
			}

			// The JSON body is built by hand: the expression prefix, the query object, then the
			// three braces that close "jql", "issues" and the root object. The prefix and this
			// suffix must stay balanced.
			final String data = dataPrefix + query + "}}}";

			final String apiCallResult = serviceCaller.callApiSendData("/rest/api/latest/expression/evaluate", "POST", Collections.emptyMap(), data, true);

			final JSONResponseJiraExpressionDoubleValue response = gson.fromJson(apiCallResult, JSONResponseJiraExpressionDoubleValue.class);

			count += response.value.length;


			if (paginatedReadListener != null) {
				// The async count is polled without blocking. Its value is fetched once, when it
				// first reports done, and is reused for every later progress report. Until then
				// the estimate passed to the listener is null.
				if (!alreadyCheckedPromisedCount && promisedCount != null) {
					alreadyCheckedPromisedCount = promisedCount.isDone();

					if (alreadyCheckedPromisedCount) {
						try {
							estimatedCount = promisedCount.get();
						} catch (InterruptedException|ExecutionException e) {
							log.error("Exception while trying to get the count for current search", e);
						}
					}
				}
				paginatedReadListener.issuesRead((int) count, estimatedCount != null ? Integer.valueOf(estimatedCount.intValue()) : null);
			}

			switch (formulaType) {
				case SUM:
				case AVERAGE:
					// The first non-null page value seeds the running result. For SUM the result
					// starts at 0.0, so this branch only applies to AVERAGE, MIN and MAX.
					if (result == null) {
						result = response.value.result;
					} else {
						// Pages with no matching values yield a null result, which is skipped so
						// that a null page never resets or breaks the running total.
						if (response.value.result != null) {
							result += response.value.result;
						}
					}
					break;
				case MIN:
					if (result == null) {
						result = response.value.result;
					} else {
						if (response.value.result != null && response.value.result < result) {
							result = response.value.result;
						}
					}
					break;
				case MAX:
					if (result == null) {
						result = response.value.result;
					} else {
						if (response.value.result != null && response.value.result > result) {
							result = response.value.result;
						}
					}
					break;
			}

			// The loop ends when the response carries no next page token. The 10000 cap in the for
			// header stops a server that keeps returning tokens from looping forever.
			if (response.meta.issues.jql.nextPageToken == null) {
				break;
			}

			nextPageToken = response.meta.issues.jql.nextPageToken;
		}


		final boolean isAverage = formulaType.equals(FormulaType.AVERAGE);
		// A result is valid only when some page gave a non-null value, and for AVERAGE only when
		// at least one issue was read. Otherwise the caller gets 0.0 flagged as invalid, so an
		// empty search is never reported as a real zero.
		final boolean isValid = result != null && (!isAverage || count > 0);

		if (isValid && isAverage) {
			// Divides the summed page totals by the number of issues read, e.g. pages of 500 and
			// 200 issues summing to 3500 give 3500 / 700 = 5.0. Fields missing on an issue were
			// counted as 0 by the expression, so they still add to the divisor.
			result = result / count;
		}

		return new ComputationResult(isValid ? result.doubleValue() : 0.0, isValid);
	}

	private static String getAggregationExpression(String calculationField, FormulaType formulaType) {
		final String aggregationExpression;
		switch (formulaType) {
			case SUM:
			case AVERAGE:
				// Issues where the field is missing count as 0 in the sum, while length still
				// counts every issue on the page.
				aggregationExpression = "\"{ length: issues.length, result: issues.reduce((p, i) => p + (i." + calculationField + " ?? 0), 0) }\"";
				break;
			case MIN:
				// The reduce is seeded with the first issue's value. On an empty page the result
				// is null, which the caller's merge ignores.
				aggregationExpression = "\"{ length: issues.length, result: issues.length > 0 ? issues.reduce((p, i) => i." + calculationField +
						" < p ? i." + calculationField + " : p, issues[0]." +calculationField + ") : null }\"";
				break;
			case MAX:
				aggregationExpression = "\"{ length: issues.length, result: issues.length > 0 ? issues.reduce((p, i) => i." + calculationField +
						" > p ? i." + calculationField + " : p, issues[0]." +calculationField + ") : null }\"";
				break;

			default:
				throw new InvalidParameterException("Invalid formula: " + formulaType);
		}

		return aggregationExpression;
	}

	private String generateCalculationFieldMappingsForJiraExpression(CalculationFieldBean calculationFieldInfo) {
		final String calculationFieldId = calculationFieldInfo.getCalculationFieldId();

		final StringBuilder mappings = new StringBuilder();
		// Field ids are split on commas with no trimming. Each entry becomes "field:
		// issues.map(...)", and the output ends with a comma.
		final String[] fields = calculationFieldId.split(",");

		for (String field : fields) {
			mappings.append(field).append(": issues.map(i => i.").append(mapFieldForJiraExpression(field)).append("),");
		}

		return mappings.toString();
	}

	private String mapFieldForJiraExpression(String field) {
		// Field ids are matched case-insensitively. Ids with no mapping are returned unchanged, in
		// their original case.
		switch (field.toLowerCase(Locale.ROOT)) {
			case "issuetype":
				return "issueType";

			case "issuelinks":
				return "issueLinks";

			case "timeoriginalestimate":
				return "originalEstimate";

			case "timeestimate":
				return "remainingEstimate";

			case "timespent":
				return "timeSpent";

			case "aggregatetimeoriginalestimate":
				return "aggregateOriginalEstimate";

			case "aggregatetimeestimate":
				return "aggregateRemainingEstimate";

			case "aggregatetimespent":
				return "aggregateTimeSpent";

		}

		return field;
	}

	private String convertFieldIdsToJiraExpression(String fieldIdsCsv) {
		if (StringUtils.isBlank(fieldIdsCsv)) {
			return "";
		}

		// Unlike the mapping builder above, ids here are trimmed, blanks are dropped and
		// duplicates are removed, and no trailing comma is added. Blank input gives an empty
		// string.
		return Arrays.stream(fieldIdsCsv.split(","))
				.map(String::trim)
				.filter(StringUtils::isNotBlank)
				.distinct()
				.map(field -> field + ": issues.map(i => i." + mapFieldForJiraExpression(field) + ")")
				.collect(Collectors.joining(","));
	}

	protected static abstract class AdditionalPropertyConverterToJSON {
		public abstract void convert(final JsonGenerator gen, String fieldName, Object fieldValue) throws IOException;
	}

	protected static class DefaultAdditionalPropertyConverterToJSON  extends AdditionalPropertyConverterToJSON {
		public static final DefaultAdditionalPropertyConverterToJSON INSTANCE = new DefaultAdditionalPropertyConverterToJSON();

		@Override
		public void convert(final JsonGenerator gen, final String fieldName, final Object fieldValue) throws IOException {
			// Only LinkedHashMap values are written flat as a JSON object. Numbers become doubles,
			// and nested values are written as their toString text. Any other value goes through
			// the generator's normal object writing.
			if (fieldValue instanceof LinkedHashMap) {
				final LinkedHashMap<?,?> map = (LinkedHashMap) fieldValue;
				gen.writeObjectFieldStart(fieldName);

				// Iterate with entrySet
				for (Map.Entry<?, ?> entry : map.entrySet()) {
					final String key = String.valueOf(entry.getKey());
					final Object value = entry.getValue();

					if (value == null) {
						gen.writeNullField(key);
					} else if (value instanceof String) {
						gen.writeStringField(key, (String) value);
					} else if (value instanceof Number) {
						gen.writeNumberField(key, ((Number) value).doubleValue());
					} else if (value instanceof Boolean) {
						gen.writeBooleanField(key, (Boolean) value);
					} else {
						// Fallback for nested objects, maps, or lists
						gen.writeStringField(key, value.toString());
					}
				}
				gen.writeEndObject();
			} else {
				gen.writeObjectField(fieldName, fieldValue);
			}
		}
	}

	protected static class SprintIdAdditionalPropertyConverterToJSON  extends AdditionalPropertyConverterToJSON {
		public static final SprintIdAdditionalPropertyConverterToJSON INSTANCE = new SprintIdAdditionalPropertyConverterToJSON();

		@Override
		public void convert(JsonGenerator gen, String fieldName, Object fieldValue) throws IOException {
			gen.writeArrayFieldStart(fieldName);
			// fieldValue must be a List. Each element is written as an object of the form {"id":
			// element}.
			for (Object val : ((List) fieldValue)) {
				gen.writeStartObject();
				gen.writeObjectField("id", val);
				gen.writeEndObject();
			}
			gen.writeEndArray();
		}
	}

	/**
	 * Every list in queryResult is parallel and indexed per issue, so index must be valid for each
	 * list that is not null. The id, key and created lists are read with no null check.
	 */
	private static void computeIssueFromParallelArrays(
			JiraExpressionEvaluateResponseDTO.Value queryResult,
			int index,
			Map<String, AdditionalPropertyConverterToJSON> converters,
			JsonGenerator gen) throws IOException {

		gen.writeStartObject();

		// Core Fields
		gen.writeStringField("id", queryResult.getIds().get(index));
		gen.writeStringField("key", queryResult.getKeys().get(index));
		gen.writeStringField("created", queryResult.getCreated().get(index));

		// Parent
		if (queryResult.getParentKeys() != null && queryResult.getParentKeys().get(index) != null) {
			gen.writeObjectFieldStart("parent");
			gen.writeStringField("key", queryResult.getParentKeys().get(index));
			gen.writeEndObject();
		}

		// Issue Type
		if (queryResult.getIssueTypeNames() != null) {
			gen.writeObjectFieldStart("issuetype");
			gen.writeStringField("name", queryResult.getIssueTypeNames().get(index));
			// An issue is marked as a subtask when its hierarchy level is -1.
			gen.writeBooleanField("subtask", queryResult.getHierarchyLevels() != null && queryResult.getHierarchyLevels().get(index) == -1);
			if (queryResult.getIssueTypeIds() != null) {
				gen.writeStringField("id", queryResult.getIssueTypeIds().get(index));
			}
			gen.writeEndObject();
		}

		// Status
		if (queryResult.getStatusIds() != null) {
			gen.writeObjectFieldStart("status");
			gen.writeStringField("id", queryResult.getStatusIds().get(index));
			gen.writeEndObject();
		}

		// Additional Dynamic Fields
		// Each additional field holds a parallel list; take the value for the current 'index'
		for (Map.Entry<String, Object> entry : queryResult.getAdditionalProperties().entrySet()) {
			String fieldName = entry.getKey();
			@SuppressWarnings("unchecked")
			List<Object> fieldValues = (List<Object>) entry.getValue();
			// Each additional property must hold a List as long as the id list. A non-list value
			// causes a ClassCastException.
			Object fieldValue = fieldValues.get(index);

			converters.getOrDefault(fieldName, DefaultAdditionalPropertyConverterToJSON.INSTANCE).convert(gen, fieldName, fieldValue);
		}

		gen.writeEndObject();
	}

}
