/*
 * Searches by name for the Jira filters the logged-in user can use, one page per call. The page
 * number, page width and URL-decoded filter name are checked, and a leading quote in the name is
 * balanced. Jira's shared entity search then runs in wildcard text mode. The page's filters, the
 * total count and a last-page flag are returned as JSON directly, without a task.
 */
package com.teltetro.great.gadgets.server.ws.op;

import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.bc.JiraServiceContextImpl;
import com.atlassian.jira.bc.filter.SearchRequestService;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.sharing.search.SharedEntitySearchContext;
import com.atlassian.jira.sharing.search.SharedEntitySearchParameters;
import com.atlassian.jira.sharing.search.SharedEntitySearchParametersBuilder;
import com.atlassian.jira.sharing.search.SharedEntitySearchResult;
import com.teltetro.great.gadgets.common.util.Util;
import com.teltetro.great.gadgets.common.ws.WsModuleGadgetServices;
import com.teltetro.great.gadgets.common.ws.beans.JiraFilterBean;

import java.net.URLDecoder;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ws.WebUtil;
import ws.WebserviceOperation;
import ws.ifs.ISBHttpServletRequest;
import ws.ifs.ISBHttpServletResponse;

public class WsOpSearchFiltersJiraServer implements WebserviceOperation {

    private static final Logger log = LoggerFactory.getLogger(WsOpGetFiltersJiraServer.class);
    private final WsModuleGadgetServices parentModule;
    private final SearchRequestService searchRequestService;
    private final JiraAuthenticationContext authContext;

    public WsOpSearchFiltersJiraServer(WsModuleGadgetServices parentModule,
                                       JiraAuthenticationContext authContext,
                                       SearchRequestService searchRequestService
    ) {
        this.parentModule = parentModule;
        this.authContext = authContext;
        this.searchRequestService = searchRequestService;
    }

    @Override
    public String execute(ISBHttpServletRequest request, ISBHttpServletResponse response) {
        try {

            // Both paging values are parsed only further down, where non-numeric text throws
            // NumberFormatException into the exception handler.
            String rawPageNr = request.getParameter("pageNr");
            if (!WebUtil.validateParam(rawPageNr, "pageNr", true, 10)) {
                response.sendError(400, "pageNr is mandatory");
                return null;
            }

            String rawPageWidth = request.getParameter("pageWidth");
            if (!WebUtil.validateParam(rawPageWidth, "pageWidth", true, 10)) {
                response.sendError(400, "pageWidth is mandatory");
                return null;
            }

            // The name is decoded before it is checked; if the parameter is absent,
            // URLDecoder.decode throws NullPointerException, which ends in the exception handler
            // rather than the 400 below.
            String filterName = URLDecoder.decode(request.getParameter("filterName"), "UTF-8");
            if (!WebUtil.validateParam(filterName, "filterName", false, 256)) {
                response.sendError(400, "filterName is mandatory");
                return null;
            }

            // If the user is using quotes to render an exact match, make the search work for JIRA Server
            if (filterName.startsWith("\"")) {
                if (filterName.length() == 1) {
                    filterName = "";
                } else if (!filterName.endsWith("\"")) {
                    filterName += "\"";
                }
            }

            // Build JIRA Server search request
            SharedEntitySearchParametersBuilder builder = new SharedEntitySearchParametersBuilder()
                    .setName(filterName)
                    .setEntitySearchContext(SharedEntitySearchContext.USE)
                    .setTextSearchMode(SharedEntitySearchParameters.TextSearchMode.WILDCARD);

            // Search in JIRA server
            int pageNr = Integer.parseInt(rawPageNr);
            int pageWidth = Integer.parseInt(rawPageWidth);
            JiraServiceContext serviceContext = new JiraServiceContextImpl(authContext.getLoggedInUser());
            // pageNr and pageWidth go to the search unchanged, and the service context carries the
            // logged-in user, so the search runs as that user.
            SharedEntitySearchResult<SearchRequest> searchResult = searchRequestService.search(serviceContext, builder.toSearchParameters(), pageNr, pageWidth);

            // isLast is the inverse of hasMoreResults, and each filter's id is turned into text by
            // string concatenation, so id 10001 becomes "10001".
            SearchFiltersResult output = new SearchFiltersResult(searchResult.getTotalResultCount(),
                    !searchResult.hasMoreResults(),
                    searchResult.getResults().stream()
                            .map(result -> new JiraFilterBean(result.getName(), "" + result.getId()))
                            .collect(Collectors.toList()));

            return Util.webServiceResultToJSONString(output);

        } catch (Exception ex) {
            return parentModule.handleException("Could not get filters", ex, log);
        }
    }

    /**
     * Plain holder whose public final fields carry the total count, the last-page flag and the
     * page's filters into the JSON rendering.
     */
    private static class SearchFiltersResult {
        public final int total;
        public final boolean isLast;
        public final List<JiraFilterBean> filters;

        public SearchFiltersResult(int total, boolean isLast, List<JiraFilterBean> filters) {
            this.total = total;
            this.isLast = isLast;
            this.filters = filters;
        }

    }

}
