package com.teltetro.great.gadgets.common.util;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class AzureConstants {

    // Cache version prefix for all azure gadget caches
    public static final String AZURE_CACHE_VERSION = "a1";

    // Maximum number of items to fetch per page when searching for project names (20)
    public static final int PROJECTS_SEARCH_ITEMS_PER_PAGE = 20;

    public static final int MAX_NUMBER_OF_AZURE_REQUEST = 50;
    public static final int MAX_NUMBER_OF_AZURE_REVISION_PAGES = 80;

    public static final String API_VERSION = "7.1";

    public static final String ANALYTICS_ODATA_VERSION = "v4.0-preview";

    public static final int MAX_NUMBER_OF_ANALYTICS_PAGES = 25;

    public static final int ANALYTICS_PAGE_SIZE = 2000;

    // Maximum total URL length (characters) for Analytics OData GET queries.
    public static final int MAX_ANALYTICS_QUERY_URL_LENGTH = 3000;

    // Safety margin (characters) reserved when deciding whether another field fits in the
    // current batch.
    public static final int ANALYTICS_QUERY_URL_LENGTH_SAFETY_MARGIN = 300;

    // Maximum duration (milliseconds) for a single Analytics batch.
    public static final long MAX_ANALYTICS_QUERY_DURATION_MILLIS = 20000L;

    // Azure throttling: 429 responses get up to 4 retries
    public static final int HTTP_STATUS_TOO_MANY_REQUESTS = 429;
    public static final int MAX_RATE_LIMIT_RETRIES = 4;
    /**
     * Base delay for a 429 retry; a single delay is capped by the maximum below.
     */
    public static final long RATE_LIMIT_RETRY_BASE_DELAY_MILLIS = 20000L;
    // Upper bound for a single retry delay.
    public static final long RATE_LIMIT_RETRY_MAX_DELAY_MILLIS = 90000L;

    public static final String BOARD_CATEGORY_NEW = "incoming";
    public static final String BOARD_CATEGORY_IN_PROGRESS = "inProgress";
    public static final String BOARD_CATEGORY_DONE = "outgoing";

    public static final String keyAdoParent = "adoParent";
    public static final String keyAdoParentEpic = "adoParentEpic";

    /**
     * Regex pattern to match the opening bracket of a field reference in a WIQL query
     * that is not prefixed by Source. or Target. and is not a System.Links field.
     */
    public static final Pattern BARE_FIELD_PATTERN = Pattern.compile(
            "(?i)(?<!Source\\.)(?<!Target\\.)(\\[)(?!System\\.Links\\.)"
    );
    /**
     * Word boundaries keep identifiers merely containing "where" from matching.
     */
    public static final Pattern WHERE_PATTERN = Pattern.compile(
            "\\bwhere\\b",
            Pattern.CASE_INSENSITIVE
    );

    /**
     * Regex pattern to match ORDER BY clause and its parameters in a WIQL query.
     * Matches "ORDER BY" and all subsequent text until we reach:
     * - " AND " or " OR " (case insensitive) - indicating another condition
     * - End of string
     */
    public static final Pattern ORDER_BY_PATTERN = Pattern.compile(
            "(?i)\\bORDER BY\\b\\s+.*?(?=\\s+\\b(?:AND|OR)\\b|$)"
    );

    /**
     * Matches an AND or OR left at the very end after a clause has been removed.
     */
    public static final Pattern DANGLING_LOGICAL_OPERATOR_PATTERN = Pattern.compile(
            "(?i)\\b(AND|OR)\\s*$"
    );

    /**
     * Matches a mode(...) clause with its leading whitespace; the argument must not contain ')'.
     */
    public static final Pattern MODE_PATTERN = Pattern.compile(
            "(?i)\\s+mode\\s*\\([^)]+\\)"
    );

    /**
     * Matches an ASOF clause whose value is a single-quoted literal with no embedded quote.
     */
    public static final Pattern ASOF_PATTERN = Pattern.compile(
            "(?i)\\s+ASOF\\s+'[^']*'"
    );

    /**
     * Double-brace initialisation creates an anonymous HashMap subclass; the map stays mutable
     * despite being final.
     */
    @SuppressWarnings("serial")
    public static final Map<String, String> supportedFieldIdsInPivotTableGadget =
            new HashMap<String, String>() {{
                put("statusCategory", "State Category");
                put("keyWithSummary", "ID: Title");
                put("adoParent", "Parent");
                put("adoParentEpic", "Parent Epic");
            }};


}
