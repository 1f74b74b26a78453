/*
 * Collects the filters the given user may use from SearchRequestService, page by page, as
 * JiraFilterBean name and ID pairs that getResult returns. execute wraps the search in
 * JiraThreadLocalUtil preCall and postCall so Jira's thread-local state is prepared and then
 * cleared on the task's thread. postCall runs in finally, so cleanup happens even when the search
 * throws. The list is a CopyOnWriteArrayList handed out directly, so a reader may see pages
 * arriving while the search goes on.
 */
package com.teltetro.great.gadgets.server.tasks;

import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.bc.JiraServiceContextImpl;
import com.atlassian.jira.bc.filter.SearchRequestService;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.sharing.search.SharedEntitySearchContext;
import com.atlassian.jira.sharing.search.SharedEntitySearchParametersBuilder;
import com.atlassian.jira.sharing.search.SharedEntitySearchResult;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.thread.JiraThreadLocalUtil;
import com.teltetro.connect.base.services.tasks.Task;
import com.teltetro.connect.base.services.tasks.TaskResult;
import com.teltetro.great.gadgets.common.ws.beans.JiraFilterBean;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.apache.log4j.Logger;

public class TaskGetJiraFilters extends Task {
  private static final Logger log = Logger.getLogger(TaskGetJiraFilters.class);
  /**
   * Grows by one batch per result page; readers can iterate it safely while execute appends.
   */
  private CopyOnWriteArrayList<JiraFilterBean> loadedFilters = new CopyOnWriteArrayList<>();
  private final SearchRequestService searchRequestService;
  private final ApplicationUser currentUser;
  private final JiraThreadLocalUtil threadLocalUtil;

  public TaskGetJiraFilters(final SearchRequestService searchRequestService,
                            final ApplicationUser currentUser,
                            final JiraThreadLocalUtil threadLocalUtil) {
    this.searchRequestService = searchRequestService;
    this.currentUser = currentUser;
    this.threadLocalUtil = threadLocalUtil;
  }

  @Override
  public String getJiraBaseUrl() {
    return "";
  }

  @Override
  public String getTaskKey() {
    // Keyed by user key, so requests for different users make separate tasks.
    return "task-get-jira-filters-" + currentUser.getKey();
  }

  @Override
  public TaskResult getResult() {
    TaskResult result = getBaseResult();
    result.setExecutionResult(loadedFilters);
    return result;
  }

  @Override
  protected void execute() throws Throwable {
    threadLocalUtil.preCall();
    try {
      runSearch();
    } finally {
      threadLocalUtil.postCall(log);
    }
  }

  protected void runSearch() {
    SharedEntitySearchParametersBuilder builder = new SharedEntitySearchParametersBuilder()
        .setName("")
        .setEntitySearchContext(SharedEntitySearchContext.USE);

    final int PAGE_WIDTH = 200;
    // Caps the loop at 10000 pages, at most 2,000,000 filters with 200 per page, even if
    // hasMoreResults stays true.
    final int MAX_ITERATIONS_COUNTER = 10000;
    // Passed as the page position and raised by one each round, so it counts pages, not single
    // results.
    int currentPagePosition = 0;
    SharedEntitySearchResult<SearchRequest> searchResult;
    JiraServiceContext serviceContext = new JiraServiceContextImpl(currentUser);
    do {
      searchResult = searchRequestService.search(serviceContext, builder.toSearchParameters(),
          currentPagePosition, PAGE_WIDTH);
      List<SearchRequest> listResults = searchResult.getResults();

      // Each page is built in a local list and added with one addAll, so the copy-on-write array
      // is copied once per page instead of once per filter.
      List<JiraFilterBean> listFilterBeans = new ArrayList<>(listResults.size());
      listResults.forEach(new Consumer<SearchRequest>() {
        @Override
        public void accept(SearchRequest request) {
          // The ID becomes a string by concatenation, so ID 10200 gives "10200".
          JiraFilterBean filterBean = new JiraFilterBean(request.getName(), "" + request.getId());
          listFilterBeans.add(filterBean);
        }
      });

      loadedFilters.addAll(listFilterBeans);
      currentPagePosition++;
    }
    while (searchResult.hasMoreResults() && currentPagePosition < MAX_ITERATIONS_COUNTER);
  }
}
