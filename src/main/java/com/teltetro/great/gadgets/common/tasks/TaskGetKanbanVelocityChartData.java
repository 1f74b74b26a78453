package com.teltetro.great.gadgets.common.tasks;

import com.teltetro.connect.base.rest.client.RestConnectionParams;
import com.teltetro.connect.base.rest.client.exceptions.HttpRequestException;
import com.teltetro.connect.base.services.tasks.TaskResult;
import com.teltetro.great.gadgets.common.services.JiraRestService;
import com.teltetro.great.gadgets.common.services.ResultsCacheService;
import com.teltetro.great.gadgets.common.util.EncoderIntegersList;
import com.teltetro.great.gadgets.common.util.JiraUtil;
import com.teltetro.great.gadgets.common.util.Util;
import com.teltetro.great.gadgets.common.ws.beans.BacklogItemBean;
import com.teltetro.great.gadgets.common.ws.beans.CalculationFieldBean;
import com.teltetro.great.gadgets.common.ws.beans.DataSourceInfoBean;
import com.teltetro.great.gadgets.common.ws.beans.IssueChangeInfoBean;
import com.teltetro.great.gadgets.common.ws.beans.IssueInfoBean;
import com.teltetro.great.gadgets.common.ws.beans.IssueStateBean;
import com.teltetro.great.gadgets.common.ws.beans.JiraStatusBean;
import com.teltetro.great.gadgets.common.ws.beans.KanbanVelocityCachedIntervalBean;
import com.teltetro.great.gadgets.common.ws.beans.SprintInfoBean;
import com.teltetro.great.gadgets.common.ws.beans.SprintVelocityBean;
import com.teltetro.great.gadgets.common.ws.beans.VelocityChartBean;
import com.teltetro.great.gadgets.common.ws.enums.CalculationFieldType;
import com.teltetro.great.gadgets.common.ws.enums.DataSourceType;
import com.teltetro.great.gadgets.common.ws.enums.DoneCriteria;
import com.teltetro.great.gadgets.common.ws.enums.JiraBoardType;
import com.teltetro.great.gadgets.common.ws.enums.JiraDeploymentType;
import com.teltetro.great.gadgets.common.ws.enums.TimeIntervalType;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Task to fetch velocity chart data. It computes a list of intervals with the amount of story points
 * burned by each closed (or resolved) sub-task during each interval
 */
public class TaskGetKanbanVelocityChartData extends TaskBase {

	private static final Logger log = LoggerFactory.getLogger(TaskGetKanbanVelocityChartData.class);
	
	private JiraRestService jiraRestService;
    private Integer numberOfIntervalsToDisplayData;
    private Integer numberOfIntervalsToCalculateVelocity;
    private String intervalStartDate;
    /**
     * -28 is a marker for calendar months; any other value is a day count.
     */
    private int intervalDuration; // In days, -28 means monthly intervals
    private DoneCriteria doneCriteria;
    private String calculationField;
    private AtomicReference<VelocityChartBean> finalResult = new AtomicReference<>();
    private List<SprintInfoBean> listSprintInfoBeans = new ArrayList<>();
    private boolean includeCurrentInterval = false;
    private ResultsCacheService resultsCacheService;
    private boolean showBacklogForecast = false;
    private CalculationFieldBean calculationFieldInfo; // Maintains what the calculation field is all about
    private List<Integer> listSelectedStatusesIds = new ArrayList<>();
    private long cacheDeletionThreshold = -1;
    private DataSourceInfoBean dataSourceInfo;
    private int timeIntervalType = TimeIntervalType.UseMostRecentTimeIntervals.getValue();
    // Extra filtering JQL. This will be ANDed to the normal JQL built by using the DataSource settings
    private String extraFilteringJQL = "";
    private final boolean refreshCachedDataIfFilterContentChanged = false; // Determines if cached data should be updated because the content of the filter changed

    /**
     * Upper bound per change log entry for the sub-interval loop.
     */
    private static int MAX_ITERATIONS_COUNTER = 1000000; 


	@Override
	public String getTaskKey() {
		String key = null;

        try {
            // The base URL is added only in cloud mode, so server tasks with the same settings
            // share a key. Hashing the JQL, query, team and extra JQL keeps the key short.
            key = (isCloudEnvironment() ? this.getRestConnectionParameters().getJiraBaseUrl() : "")  + "|" 
		        + this.dataSourceInfo.getType().toString() + "|" + this.dataSourceInfo.getBoardId() + "|" + this.dataSourceInfo.getFilterId() + "|" 
                + this.dataSourceInfo.getIncludeSubTasks() + this.numberOfIntervalsToDisplayData + "|" 
				+ this.numberOfIntervalsToCalculateVelocity + "|" + this.doneCriteria + "|" + this.intervalDuration + "|" 
				+ (this.intervalStartDate != null ? this.intervalStartDate : "null") + "|" + this.calculationField + "|" 
				+ this.showBacklogForecast + "|" + this.includeCurrentInterval  + "|" + this.timeIntervalType + "|"
				+ this.cacheDeletionThreshold + "|" + Util.generateMD5HashForStrings(this.dataSourceInfo.getJqlString(),
                    this.dataSourceInfo.getQueryId(), this.dataSourceInfo.getTeamId(), this.extraFilteringJQL);
        } catch(NoSuchAlgorithmException e) {
            // On a hashing failure the key stays null and callers get null.
            e.printStackTrace();
        }

		return key;
	}

	@Override
	public String getJiraBaseUrl() {
		return this.getRestConnectionParameters().getJiraBaseUrl();
	}

	@Override
	public TaskResult getResult() {
		TaskResult result = this.getBaseResult();
		result.setExecutionResult(this.finalResult.get());
		return result;
	}

	
    @Override
	protected void execute() throws Throwable {
		long start = System.currentTimeMillis();
		this.doWork();
        long end = System.currentTimeMillis();
        String completionMessage = String.format("%d ms for key %s", end - start, this.getTaskKey());
        log.info(completionMessage);
	}	


     /**
     * Manages workflow to compute velocity data
     * @param intervalStartDateAsString String such as "01/01/2019", format is dd/MM/yyyy
     * @throws Exception 
     */
    private VelocityChartBean getKanbanVelocityChartData(String intervalStartDateAsString, int intervalDuration, DoneCriteria doneCriteria, 
    		int numberOfIntervalsToDisplayData, int numberOfIntervalsToCalculateVelocity, RestConnectionParams connectionParameters) throws Exception {

		long start = System.currentTimeMillis();
		String taskKey = this.getTaskKey();
		VelocityChartBean result = new VelocityChartBean();
		log.debug("Executing kanban velocity for task key: " + taskKey);
		
		boolean isNextGen = false;
		// Determine the done statuses
		List<Integer> listDoneStatuses;
		if( this.dataSourceInfo.getType().equals(DataSourceType.BOARD) ) {

			// Get filter ID for the agile board
			this.dataSourceInfo.setFilterId(jiraRestService.getIdOfFilterForAgileBoard(this.dataSourceInfo.getBoardId(), connectionParameters).toString());

			// Get the statuses for the Done location
			if (doneCriteria.equals(DoneCriteria.STATUS_IN_BOARD_COLUMN)) {
				listDoneStatuses = jiraRestService.getIdOfDoneStatusesForAgileBoard(this.dataSourceInfo, connectionParameters);
			} else if (doneCriteria.equals(DoneCriteria.SPECIFIC_STATUSES) || doneCriteria.equals(DoneCriteria.REACHED_STATUSES) ) {
		        // Initialize list of done statuses with the specified list of statuses ids specified as setting by the user
		        listDoneStatuses = new ArrayList<>();
		        List<JiraStatusBean> allStatuses = jiraRestService.getAllStatuses(this.dataSourceInfo, this.getRestConnectionParameters());
		        for(Integer statusId: this.listSelectedStatusesIds) {
		        	List<JiraStatusBean> jiraStatuses = jiraRestService.extractStatusesThatHaveTheSameNameAsASpecifiedStatus(allStatuses, false, statusId, connectionParameters);
		        	for( JiraStatusBean status: jiraStatuses ) {
		        		listDoneStatuses.add(Integer.valueOf(status.getId()));
		        	}
		        }

			} else {
				// Special handling for new Jira boards (new team management)
				if (jiraRestService.getTypeOfAgileBoard(this.dataSourceInfo.getBoardId(), connectionParameters) == JiraBoardType.NEXT_GENERATION) {		                
					listDoneStatuses = jiraRestService.getIdOfDoneStatusesForAgileBoard(this.dataSourceInfo, connectionParameters);
					isNextGen = true;
				} else {
					// Since this is a board, use the specific system statuses
					listDoneStatuses = jiraRestService.getIdOfDoneStatusesFromSystem(this.dataSourceInfo, connectionParameters);
				}
			}

		} else {
			if (doneCriteria.equals(DoneCriteria.SPECIFIC_STATUSES) || doneCriteria.equals(DoneCriteria.REACHED_STATUSES) ) {
		        // Initialize list of done statuses with the specified list of statuses ids specified as setting by the user
		        listDoneStatuses = new ArrayList<>();
		        List<JiraStatusBean> allStatuses = jiraRestService.getAllStatuses(this.dataSourceInfo, this.getRestConnectionParameters());
		        for(Integer statusId: this.listSelectedStatusesIds) {
		        	List<JiraStatusBean> jiraStatuses = jiraRestService.extractStatusesThatHaveTheSameNameAsASpecifiedStatus(allStatuses, false, statusId, connectionParameters);
		        	for( JiraStatusBean status: jiraStatuses ) {
		        		listDoneStatuses.add(Integer.valueOf(status.getId()));
		        	}
		        }
			} else {
				// Use the default system done statuses
				listDoneStatuses = jiraRestService.getIdOfDoneStatusesFromSystem(this.dataSourceInfo, connectionParameters);
			}
		}
		
		// Get the JQL query for the dataSource, taking into account if subtasks need to be considered

		String baseJQL = this.dataSourceInfo.buildBaseJQL(jiraRestService, this.getRestConnectionParameters());
	    // Restrict the filter to the extra JQL provided by the user
		if (StringUtils.isNotBlank(this.extraFilteringJQL)) {
			baseJQL = "(" + baseJQL + ") AND (" + this.extraFilteringJQL + ")";
		}
		
		// Establish the end date of the most recent interval for which data is required. The default is most recent used, but the user could change this so older interval data is computed
        DateTime currentDate = jiraRestService.updateDateToRemoteServerTimeZone(new DateTime(), connectionParameters);
        DateTime endDate = null;
        boolean usePastIntervalsSinceADate = (this.timeIntervalType == TimeIntervalType.UsePastIntervalsSinceADate.getValue());
        log.info("timeIntervalType value: " + this.timeIntervalType + ", usePastIntervalsSinceADate: " + usePastIntervalsSinceADate + ", intervalStartDateAsString: " + intervalStartDateAsString); 
        /**
         *  If we have 5 intervals to display data, and we want to calculate the velocity by averaging 2 intervals, we need to fetch data for 6 intervals to be able to display 5 details. In other words,
         *  fetch one interval extra for each (numberOfIntervalsToCalculateVelocity - 1).
         *  
         *  The formula: numberOfIntervalsToDisplayData + (numberOfIntervalsToCalculateVelocity - 1)
         *  
         */
        int numberOfIntervals;
        if (usePastIntervalsSinceADate) {
        	// For this case where intervals are displayed from a selected date, we do not need to generate interjacent extra data since there no interjacent data points display or overlap.
        	numberOfIntervals = numberOfIntervalsToDisplayData;
        } else {
            // For all previous displayed intervals
            int numberOfIntervalsToCalculateVelocityForAllPreviousDisplayedIntervals = (2 * numberOfIntervalsToCalculateVelocity) - 1;
            // For the next N number of intervals that are not displayed
            numberOfIntervals = (numberOfIntervalsToDisplayData > numberOfIntervalsToCalculateVelocityForAllPreviousDisplayedIntervals) ?
                    numberOfIntervalsToDisplayData + numberOfIntervalsToCalculateVelocity - 1 : numberOfIntervalsToCalculateVelocityForAllPreviousDisplayedIntervals;
        }

        // Calculate intervals description
        DateTime lastDisplayedIntervalEndDate = null;
        if (usePastIntervalsSinceADate) {
            DateTimeFormatter formatter = DateTimeFormat.forPattern("dd/MM/yyyy");
            DateTime intervalStartDateInLocalTimeZone = formatter.parseDateTime(intervalStartDateAsString);
        	DateTime parsedStartDate =  jiraRestService.updateDateToRemoteServerTimeZone(new DateTime(), connectionParameters);
        	parsedStartDate = parsedStartDate.withDate(intervalStartDateInLocalTimeZone.getYear(), intervalStartDateInLocalTimeZone.getMonthOfYear(), intervalStartDateInLocalTimeZone.getDayOfMonth()).withTimeAtStartOfDay();
        	
        	// Verify the date that was selected in case it is after the most recent range for which data could be obtained. If so, the result is empty
        	if (parsedStartDate.withTimeAtStartOfDay().isAfter(currentDate.withTimeAtStartOfDay())) {
        		result.setListInfoSprints(new ArrayList<>());
        		result.setAverageVelocity(0.0);
                result.setValid(true);
        		return result;
        	}
        	DateTime intervalsStartDate = parsedStartDate;
            DateTime currentStartDate;
            DateTime currentEndDate;

        	if (intervalDuration == -28) {
        		currentStartDate = intervalsStartDate.withDayOfMonth(1).withTimeAtStartOfDay();
        		currentEndDate = currentStartDate.plusMonths(1).withDayOfMonth(1).withTimeAtStartOfDay().minusMillis(1);
        	} else {
        		currentStartDate = intervalsStartDate;
        		currentEndDate = currentStartDate.plusDays(intervalDuration);
        	}

            this.setLocalizedMessageForUser("backend-computing-results-msg");
            for (int i = 0; i < numberOfIntervals; i++) {
            	// If we are now in point in time that is in the future then stop
            	if (currentStartDate.isAfter(currentDate)) {
            		break;
            	}

                this.setLocalizedMessageForUser("backend-processing-data-for-interval", String.valueOf(i + 1), String.valueOf(numberOfIntervals));
            	// For monthly intervals, the first interval begins at the selected date instead of the first day of the month
                DateTime effectiveStartDate = currentStartDate;
            	// Only the first monthly interval is trimmed to the chosen day; later months start
            	// on the 1st.
            	if (intervalDuration == -28 && i == 0 && intervalsStartDate.isAfter(currentStartDate)) {
            		effectiveStartDate = intervalsStartDate;
            	}
                this.listSprintInfoBeans.add(this.determineVelocityDataForInterval(baseJQL, isNextGen, effectiveStartDate, currentEndDate, listDoneStatuses, connectionParameters));

                lastDisplayedIntervalEndDate = currentEndDate;

                // Advance until we reach the current interval from the right side which could be complete or incomplete
                if (intervalDuration == -28) {
                	currentStartDate = currentStartDate.plusMonths(1).withDayOfMonth(1).withTimeAtStartOfDay();
                	currentEndDate = currentStartDate.plusMonths(1).withDayOfMonth(1).withTimeAtStartOfDay().minusMillis(1);
                } else {
                	// Move to the next period until we reach the current period (the last one)
                	currentStartDate = currentStartDate.plusDays(intervalDuration);
                	currentEndDate = currentStartDate.plusDays(intervalDuration);
                }
            }

        	// Once we collected all intervals data from left to right, lets reverse the order of the array list to order needed to display them and compute velocity in the right order
        	Collections.reverse(listSprintInfoBeans);
        } else {
        	if (intervalDuration == -28) {
        		// Monthly mode ignores the anchor date: the last complete interval is the previous
        		// calendar month, ending one millisecond before the first of this month.
        		endDate = currentDate.withTimeAtStartOfDay().withDayOfMonth(1).minusMillis(1); // Go back to the last moment of the previous month
        	} else {
                DateTimeFormatter formatter = DateTimeFormat.forPattern("dd/MM/yyyy");
                DateTime intervalStartDateInLocalTimeZone = formatter.parseDateTime(intervalStartDateAsString);
            	DateTime intervalStartDate =  jiraRestService.updateDateToRemoteServerTimeZone(new DateTime(), connectionParameters);
                intervalStartDate = intervalStartDate.withDate(intervalStartDateInLocalTimeZone.getYear(), intervalStartDateInLocalTimeZone.getMonthOfYear(), intervalStartDateInLocalTimeZone.getDayOfMonth()).withTimeAtStartOfDay();

                int daysBetween = Days.daysBetween(intervalStartDate.withTimeAtStartOfDay(), currentDate.withTimeAtStartOfDay()).getDays();
                // Days since the user's anchor date modulo the duration is how far today sits
                // inside the running interval. Anchor 10 days back, 7-day intervals: 10 % 7 = 3,
                // so the last complete interval ends 3 days before today.
                int daysInIncompleteInterval = daysBetween % intervalDuration;
                
                // Specific case where the interval start date is in the future
                // In that case, we know the incomplete interval (most current) starts on interval start date
                // And we need to rewind located X days from the current date. Where X = intervalDuration - (daysBetween % intervalDuration)
                if (intervalStartDate.withTimeAtStartOfDay().isAfter(currentDate.withTimeAtStartOfDay())) {
                	// An anchor in the future counts backwards: anchor 2 days ahead with 7-day
                	// intervals gives 7 - (2 % 7) = 5, so the last complete interval ends 5 days
                	// ago, keeping boundaries in line with the anchor.
                	daysBetween = Days.daysBetween(currentDate.withTimeAtStartOfDay(), intervalStartDate.withTimeAtStartOfDay()).getDays();
                	daysInIncompleteInterval = intervalDuration - (daysBetween % intervalDuration);
                }
                
                // An intervalDuration of zero reaches this line through a modulo by zero and
                // throws ArithmeticException; only -28 is treated specially before this branch.
                endDate = currentDate.withTimeAtStartOfDay().minusDays(daysInIncompleteInterval);
        	}

            if(this.includeCurrentInterval){
            	if (intervalDuration == -28) {
                	// endDate is the last millisecond of the previous month, so adding two months
                	// and going back to the first then minus 1 ms lands on the last millisecond of
                	// the current month.
                	endDate = endDate.plusMonths(2).withDayOfMonth(1).withTimeAtStartOfDay().minusMillis(1);
            	} else {
                    endDate = endDate.plusDays(intervalDuration);
            	}
            }
            
            DateTime currentStartDate;
            DateTime currentEndDate;

            this.setLocalizedMessageForUser("backend-computing-results-msg");
        	if (intervalDuration == -28) {
        		currentStartDate = endDate.withDayOfMonth(1).withTimeAtStartOfDay();
        		currentEndDate = currentStartDate.plusMonths(1).withDayOfMonth(1).withTimeAtStartOfDay().minusMillis(1);
        	} else {
        		// Intervals are half-open on the day level: start is midnight intervalDuration
        		// days before endDate and end is start plus the duration, so neighbouring
        		// intervals share a boundary instant.
        		currentStartDate = endDate.minusDays(intervalDuration).withTimeAtStartOfDay();
        		currentEndDate = currentStartDate.plusDays(intervalDuration);
        	}
            // Intervals are added newest first, which the moving-average loop below relies on.
            for (int i = numberOfIntervals; i > 0; i--) {
                this.setLocalizedMessageForUser("backend-processing-data-for-interval", String.valueOf(numberOfIntervals - i + 1), String.valueOf(numberOfIntervals));
                this.listSprintInfoBeans.add(this.determineVelocityDataForInterval(baseJQL, isNextGen, currentStartDate, currentEndDate, listDoneStatuses, connectionParameters));
                if (intervalDuration == -28) {
                	currentStartDate = currentStartDate.minusMonths(1).withDayOfMonth(1).withTimeAtStartOfDay();
                	currentEndDate = currentStartDate.plusMonths(1).withDayOfMonth(1).withTimeAtStartOfDay().minusMillis(1);
                } else {
                	// Move to the previous period
                	currentStartDate = currentStartDate.minusDays(intervalDuration);
                	currentEndDate = currentStartDate.plusDays(intervalDuration);
                }
            }
        }
        
        // Determine the day until data is going to be displayed. Used when computing the backlog forecast
        DateTime dateUntilDataIsDisplayed = (usePastIntervalsSinceADate) ? lastDisplayedIntervalEndDate : new DateTime(endDate);

        // Calculate displayed and used for velocity calculation, averaged velocity
        List<SprintVelocityBean> listSprintVelocityBeans = new ArrayList<>();
        double sumBurnedPerInterval = 0;
        double currentIntervalVelocity = 0;
        int count = 0;

        // The list is in newest-first order (both branches end that way), so walking from the end
        // goes oldest to newest and each velocity is a trailing moving average. With
        // numberOfIntervalsToCalculateVelocity = 3 and burned values 4, 6, 8, 10 (oldest first),
        // the velocities are 4, 5, 6, then (6+8+10)/3 = 8.
        for (int i = (listSprintInfoBeans.size() - 1); i >= 0; i--) { 
            if (++count <= numberOfIntervalsToCalculateVelocity) {
                // The first numberOfIntervalsToCalculateVelocity intervals average only the intervals available so far
                sumBurnedPerInterval += listSprintInfoBeans.get(i).getStoryPointsBurned();
                currentIntervalVelocity = sumBurnedPerInterval / count;
            } else {
                // It means it is time to start doing the adjustments
                sumBurnedPerInterval += listSprintInfoBeans.get(i).getStoryPointsBurned();
                // Index i + numberOfIntervalsToCalculateVelocity is the interval that just left
                // the window, three positions older when the window is 3; it always exists because
                // this branch runs only after that many intervals were added.
                sumBurnedPerInterval -= listSprintInfoBeans.get(i + numberOfIntervalsToCalculateVelocity).getStoryPointsBurned();
                currentIntervalVelocity = sumBurnedPerInterval / numberOfIntervalsToCalculateVelocity;
            }

            String iterVariables = String.format("i=%d, sumBurnedPerInterval=%f, currentIntervalVelocity=%f", i, sumBurnedPerInterval, currentIntervalVelocity);
            log.debug("iterVariables: {}", iterVariables);
            currentIntervalVelocity = JiraUtil.transformToDoubleWithTwoDecimals(currentIntervalVelocity);

            // Add at the bottom of the list of "display intervals" beans
            listSprintVelocityBeans.add(new SprintVelocityBean(listSprintInfoBeans.get(i), currentIntervalVelocity));
        }

        // Calculate average
        double totalStoryPointsBurned = 0;
        double intervalsToCalculateVelocity = 0;

        // There could be conditions where "numberOfIntervalsToCalculateVelocity" is bigger than the total amount of intervals. Let's address that
        numberOfIntervalsToCalculateVelocity = (numberOfIntervalsToCalculateVelocity < listSprintInfoBeans.size()) ? 
        		numberOfIntervalsToCalculateVelocity : listSprintInfoBeans.size();
        log.debug("numberOfIntervalsToCalculateVelocity:" + numberOfIntervalsToCalculateVelocity);
        for (int i = 0; (i < listSprintInfoBeans.size()) && (i < numberOfIntervalsToCalculateVelocity); i++) {
            totalStoryPointsBurned += listSprintInfoBeans.get(i).getStoryPointsBurned();
            intervalsToCalculateVelocity++;

            String iterVariables = String.format("i:%d, totalStoryPointsBurned:%f, intervalsToCalculateVelocity:%f", 
            		i, totalStoryPointsBurned, intervalsToCalculateVelocity);
            log.debug("second iteration variables: {}", iterVariables);
        }

        result.setListInfoSprints(listSprintVelocityBeans);
        result.setValid(true);
        // An empty list gives an average of 0.0 instead of a division by zero.
        result.setAverageVelocity(intervalsToCalculateVelocity > 0 ? totalStoryPointsBurned / intervalsToCalculateVelocity: 0.0);

        if (this.showBacklogForecast && this.dataSourceInfo.getType().equals(DataSourceType.BOARD)) {
        	JSONObject backlogAsJson = new JSONObject();
        	JSONArray arrayBackLogItems = new JSONArray();

            // A copy keeps the setting change away from this.dataSourceInfo, which is also part of
            // the task key.
            DataSourceInfoBean dataSourceInfoBeanWithNoSubTasks = new DataSourceInfoBean(this.dataSourceInfo);
            dataSourceInfoBeanWithNoSubTasks.setIncludeSubTasks(false);
            // Fetch items that reached the done status between the date until data is displayed and now
            List<BacklogItemBean> backlogItems = jiraRestService.getBacklogItemsResolvedDuringDates(dataSourceInfoBeanWithNoSubTasks, dateUntilDataIsDisplayed, new DateTime(), 
            		listDoneStatuses, this.calculationFieldInfo, connectionParameters); // Always provide done statuses
            // Continue to add unresolved items in the Backlog (and statuses sensitive to done statuses if needed) 
            backlogItems.addAll(jiraRestService.getBacklog(dataSourceInfoBeanWithNoSubTasks, 
                    // Send the list of statuses when the done criteria is STATUS_IN_BOARD_COLUMN or SPECIFIC_STATUSES, or for next-gen boards
                    (this.dataSourceInfo.getType().equals(DataSourceType.BOARD) && (this.doneCriteria.equals(DoneCriteria.STATUS_IN_BOARD_COLUMN) || this.doneCriteria.equals(DoneCriteria.SPECIFIC_STATUSES) || isNextGen)) ? listDoneStatuses : null, 
                    this.calculationFieldInfo, connectionParameters));

            // Calculate ETAs
            backlogItems = determineIssueETAs(backlogItems, result.getAverageVelocity());

            for(BacklogItemBean item: backlogItems) {
            	arrayBackLogItems.put(item.getBeanAsJSONObject());
            }
            backlogAsJson.put("backlog_items", arrayBackLogItems);
            result.setBacklog(backlogAsJson);
        }
        
        long end = System.currentTimeMillis();
        log.info(taskKey + " - Kanban Velocity chart data computed in " + (end - start) + " ms");
        return result;
    }
    
    

    /**
     * Determines the state of an issue (estimate and status) for each sub-interval between the given dates,
     * based on its change log.
     */
    private ArrayList<IssueStateBean> determineIssueStatesAlongTheTimeInterval(IssueInfoBean issueInfo, DateTime startDate, DateTime endDate, DoneCriteria doneCriteria, List<Integer> listDoneStatuses, int daysInterval) {
    	
		String taskKey = this.getTaskKey();
        ArrayList<IssueStateBean> arrayStatesForEachInterval = new ArrayList<>();
    	
    	
        //Get initial story points value from issueInfo
        double storyPoints = (issueInfo.getStoryPointsAtCreationBasedOnCalculationField() != null && !issueInfo.getStoryPointsAtCreationBasedOnCalculationField().equals("null")) 
        		? issueInfo.getStoryPointsAtCreationBasedOnCalculationField().doubleValue() : 0;
        double timeEstimate = (issueInfo.getOriginalTimeEstimateAtCreation() != null && !issueInfo.getOriginalTimeEstimateAtCreation().equals("null")) 
                ? issueInfo.getOriginalTimeEstimateAtCreation().doubleValue() : 0;
        int status = issueInfo.getStatusAtCreation();
        List<IssueChangeInfoBean> changeLogEvents = issueInfo.getChangeLogEvents();


        int intervalWhenItHappened = 0;
        // -2 means no done status was reached in the current sub-interval; it is reset when the
        // sub-interval advances.
        int lastReachedStatusFoundInInterval = -2;
        // The first sub-interval ends at startDate, so index 0 holds the state before the interval
        // and index 1 the state at its end; determineVelocityDataForInterval compares exactly
        // these.
        DateTime currentIntervalEndDateTime = new DateTime(startDate);
        // Determine if something of relevance happened. For example: a change in status or in a calculation field
        boolean wasSomethingChanged = false;
        
        for (IssueChangeInfoBean changeLog : changeLogEvents) {
            // Check weather the current iteration needs to be processed in the left interval, the same interaction could need to check in the next interval if it does not fit
            boolean wasProcessed = false;
            // Avoid infinite loops by limiting the number of iterations
            int iterationsCounter = 0;
            // Each change is tried against sub-intervals in order; a change later than endDate
            // never fits and the loop leaves through the break when the end is reached.
            while (!wasProcessed && (currentIntervalEndDateTime.isBefore(endDate) || currentIntervalEndDateTime.isEqual(endDate))){

            	// Guards against a change log that never matches any sub-interval, so one bad
            	// issue fails the task instead of hanging it.
            	if (iterationsCounter >= MAX_ITERATIONS_COUNTER) {
                	String errorMessage = taskKey + " - hitting max iterations counter, breaking execution. Debug data:";
                	errorMessage += " changeLog=" + changeLog.toString();
                	errorMessage += " endDate:" + endDate.toString();
                	errorMessage += " currentIntervalEndDateTime:" + currentIntervalEndDateTime.toString();
                	
                    log.error(errorMessage);
                    throw new RuntimeException("Could not compute results. The error has been logged and it will be investigated as soon as possible");
            	}
            	
                //If the change happened before the current interval end time, process and break the loop
                if (changeLog.getChangeTime().isBefore(currentIntervalEndDateTime)) {
                    switch (changeLog.getChangeType()) {
                    	case STORY_POINTS: {
                        	// Do not process this kind of change if the calculation field should be story point estimate instead
                    		if (calculationField.equals("fieldStoryPoints") 
                    				|| JiraUtil.isCustomField(calculationField)) {
			            		storyPoints = JiraUtil.parseDoubleAndReturnZeroIfInvalid(changeLog.getNewValue());
			                    wasSomethingChanged = true;
				            }
                    		break;
                    	}
                    	case STORY_POINT_ESTIMATE: {
                    		// Do not process this kind of change if the calculation field should be story point instead
			            	if (calculationField.equals("fieldStoryPointEstimateNextGen")) {
			            		storyPoints = JiraUtil.parseDoubleAndReturnZeroIfInvalid(changeLog.getNewValue());
			                    wasSomethingChanged = true;
				            }	
			            		break;
                    	}
                    	case ORIGINAL_TIME_ESTIMATE:
        		            // Store original time estimate value in a separated variable
                    		timeEstimate = JiraUtil.parseDoubleAndReturnZeroIfInvalid(changeLog.getNewValue());
		                    wasSomethingChanged = true;
                    		break;
            	        case STATUS:
		                    status = getStatusIdFromStatusChangeLogEntry(changeLog.getNewValue(), issueInfo, log);
		                    
		                    // Determine if this is one of the reached statuses so it can be processed later on
		                    // This approach allows changing between multiple statuses as well, making sure the last entry in a sprint takes into account how many times other statuses where reached
		                    // Example with status A, B, C, D. And Done statuses: A, D
		                    // A -> B
		                    // B -> A
		                    // A -> D (This will be taken into account)
		                    // D -> B
		                    // B -> D (the same status is used but it will take the last one again since a reached status criteria was specified)
		                    if (DoneCriteria.REACHED_STATUSES.equals(doneCriteria) && listDoneStatuses != null && listDoneStatuses.contains(status)) {
		                    	lastReachedStatusFoundInInterval = status;
		                    }
		                    
		                    wasSomethingChanged = true;

		                    break;		                
		                default:
			                // Do nothing for now
		                	break;
 
                    }
                    wasProcessed = true;
                } else {
                	// Since the change did not happen in the current interval yet, do not process it
                	
                	// But at least save the state of the story points so far
                	if (wasSomethingChanged || intervalWhenItHappened == 0) {
		                if(this.calculationField.equals("fieldOriginalTimeEstimate")) {
		                    storyPoints = timeEstimate;
		                }
		
		                // Determine if something about if this sub task was Done or not
		                if (DoneCriteria.REACHED_STATUSES.equals(doneCriteria)) {
		                	// If nothing changed, and status not one of the targeted status, just do nothing
		                	if (intervalWhenItHappened == 0) {
			                	// In reached-status mode the baseline state is forced to -1, which
			                	// is positive in no list, so reaching a done status inside the
			                	// interval always looks like a transition.
			                	status = -1;
		                	} else {
			                	// Take the last recorded status that signifies the end of the task
			                	if (lastReachedStatusFoundInInterval > 0) {
			                		status = lastReachedStatusFoundInInterval;
			                	}
		                	}
		                } 

		                arrayStatesForEachInterval.add(new IssueStateBean(issueInfo.getKey(), intervalWhenItHappened, storyPoints, true, status));
		
		                // Reset state
		                wasSomethingChanged = false;
                	}
                	
                	if (currentIntervalEndDateTime.isEqual(endDate)) {
                		// If we reached the end already and it did not match any interval, then no need to look for more intervals
                		break;
                	}
                    // Interval index begins at zero for the left-most interval 
                	intervalWhenItHappened++;
                	// Reset flag
                	lastReachedStatusFoundInInterval = -2;
                    // Move to the next period
                	currentIntervalEndDateTime = (intervalDuration == -28) ? 
                			currentIntervalEndDateTime.plusMonths(1) : currentIntervalEndDateTime.plusDays(daysInterval);

                	// Special case: if days interval == 0, jump straight to the end date
                    if (daysInterval == 0) {
                    	currentIntervalEndDateTime = endDate;
                    }

                    if(currentIntervalEndDateTime.isAfter(endDate)) {
                        currentIntervalEndDateTime = endDate;
                    }
                }
                iterationsCounter++;
            }
        }

        // Add last state of the sub-task
    	if (wasSomethingChanged || intervalWhenItHappened == 0) {

            if (this.calculationField.equals("fieldOriginalTimeEstimate")) {
                storyPoints = timeEstimate;
            }

            // Determine if something about if this sub task was Done or not
            if (DoneCriteria.REACHED_STATUSES.equals(doneCriteria)) {
            	// If nothing changed, and status not one of the targeted status, just do nothing
            	if (intervalWhenItHappened == 0) {
                	status = -1;
            	} else {
                	// Take the last recorded status that signifies the end of the task
                	if (lastReachedStatusFoundInInterval > 0) {
                		status = lastReachedStatusFoundInInterval;
                	}
            	}
            } 
        	arrayStatesForEachInterval.add(new IssueStateBean(issueInfo.getKey(), intervalWhenItHappened, storyPoints, true, status));
    	}
        
        // Return partial results for this issue
        return arrayStatesForEachInterval;
    }

    
    /**
     * Computes the work burned during the given interval, using cached data when available.
     * @param baseJQL JQL that selects the issues of the data source
     * TODO: Check if we need to adjust the "current interval" to take into account team members schedules
     */
    SprintInfoBean determineVelocityDataForInterval(String baseJQL, boolean isNextGen, DateTime startDate, DateTime endDate, List<Integer> listDoneStatuses, RestConnectionParams connectionParameters) throws IOException, HttpRequestException, NoSuchAlgorithmException {
        String taskKey = this.getTaskKey();
    	Map<String, ArrayList<IssueStateBean>> mapIssueDetails = new HashMap<>();
    	// An interval ending after now is incomplete; it is never read from or written to the
    	// cache because its data can still change.
    	boolean isCurrentIncompleteInterval = endDate.isAfterNow();
    	int intervalDays = Days.daysBetween(startDate, endDate).getDays();

        String resultsKey = null;
    	KanbanVelocityCachedIntervalBean foundCachedDataBean = null;

		// Detect story points custom field
		if (StringUtils.isBlank(this.calculationFieldInfo.getCalculationFieldId())) {
			throw new RuntimeException(taskKey + " - could not determine the id of the calculationFieldId");
		}
        
    	DateTimeFormatter dtf = DateTimeFormat.forPattern("MM/dd/yyyy");
    	// The end label subtracts 1 ms so an interval ending at midnight shows the previous day.
    	String intervalName = dtf.print(startDate) + " - " + dtf.print(endDate.minusMillis(1));

    	// Exclude current incomplete interval data from being cached
    	if (!isCurrentIncompleteInterval) {
            //TODO: add settings to the cache key
            resultsKey = generateKeyForCache(baseJQL, calculationField, startDate, endDate, 
            		EncoderIntegersList.encodeListOfUniqueIntegers(listDoneStatuses), jiraRestService.getJiraDeploymentType(connectionParameters));
            try {
            	
                Optional<Object> optResult = resultsCacheService.getResult(connectionParameters.getCloudRegion(), resultsKey);
                if (optResult.isPresent()) {
                    foundCachedDataBean = (KanbanVelocityCachedIntervalBean) optResult.get();
                    log.debug("Found data in cache: " + foundCachedDataBean.toString());
                    this.setLocalizedMessageForUser("backend-cache-data-found-for-interval-msg", intervalName);
                }  
            	
            } catch(Exception e) {
                log.error("Exception when reading cached data for key: " + resultsKey, e);
            }
    	}

        double workBurned = 0;
    	
    	boolean canCachedDataBeUsed = false;
		String issuesIDsEncodedCurrent = "";
		// Variable used to generate data fro easier visual inspection
		JSONArray dataTableArray = new JSONArray();
    	if (foundCachedDataBean != null) {
    		
    		long cacheCreationDate = foundCachedDataBean.getDateWhenCacheDataWasStoredInMilliseconds();
			// If cached data is older than the deletion threshold then delete it if possible, run code below to compute results and update results again
			if (this.cacheDeletionThreshold > 0 && cacheCreationDate < this.cacheDeletionThreshold) {
            	// Delete cached data if possible
            	try{
                    this.setLocalizedMessageForUser("backend-clearing-cache-data-for-interval-msg", intervalName);
            		log.debug("Cleared " + resultsCacheService.deleteResult(connectionParameters.getCloudRegion(), resultsKey) + " cached entries for key: " + resultsKey);
            		canCachedDataBeUsed = false;
            	} catch(Exception e) {
            		log.error("Unable to delete cache result entry for key: " + resultsKey, e);

            	}

			} else {
				canCachedDataBeUsed = true;
			}

    	} else {
    		canCachedDataBeUsed = false;
    	}

		JSONObject chartDataForDataTable = new JSONObject();
    	if (canCachedDataBeUsed) {
    		// Use cached info
    		workBurned = foundCachedDataBean.getAverageVelocity();
    		chartDataForDataTable = foundCachedDataBean.getChartDataForDataTable();
    	} else {
    		if (isCurrentIncompleteInterval) {
                this.setLocalizedMessageForUser("backend-processing-data-for-current-interval", intervalName);
    		} else {
                this.setLocalizedMessageForUser("backend-processing-data-for-interval-might-take-long-msg", intervalName);
    		}
    		
	    	// Issue IDs of issues with data for the current interval
	    	List<Integer> listIssueIDs = new ArrayList<>();
	    	
	        //Process all issues that entered or left the due to the current time frame
	    	List<IssueInfoBean> issues = jiraRestService.getIssueDetailsFromInterval(baseJQL, startDate, endDate, this.calculationFieldInfo, this.isCloudEnvironment(), connectionParameters);

	    	if (this.isCloudEnvironment()) {
			    for (IssueInfoBean issue : issues) {
	                this.processIssueStatesAndCollectId(issue, startDate, endDate, doneCriteria, listDoneStatuses, intervalDays, mapIssueDetails, listIssueIDs);
	            }
		    } else {		    
			    for (IssueInfoBean issue : issues) {	    
			    	// Outside the cloud the change log attached to the issue can be partial, so it
			    	// is fetched in full first; otherwise earlier states would be wrong.
			    	if (!issue.wasAllChangeLogReadWithIssueData()) {
			    		issue.recalculateBasedOnCompleteChangeLog(jiraRestService.getChangeLogForIssue(issue.getKey(), connectionParameters), null, null);
			    	}
	                this.processIssueStatesAndCollectId(issue, startDate, endDate, doneCriteria, listDoneStatuses, intervalDays, mapIssueDetails, listIssueIDs);
			    }
		    }
	    	
		    issuesIDsEncodedCurrent = EncoderIntegersList.encodeListOfUniqueIntegers(listIssueIDs);

		    // Process data to determine story point burned during this interval
		    for (Map.Entry<String, ArrayList<IssueStateBean>> mapEntry : mapIssueDetails.entrySet()) {
		        ArrayList<IssueStateBean> states = mapEntry.getValue();
		        // An issue needs a baseline state and a later one to show a transition; a single
		        // state means nothing changed inside the interval.
		        if(states.size() < 2){
		            continue;
		        }
		        IssueStateBean lastState = states.get(states.size() - 1);
		        IssueStateBean previousState = states.get(states.size() - 2); 
		
		        // Calculate if sub-task was completed
		        double doneContribution = 0;
		        // Counted only when the state at the interval end is done and the state before the
		        // interval was not, so work done earlier or reopened and closed again before the
		        // start is not counted twice.
		        if (lastState.getIntervalWhenItHappened() == 1 && listDoneStatuses.contains(lastState.getStatus()) && !listDoneStatuses.contains(previousState.getStatus())) {
	                doneContribution = (this.calculationField.equals("fieldIssueCount")) ? 
	                		1 : lastState.getPrimaryEstimationField();
	                workBurned += doneContribution;

			        // Divide by 3600 if time estimate used and state data comes from JIRA because it is computed in seconds. In other words, if Azure API was used then it is in hours already
			        if (this.calculationField.equals("fieldOriginalTimeEstimate")) {
			            // The per-issue entry is converted to hours here, while the running total
			            // is converted once below, so both end in the same unit.
			            doneContribution = (dataSourceInfo.isAzureDataSource()) ? doneContribution : (doneContribution / 3600); 
			        }

	                dataTableArray.put(this.prepareDataTableEntry(mapEntry.getKey(), doneContribution));
		        }
		    }
		    chartDataForDataTable.put("issue_velocity_array", dataTableArray); // Normally expected structure is: {"issue_velocity_array":[{"k":"KEY-1","c":5},...]}
		    chartDataForDataTable.put("unitMeasure", JiraUtil.determineUnitMeasureByCalculationField(this.calculationField));

		    if (this.calculationField.equals("fieldOriginalTimeEstimate")) {
		        workBurned = (dataSourceInfo.isAzureDataSource()) ? workBurned : (workBurned / 3600); 
		    }
    	}

        SprintInfoBean result = new SprintInfoBean(0, "", intervalName, startDate.toString(), endDate.toString(), "");
        result.setStoryPointsBurned(workBurned);
        result.setChartDataForDataTable(chartDataForDataTable);
       
        // Store value in a global cached variable
        if (!isCurrentIncompleteInterval) {
        	KanbanVelocityCachedIntervalBean cacheIntervalBean = new KanbanVelocityCachedIntervalBean();
        	cacheIntervalBean.setAverageVelocity(workBurned);
        	cacheIntervalBean.setIssuesIDsEncoded(issuesIDsEncodedCurrent);
        	cacheIntervalBean.setChartDataForDataTable(chartDataForDataTable);
        	cacheIntervalBean.setDateWhenCacheDataWasStoredInMilliseconds(DateTime.now().getMillis()); // Provide current clock date
        	
        	// If the filter content changed since the cached was stored, update the cached data again
        	if (foundCachedDataBean == null || !canCachedDataBeUsed 
        			|| foundCachedDataBean != null && (!cacheIntervalBean.hasSameContentAs(foundCachedDataBean))) {
            	try {
                	// Add new element to cache storage
                    resultsCacheService.updateResultOrInsertIfNotExists(connectionParameters.getCloudRegion(), resultsKey, cacheIntervalBean);
            	} catch(Exception e) {
            		log.error("Error updating the cached results for key:" + resultsKey, e);
            	}
        	}
        }
    	
		return result;
    }

    /**
     * Helper method that reduces the complexity and length of the calling method
     */
    private void processIssueStatesAndCollectId(final IssueInfoBean issue, final DateTime startDate, final DateTime endDate, final DoneCriteria doneCriteria, 
    		final List<Integer> listDoneStatuses, final int intervalDays, final Map<String, ArrayList<IssueStateBean>> mapIssueDetails, final List<Integer> listIssueIDs) {

        // Calculate contribution of issue to the velocity based on calculation field
        ArrayList<IssueStateBean> dataIssues = this.determineIssueStatesAlongTheTimeInterval(issue, startDate, endDate, doneCriteria, listDoneStatuses, intervalDays);
        //Store information about this issue in the sprint mapping
        mapIssueDetails.put(issue.getKey(), dataIssues);
        
        // issue.getId() could be an empty string, which would cause a number format exception
        if (!issue.getId().isEmpty()) {
        	// Ids must be numeric; a non-numeric id throws NumberFormatException and stops the
        	// interval.
        	listIssueIDs.add(Integer.parseInt(issue.getId()));
        }
    }
    
    
    public void setJiraRestService(JiraRestService jiraRestService) {
        this.jiraRestService = jiraRestService;
    }

    public void setIntervalStartDate(String intervalStartDate) {
        this.intervalStartDate = intervalStartDate;
    }

    public void setIntervalDuration(int intervalDuration) {
        this.intervalDuration = intervalDuration;
    }

    public void setDoneCriteria(DoneCriteria doneCriteria) {
        this.doneCriteria = doneCriteria;
    }    
    
    public void setNumberOfIntervalsToDisplayData(Integer numberOfIntervalsToDisplayData) {
		this.numberOfIntervalsToDisplayData = numberOfIntervalsToDisplayData;
	}

	public void setNumberOfIntervalsToCalculateVelocity(Integer numberOfIntervalsToCalculateVelocity) {
		this.numberOfIntervalsToCalculateVelocity = numberOfIntervalsToCalculateVelocity;
	}


    private void doWork() throws Exception {
        this.setLocalizedMessageForUser("processing-msg");
        // Determine calculation field and other info
        this.determineCalculationFieldInfo();
        
        VelocityChartBean result = this.getKanbanVelocityChartData(this.intervalStartDate, this.intervalDuration, this.doneCriteria, 
                this.numberOfIntervalsToDisplayData, this.numberOfIntervalsToCalculateVelocity, this.getRestConnectionParameters()); 
        
        this.finalResult.set(result);
        this.setMessageForUser("");
    }

	private void determineCalculationFieldInfo() throws IOException, HttpRequestException {
        String calculationFieldId = null;
		CalculationFieldType calculationFieldType = null; 
		
        switch (this.calculationField) {
        case "fieldStoryPoints":
            calculationFieldId = this.jiraRestService.getStoryPointsCustomFieldId(this.getRestConnectionParameters());
            calculationFieldType = CalculationFieldType.STORY_POINTS;
            break;
        case "fieldStoryPointEstimateNextGen":
            calculationFieldId = this.jiraRestService.getStoryPointsCustomFieldIdForNextGenProjects(this.getRestConnectionParameters());
            calculationFieldType = CalculationFieldType.STORY_POINT_ESTIMATE_NEXT_GEN;
        	break;
        case "fieldOriginalTimeEstimate":
            calculationFieldId = "timeoriginalestimate";
            calculationFieldType = CalculationFieldType.ORIGINAL_TIME_ESTIMATE;
        	break;
        case "fieldIssueCount":
            // Issue count reuses the time estimate field only to get issues loaded; each done
            // issue adds 1.
            calculationFieldId = "timeoriginalestimate"; // Time estimate must be enabled, the numbers calculated should be 1 for each issue, not the number of seconds
            calculationFieldType = CalculationFieldType.ISSUE_COUNT;
        	break;
        default:
            if (JiraUtil.isCustomField(this.calculationField)) {
                calculationFieldId = this.calculationField;
                calculationFieldType = CalculationFieldType.CUSTOM_FIELD;
            }
            break;
        }
        
        this.calculationFieldInfo = new CalculationFieldBean(calculationFieldId, calculationFieldType);
        // Names have format: customfield_XXXXX. Replace with name where changes for specific project conf if needed
        if (calculationFieldType.equals(CalculationFieldType.CUSTOM_FIELD) && !this.isCloudEnvironment()) {
        	this.calculationFieldInfo.setCalculationFieldName(this.jiraRestService.getFieldNameById(calculationFieldId, this.getRestConnectionParameters()));
        }
	}

	public void setCalculationField(String calculationField) {
        this.calculationField = calculationField;
    }

    public void setIncludeCurrentInterval(boolean includeCurrentInterval) {
        this.includeCurrentInterval = includeCurrentInterval;
    }

    public void setCacheDeletionThreshold(long cacheDeletionThreshold) {
		this.cacheDeletionThreshold = cacheDeletionThreshold;
	}

	public void setResultsCacheService(ResultsCacheService resultsCacheService) {
        this.resultsCacheService = resultsCacheService;
    }

    public boolean isShowBacklogForecast() {
        return showBacklogForecast;
    }

    public void setShowBacklogForecast(boolean showBacklogForecast) {
        this.showBacklogForecast = showBacklogForecast;
    }

    //TODO: Create settings bean which will act as cache key and values at the save time. This centralized place could then be used as a good reference to debug cache keys
    private String generateKeyForCache(String baseJQL, String calculationField, DateTime startDate, DateTime endDate, 
    		String doneStatusesIDsEncoded, JiraDeploymentType deploymentType) throws NoSuchAlgorithmException {
        StringBuilder result = new StringBuilder(256);
        String separator = "|";

    	// The cloud cache is shared between hosts, so the base URL keeps keys from different sites
    	// apart.
    	if (deploymentType == JiraDeploymentType.CLOUD || deploymentType == JiraDeploymentType.AZURE_DEVOPS_CLOUD) {
	        // Since this is a centralized cache, add the base URL to avoid collisions between different hosts
	        result.append(this.getRestConnectionParameters().getJiraBaseUrl());
	        result.append(separator);
    	}

        result.append(TaskGetKanbanVelocityChartData.class.getSimpleName());
        result.append(separator);
        result.append(Util.generateMD5HashForString(baseJQL));
        result.append(separator);
        result.append(calculationField);
        result.append(separator);
        result.append(startDate.toString());
        result.append(separator);
        result.append(endDate.toString());
        result.append(separator);
        result.append(Util.generateMD5HashForString(doneStatusesIDsEncoded));
        // Reached-status mode gets its own key because the same statuses give different totals in
        // that mode.
        if (DoneCriteria.REACHED_STATUSES.equals(doneCriteria)) {
            result.append(separator);
        	result.append("1");
        }

        result.append(separator);

		if (StringUtils.isNotBlank(this.extraFilteringJQL)) {
			result.append(Util.generateMD5HashForString(this.extraFilteringJQL));
			result.append(separator);
		}

        // Cache format version suffix
	    result.append("v2");
    	
		// Separate suffix for Azure data sources
        if (dataSourceInfo.isAzureDataSource()) {
	        result.append("a1");
		}
        
        // Cut to 255 characters after making it key-safe; the hashed parts keep long JQL from
        // being the part that is lost.
        return Util.getLeftString(JiraUtil.makeResultKeySafe(result.toString()), 255);
    }

    private JSONObject prepareDataTableEntry(String issueKey, double completed) {
        JSONObject dataTableEntry = new JSONObject();
        dataTableEntry.put("k", issueKey);
        // This value should add up to somewhat close in number of the final velocity value
        dataTableEntry.put("c", completed);
        return dataTableEntry;
    }

    private List<BacklogItemBean> determineIssueETAs(List<BacklogItemBean> issues, double velocity) {
        List<BacklogItemBean> result = new ArrayList<>();

        //Add work done in the Backlog issues with status Done
        double sizeResolvedIssues = 0;
        for(BacklogItemBean item: issues){
            
            if (item.isResolved()) {
                sizeResolvedIssues += item.getCurrentEstimate();
            }
        }
        
        // Work already resolved counts against the first interval but never more than one
        // interval's velocity.
        double sizeSoFar = Math.min(sizeResolvedIssues, velocity);

        for(BacklogItemBean item: issues){
            double issueSize = item.isResolved() ? 0 : item.getCurrentEstimate();
            
            sizeSoFar += issueSize;

            // Ceiling of the running total divided by velocity, with resolved items always in
            // interval 1. With velocity 10 and running total 25, 25 % 10 > 0 so the interval is
            // 25/10 + 1 = 3 after truncation. A velocity of 0 gives NaN or infinity here, which
            // intValue turns into 0 or Integer.MAX_VALUE.
            int expectedInterval = Double
                    .valueOf(item.isResolved() ? 1.0d : (sizeSoFar % velocity > 0.0d) ? (sizeSoFar / velocity) + 1 : sizeSoFar / velocity)
					.intValue();

            item.setExpectedCompletionInterval(expectedInterval);
            result.add(item);
        }

        return result;
    }

    public void setListSelectedStatusesIds(List<Integer> listSelectedStatusesIds) {
        this.listSelectedStatusesIds = listSelectedStatusesIds;
    }

	public void setDataSourceInfo(DataSourceInfoBean dataSourceInfo) {
		this.dataSourceInfo = dataSourceInfo;
	}

    public int getTimeIntervalType() {
		return timeIntervalType;
	}

	public void setTimeIntervalType(int timeIntervalType) {
		this.timeIntervalType = timeIntervalType;
	}

	public void setExtraFilteringJQL(String extraFilteringJQL) {
		this.extraFilteringJQL = extraFilteringJQL;
	}
}
