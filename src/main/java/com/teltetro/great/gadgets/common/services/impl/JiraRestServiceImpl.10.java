package com.teltetro.great.gadgets.common.services.impl;

import com.teltetro.connect.base.rest.client.JiraRestServiceProvider;
import com.teltetro.connect.base.rest.client.RestConnectionParams;
import com.teltetro.connect.base.rest.client.exceptions.HttpRequestException;
import com.teltetro.great.gadgets.common.services.JiraRestService;
import com.teltetro.great.gadgets.common.util.JiraUtil;
import com.teltetro.great.gadgets.common.ws.beans.AgileBoardColumnBean;
import com.teltetro.great.gadgets.common.ws.beans.DataSourceInfoBean;
import com.teltetro.great.gadgets.common.ws.beans.JiraCloudFilterBean;
import com.teltetro.great.gadgets.common.ws.beans.JiraFieldBean;
import com.teltetro.great.gadgets.common.ws.beans.JiraStatusBean;
import com.teltetro.great.gadgets.common.ws.beans.QuickFilterBean;
import com.teltetro.great.gadgets.common.ws.enums.CalculationFieldType;
import com.teltetro.great.gadgets.common.ws.enums.JiraBoardType;
import com.teltetro.great.gadgets.common.ws.enums.JiraStatusCategory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JiraRestServiceImpl implements JiraRestService {
	
	private static final Logger log = LoggerFactory.getLogger(JiraRestServiceImpl.class);

	
	@Override
	public String getStoryPointsCustomFieldId(RestConnectionParams params) throws IOException, HttpRequestException {
		return getCustomFieldIdByName("Story Points", params);
	}

	@Override
	public String getStoryPointsCustomFieldIdForNextGenProjects(RestConnectionParams params) throws IOException, HttpRequestException {
		return getCustomFieldIdByName(CalculationFieldType.STORY_POINT_ESTIMATE_NEXT_GEN.toString(), params);
	}

	@Override
	public String getSprintCustomFieldId(RestConnectionParams params) throws IOException, HttpRequestException {
		return getCustomFieldIdByName("Sprint", params);
	}
	
	@Override
	public ArrayList<Integer> getIdOfDoneStatusesForAgileBoard(DataSourceInfoBean dataSourceInfoBean, RestConnectionParams params) throws IOException, HttpRequestException {
		int boardId = dataSourceInfoBean.getBoardId();
		// A board id of zero or less means no board is configured, so this returns an empty list
		// without any REST call.
		if (boardId <= 0) {
			return new ArrayList<>();
		}
		
		ArrayList<Integer> listDoneStatuses = new ArrayList<Integer>();
		
		String apiPath = "/rest/agile/1.0/board/" + boardId + "/configuration";
		
		JiraRestServiceProvider serviceCaller = getRestServiceProvider(params);
		
		JSONObject responseObject = null;
		// Only HttpRequestException from the app-user call is caught, so the code falls back to
		// the current user. An IOException propagates at once with no retry.
		try {
			//Try for app user (issues category) first
			responseObject = serviceCaller.getResultAsObject(apiPath, "GET", new HashMap<String, String>(), false);
		} catch (HttpRequestException e) {
			//Try current user (appropriate user category) 
			log.warn("Received error " + e.getErrorCode() + " response code when calling " + apiPath + " as app user. Error was: " + e.getMessage());
		}
		
		// A null result, whether from a caught error or a null response, triggers the second call.
		// Any exception from that call propagates to the caller.
		if (responseObject == null) {
			log.warn("Trying as current user...");
			responseObject = serviceCaller.getResultAsObject(apiPath, "GET", new HashMap<String, String>(), true);
		}
		
		// Assumes the response has "columnConfig" with a "columns" array. If the retry still
		// returns null, this line throws a NullPointerException.
		JSONArray columnsArray = ((JSONObject) responseObject.get("columnConfig")).getJSONArray("columns");
		// Needs at least one column besides the first and last for a "last column" to be
		// meaningful: a kanban backlog column counts extra, so 3 columns are required with it and
		// 2 without. Below that the result is an empty list.
		if (columnsArray.length() < ((JiraUtil.isFirstColumnOfBoardTheKanbanBacklogColumn(responseObject)) ? 3 : 2)) {
			//the board has zero or one columns (not counting the backlog columns, which should only appear in kanban boards)
			return listDoneStatuses;
		}
		
		//last column of the board
		JSONObject lastColumnOfBoard = (JSONObject) columnsArray.get(columnsArray.length() - 1);
		// Every status mapped to the rightmost column counts as done, whatever its own status
		// category is.
		JSONArray statusesLastColumnOfBoard = lastColumnOfBoard.getJSONArray("statuses");
		
		for (int i = 0; i < statusesLastColumnOfBoard.length(); i++) {
			listDoneStatuses.add(((JSONObject) statusesLastColumnOfBoard.get(i)).getInt("id"));
		}
		
		return listDoneStatuses;
	}
	
	@Override
	public ArrayList<Integer> getIdOfNewStatusesForAgileBoard(DataSourceInfoBean dataSourceInfoBean, RestConnectionParams params) throws IOException, HttpRequestException {
		int boardId = dataSourceInfoBean.getBoardId();
		
		ArrayList<Integer> listNewStatuses = new ArrayList<Integer>();
		
		String apiPath = "/rest/agile/1.0/board/" + boardId + "/configuration";
		
		JiraRestServiceProvider serviceCaller = getRestServiceProvider(params);
		
		JSONObject responseObject = null;
		try {
			//Try for app user (issues category) first
			responseObject = serviceCaller.getResultAsObject(apiPath, "GET", new HashMap<String, String>(), false);
		} catch (HttpRequestException e) {
			//Try current user (appropriate user category) 
			log.warn("Received error " + e.getErrorCode() + " response code when calling " + apiPath + " as app user. Error was: " + e.getMessage());
		}
		
		if (responseObject == null) {
			log.warn("Trying as current user...");
			responseObject = serviceCaller.getResultAsObject(apiPath, "GET", new HashMap<String, String>(), true);
		}
		
		JSONArray columnsArray = ((JSONObject) responseObject.get("columnConfig")).getJSONArray("columns");
		// getJSONArray throws rather than returning null, so the null check only guards against an
		// empty columns array.
		if (columnsArray == null || columnsArray.length() <= 0) {
			//the board has zero columns
			return listNewStatuses;
		}
		
		//first column of the board
		JSONObject firstColumnOfBoard = (JSONObject) columnsArray.get(0);
		
		// When the first column is the kanban backlog, the "new" column is the second one. With
		// only the backlog column present, the result is empty.
		if (JiraUtil.isFirstColumnOfBoardTheKanbanBacklogColumn(responseObject)) { 
			if (columnsArray.length() <= 1) {
				//the board contains only the kanban Backlog column
				return listNewStatuses;
			}
			else {
				firstColumnOfBoard = (JSONObject) columnsArray.get(1); 
			}
		}
		
		JSONArray statusesFirstColumnOfBoard = firstColumnOfBoard.getJSONArray("statuses");
		
		for (int i = 0; i < statusesFirstColumnOfBoard.length(); i++) {
			listNewStatuses.add(((JSONObject) statusesFirstColumnOfBoard.get(i)).getInt("id"));
		}
		
		return listNewStatuses;
	}
	
	@Override
	public ArrayList<Integer> getIdOfInProgressStatusesForAgileBoard(DataSourceInfoBean dataSourceInfoBean, RestConnectionParams params) throws IOException, HttpRequestException {
		int boardId = dataSourceInfoBean.getBoardId();
		
		ArrayList<Integer> listMiddleStatuses = new ArrayList<Integer>();
		
		String apiPath = "/rest/agile/1.0/board/" + boardId + "/configuration";
		
		JiraRestServiceProvider serviceCaller = getRestServiceProvider(params);
		
		JSONObject responseObject = null;
		try {
			//Try for app user (issues category) first
			responseObject = serviceCaller.getResultAsObject(apiPath, "GET", new HashMap<String, String>(), false);
		} catch (HttpRequestException e) {
			//Try current user (appropriate user category) 
			log.warn("Received error " + e.getErrorCode() + " response code when calling " + apiPath + " as app user. Error was: " + e.getMessage());
		}
		
		if (responseObject == null) {
			log.warn("Trying as current user...");
			responseObject = serviceCaller.getResultAsObject(apiPath, "GET", new HashMap<String, String>(), true);
		}
		
		JSONArray columnsArray = ((JSONObject) responseObject.get("columnConfig")).getJSONArray("columns");
		
		boolean isFirstColumnOfBoardTheKanbanBacklogColumn = JiraUtil.isFirstColumnOfBoardTheKanbanBacklogColumn(responseObject);
		
		// Middle columns exclude the first and last columns, plus the backlog column when present.
		// For example, 5 columns with a backlog leave indexes 2 and 3 as middle columns.
		if (columnsArray.length() < ((isFirstColumnOfBoardTheKanbanBacklogColumn) ? 4 : 3)) {
			//the board has zero middle columns
			return listMiddleStatuses;
		}
		
		//middle columns
		for (int i = (isFirstColumnOfBoardTheKanbanBacklogColumn) ? 2 : 1; i < (columnsArray.length() - 1); i++) {
			JSONObject middleColumnOfBoard = (JSONObject) columnsArray.get(i);
			JSONArray statusesMiddleColumnOfBoard = middleColumnOfBoard.getJSONArray("statuses");
			
			for (int j = 0; j < statusesMiddleColumnOfBoard.length(); j++) {
				listMiddleStatuses.add(((JSONObject) statusesMiddleColumnOfBoard.get(j)).getInt("id"));
			}
		}
		
		return listMiddleStatuses;
	}
	
	@Override
	public LinkedHashMap<String, List<Integer>> getColumnsOfBoardWithTheirMappedStatuses(DataSourceInfoBean dataSourceInfo, RestConnectionParams params) throws IOException, HttpRequestException {
		Integer boardId = dataSourceInfo.getBoardId();
		
		LinkedHashMap<String, List<Integer>> result = new LinkedHashMap<String, List<Integer> >();
		
		String apiPath = "/rest/agile/1.0/board/" + boardId + "/configuration";
		
		JiraRestServiceProvider serviceCaller = getRestServiceProvider(params);
		
		JSONObject responseObject = null;
		try {
			//Try for app user (issues category) first
			responseObject = serviceCaller.getResultAsObject(apiPath, "GET", new HashMap<String, String>(), false);
		} catch (HttpRequestException e) {
			//Try current user (appropriate user category) 
			log.warn("Received error " + e.getErrorCode() + " response code when calling " + apiPath + " as app user. Error was: " + e.getMessage());
		}
		
		if (responseObject == null) {
			log.warn("Trying as current user...");
			responseObject = serviceCaller.getResultAsObject(apiPath, "GET", new HashMap<String, String>(), true);
		}
		
		JSONArray columnsArray = ((JSONObject) responseObject.get("columnConfig")).getJSONArray("columns");
		
		boolean isFirstColumnOfBoardTheKanbanBacklogColumn = JiraUtil.isFirstColumnOfBoardTheKanbanBacklogColumn(responseObject);
		
		//columns
		for (int i = (isFirstColumnOfBoardTheKanbanBacklogColumn) ? 1 : 0; i < (columnsArray.length()); i++) {
			JSONObject columnOfBoard = (JSONObject) columnsArray.get(i);
			JSONArray statusesColumnOfBoard = columnOfBoard.getJSONArray("statuses");
			ArrayList<Integer> listStatuses = new ArrayList<Integer>();
			for (int j = 0; j < statusesColumnOfBoard.length(); j++) {
				listStatuses.add(((JSONObject) statusesColumnOfBoard.get(j)).getInt("id"));
			}
			
			// Columns with duplicate names overwrite earlier entries and keep the first insertion
			// position, so statuses of the earlier column are lost.
			result.put(columnOfBoard.getString("name"), listStatuses);
		}
		
		return result;
	}
	
	@Override
	public LinkedHashMap<String, AgileBoardColumnBean> getColumnsOfBoardWithFullConfiguration(DataSourceInfoBean dataSourceInfoBean, boolean includeToDo, boolean includeDone, RestConnectionParams params) throws IOException, HttpRequestException {
		// The includeToDo and includeDone flags are ignored here, and every column is returned.
		// getBoardId() must be non-null or the unboxing throws.
		return getColumnsOfBoardWithFullConfiguration(dataSourceInfoBean.getBoardId().intValue(), params);
	}
	
	/**
	 * Get configuration of each board columns.
	 * @param boardId, the board id
	 * @return a LinkedHashMap with names of columns as keys and AgileBoardColumnBean objects as value
	 * @throws IOException
	 * @throws HttpRequestException
	 */
	@Override
	public LinkedHashMap<String, AgileBoardColumnBean> getColumnsOfBoardWithFullConfiguration(int boardId, RestConnectionParams params) throws IOException, HttpRequestException {
		LinkedHashMap<String, AgileBoardColumnBean> result = new LinkedHashMap<String, AgileBoardColumnBean>();
		
		String apiPath = "/rest/agile/1.0/board/" + boardId + "/configuration";
		
		JiraRestServiceProvider serviceCaller = getRestServiceProvider(params);
		
		JSONObject responseObject = null;
		try {
			//Try for app user (issues category) first
			responseObject = serviceCaller.getResultAsObject(apiPath, "GET", new HashMap<String, String>(), false);
		} catch (HttpRequestException e) {
			//Try current user (appropriate user category) 
			log.warn("Received error " + e.getErrorCode() + " response code when calling " + apiPath + " as app user. Error was: " + e.getMessage());
		}
		
		if (responseObject == null) {
			log.warn("Trying as current user...");
			responseObject = serviceCaller.getResultAsObject(apiPath, "GET", new HashMap<String, String>(), true);
		}
		// A null response after both attempts is treated as a deleted or missing board. The
		// bracketed tag is part of the message text seen by callers.
		if (responseObject == null) {
			//Board id does not exist, return an error
			throw new RuntimeException("The board with id " + boardId + " does not exist or has been deleted. Please update the gadget configuration to use an existing board. [board-not-found-404]");
		}
		
		JSONArray columnsArray = ((JSONObject) responseObject.get("columnConfig")).getJSONArray("columns");
		
		boolean isFirstColumnOfBoardTheKanbanBacklogColumn = JiraUtil.isFirstColumnOfBoardTheKanbanBacklogColumn(responseObject);
		
		//columns
		for (int i = (isFirstColumnOfBoardTheKanbanBacklogColumn) ? 1 : 0; i < (columnsArray.length()); i++) {
			JSONObject columnOfBoard = (JSONObject) columnsArray.get(i);
			result.put(columnOfBoard.getString("name"), new AgileBoardColumnBean(columnOfBoard));
		}
		
		return result;
	}
	
	/**
	 * Get Filter Id of Board with provided Id
	 * @param boardId, the board id
	 * @return Filter id
	 * @throws IOException
	 * @throws HttpRequestException
	 */
	@Override
	public Integer getIdOfFilterForAgileBoard(int boardId, RestConnectionParams params) throws IOException, HttpRequestException {
		
		String apiPath = "/rest/agile/1.0/board/" + boardId + "/configuration";
		
		JiraRestServiceProvider serviceCaller = getRestServiceProvider(params);
		
		JSONObject responseObject = null;
		try {
			//Try for app user (issues category) first
			responseObject = serviceCaller.getResultAsObject(apiPath, "GET", new HashMap<String, String>(), false);
		} catch (HttpRequestException e) {
			//Try current user (appropriate user category) 
			log.warn("Received error " + e.getErrorCode() + " response code when calling " + apiPath + " as app user. Error was: " + e.getMessage());
		}
		
		if (responseObject == null) {
			log.warn("Trying as current user...");
			responseObject = serviceCaller.getResultAsObject(apiPath, "GET", new HashMap<String, String>(), true);
		}
		if (responseObject == null) {
			//Board id does not exist, return an error
			throw new RuntimeException("The board with id " + boardId + " does not exist or has been deleted. Please update the gadget configuration to use an existing board. [board-not-found-404]");
		}

		// Assumes the configuration always carries a "filter" object with an integer "id";
		// otherwise JSONObject throws.
		return ((JSONObject)responseObject.get("filter")).getInt("id");
	}
	
	@Override
	public String getSubQueryOfAgileBoard(int boardId, RestConnectionParams params)throws IOException, HttpRequestException {
			
		String apiPath = "/rest/agile/1.0/board/" + boardId + "/configuration";
		
		JiraRestServiceProvider serviceCaller = getRestServiceProvider(params);
		
		JSONObject responseObject = null;
		try {
			//Try for app user (issues category) first
			responseObject = serviceCaller.getResultAsObject(apiPath, "GET", new HashMap<String, String>(), false);
		} catch (HttpRequestException e) {
			//Try current user (appropriate user category) 
			log.warn("Received error " + e.getErrorCode() + " response code when calling " + apiPath + " as app user. Error was: " + e.getMessage());
		}
		
		if (responseObject == null) {
			log.warn("Trying as current user...");
			responseObject = serviceCaller.getResultAsObject(apiPath, "GET", new HashMap<String, String>(), true);
		}
		
		// A missing subQuery or query yields null rather than an empty string, so callers must
		// handle null.
		if (responseObject == null || !responseObject.has("subQuery")) {
			return null;
		}
		JSONObject subQuery = (JSONObject)responseObject.get("subQuery");
		
		if (subQuery == null || !subQuery.has("query")) {
			return null;
		}
		return subQuery.getString("query");
	}
	
	/**
	 * obtain list of quick filters from the board.
	 * @param boardId
	 * @param getQuickFiltersJQL
	 * @return
	 * @throws IOException
	 * @throws HttpRequestException
	 */
	@Override
	public List<QuickFilterBean> getQuickFiltersOfBoard(int boardId, boolean getQuickFiltersJQL, RestConnectionParams params) throws IOException, HttpRequestException {
		List<QuickFilterBean> result = new ArrayList<QuickFilterBean>();
		String apiPath = "/rest/agile/1.0/board/" + boardId + "/quickfilter";
		JiraRestServiceProvider serviceCaller = getRestServiceProvider(params);
		List<JSONArray> responseDataList = null;
		
		try {
			//Try for app user (issues category) first
			responseDataList = serviceCaller.readPaginatedResponse(apiPath, "GET", "values", new HashMap<String, String>(), false);
		} catch (HttpRequestException e) {
			//Try current user (appropriate user category) 
			log.warn("Received error " + e.getErrorCode() + " response code when calling " + apiPath + " as app user. Error was: " + e.getMessage());
		}
		
		if (responseDataList == null) {
			log.warn("Trying as current user...");
			responseDataList = serviceCaller.readPaginatedResponse(apiPath, "GET", "values", new HashMap<String, String>(), true);
		}
		
		// Each page from the paginated read is a JSONArray of filters. Beans are appended in page
		// order, so the result follows the server's order.
		responseDataList.forEach(jsonArray->{
			for (int i = 0 ; i < jsonArray.length(); i ++) {
				QuickFilterBean quickFilter = new QuickFilterBean(jsonArray.getJSONObject(i) , getQuickFiltersJQL);
				result.add(quickFilter);
			}
		});
		
		return result;
	}
	
	/**
	 * Get board type according to given board Id.
	 * @param boardId
	 * @return JiraBoardType.SCRUM, JiraBoardType.KANBAN, JiraBoardType.NEXT_GENERATION, JiraBoardType.UNKOWN
	 * @throws IOException 
	 * @throws HttpRequestException 
	 */
	@Override
	public JiraBoardType getTypeOfAgileBoard(int boardId, RestConnectionParams params) throws IOException, HttpRequestException {
		String apiPath = "/rest/agile/1.0/board/" + boardId;
		
		JiraRestServiceProvider serviceCaller = getRestServiceProvider(params);
		
		JSONObject responseObject = null;
		try {
			//Try for app user (issues category) first
			responseObject = serviceCaller.getResultAsObject(apiPath, "GET", new HashMap<String, String>(), false);
		} catch (HttpRequestException e) {
			//Try current user (appropriate user category) 
			log.warn("Received error " + e.getErrorCode() + " response code when calling " + apiPath + " as app user. Trying as current user. Error was: " + e.getMessage());
		}
		
		if (responseObject == null) {
			log.warn("Trying as current user...");
			responseObject = serviceCaller.getResultAsObject(apiPath, "GET", new HashMap<String, String>(), true);
		}
		
		if (responseObject == null) {
			//Board id does not exist, return an error
			throw new RuntimeException("The board with id " + boardId + " does not exist or has been deleted. Please update the gadget configuration to use an existing board. [board-not-found-404]");
		}
		
		// A response without "type" is reported as an HttpRequestException with code 400, not a
		// RuntimeException, so callers can tell it apart from a missing board.
		if (!responseObject.has("type")) {
			log.error("Unable to get the board type. Type field is missing in settings object of board " + boardId
					+ ". This is mostly likely due to the fact that the board filter is not shared.");
			throw new HttpRequestException(
					400,
					"Unable to get the board type",
					"Unable to get the board type. The type field is missing in settings object of board. This is mostly likely due to the fact that the board filter is not shared."
			);
		}
		
		String type = (String) responseObject.getString("type");
		
		// Comparison uses each enum's toString value exactly. Any other or differently cased type
		// maps to UNKOWN.
		if (type.equals(JiraBoardType.SCRUM.toString())) {
			return JiraBoardType.SCRUM;
		}
		if (type.equals(JiraBoardType.KANBAN.toString())) {
			return JiraBoardType.KANBAN;
		}
		if (type.equals(JiraBoardType.NEXT_GENERATION.toString())) {
			return JiraBoardType.NEXT_GENERATION;
		}
		return JiraBoardType.UNKOWN;
	}
	
	@Override
	public String getNameOfFilterById(String filterId, RestConnectionParams params) throws IOException, HttpRequestException {
		String apiPath = "/rest/api/2/filter/"+filterId;
		JiraRestServiceProvider serviceCaller = getRestServiceProvider(params);
		// This is called as the current user only, with no app-user attempt first.
		JSONObject responseObject = serviceCaller.getResultAsObject(apiPath,"GET", new HashMap<String, String>(), true);
		
		return responseObject.getString("name");
	}
	
	/**
	 * Get filter name using filter Id
	 * @param filterId
	 * @return
	 * @throws IOException 
	 * @throws HttpRequestException 
	 */
	public String getNameOfFilterById(Integer filterId, RestConnectionParams params) throws IOException, HttpRequestException {
		return getNameOfFilterById(String.valueOf(filterId),params);
	}
	
	public Integer getIdOfFilterByNameForJiraServer(String filterName, RestConnectionParams params) throws IOException, HttpRequestException {
		
		String apiPath = "/rest/gadget/1.0/pickers/filters";
		
		JiraRestServiceProvider serviceCaller = getRestServiceProvider(params);
		
		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("fieldName", "quickfind"); //$NON-NLS-1$
		parameters.put("query", filterName); //$NON-NLS-1$
		
		// This is called as the app user only. A request error propagates unchanged.
		JSONObject responseObject = serviceCaller.getResultAsObject(apiPath, "GET", parameters, false);
		
		if (!responseObject.has("filters")) {
			log.error("Unable to obtain filter Id. No filter found: " + filterName);
			return null;
		}
		
		JSONArray filters = (JSONArray) responseObject.get("filters"); //$NON-NLS-1$
		
		for (int i=0; i< filters.length(); i++) {
			// The picker does a quick-find search, which can return partial matches. Only an
			// exact, case-sensitive name match is accepted, and the first one wins.
			if (	filters.getJSONObject(i).has("name") &&
					filters.getJSONObject(i).get("name").equals(filterName) && 
					filters.getJSONObject(i).has("id")
				) {
				// The id is read as a string and parsed, so a non-numeric id throws
				// NumberFormatException.
				return Integer.valueOf(filters.getJSONObject(i).getString("id"));
			}
		}
		log.error("Filter Id not found. Returning null for filter: " + filterName);
		return null;
	}
	
	@Override
	public JiraFieldBean getFieldById(String fieldId, RestConnectionParams params)
	        throws IOException, HttpRequestException {

	    String apiPath = "/rest/api/3/field/search";

	    HashMap<String, String> parameters = new HashMap<>();
	    parameters.put("id", fieldId);

	    JiraRestServiceProvider serviceCaller = getRestServiceProvider(params);

	    List<JSONArray> listOfArrays = serviceCaller.readPaginatedResponse(
	            apiPath,
	            "GET",
	            "values",
	            parameters,
	            true
	    );

	    for (JSONArray responseDataArray : listOfArrays) {
	        for (int i = 0; i < responseDataArray.length(); i++) {

	            JSONObject obj = responseDataArray.getJSONObject(i);

	            // The search can return fields other than the requested one, so only an exact id
	            // match is used. Entries without an id are skipped.
	            if (!fieldId.equals(obj.optString("id", null))) {
	                continue;
	            }

	            // Top-level name is the real field name
	            String name = obj.getString("name");

	            // Type and custom key are read from the schema object when present
	            String type = null;
	            String schemaCustom = null;
	            // Both a missing and a JSON-null schema leave type and schemaCustom as null.
	            if (obj.has("schema") && !obj.isNull("schema")) {
	                JSONObject schema = obj.getJSONObject("schema");
	                type = schema.optString("type", null);
	                schemaCustom = schema.optString("custom", null);
	            }

	            boolean custom = obj.optBoolean("custom", false);

	            return new JiraFieldBean(
	                    obj.getString("id"),
	                    name,
	                    type,
	                    schemaCustom,
	                    custom
	            );
	        }
	    }

	    // Null means no returned field had this id.
	    return null;
	}
	
	private Integer getIdOfFilterByNameForJiraCloud(String filterName, RestConnectionParams params) throws IOException, HttpRequestException {
		
		
		String apiPath = "/rest/api/3/filter/search";
		JiraRestServiceProvider serviceCaller = getRestServiceProvider(params);
		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("filterName", filterName); //$NON-NLS-1$
		
		List<JSONArray> listOfArrays = serviceCaller.readPaginatedResponse(apiPath, "GET", "values", parameters, true);
		for (JSONArray responseDataArray : listOfArrays) {
			for (int i = 0; i < responseDataArray.length(); i++) {
				
				JiraCloudFilterBean filterBean = new JiraCloudFilterBean(responseDataArray.getJSONObject(i));
				
				// The name-filtered search may match partially, so an exact name comparison picks
				// the first identical filter across all pages.
				if (	filterBean.getName() != null &&
						filterBean.getName().equals(filterName) && 
						filterBean.getId() != null
					) {
					return Integer.valueOf(filterBean.getId());
				}
			}
		}
		log.error("Filter Id not found. Returning null for filter: " + filterName);
		return null;
	}
	
	@Override
	public ArrayList<Integer> getIdOfDoneStatusesFromSystem(DataSourceInfoBean dataSourceInfoBean, RestConnectionParams params) throws IOException, HttpRequestException {
		ArrayList<Integer> listDoneStatuses = new ArrayList<Integer>();
		for (JiraStatusBean status: getAllStatuses(params)) {
			// Null statuses are skipped. A status with a null category would still throw here, and
			// ids must be numeric strings for Integer.valueOf.
			if (status == null || !status.getCategory().equals(JiraStatusCategory.DONE.toString())) {
				continue;
			}
			listDoneStatuses.add(Integer.valueOf(status.getId()));
		}
		
		return listDoneStatuses;
	}
	
	@Override
	public ArrayList<Integer> getIdOfInProgressStatusesFromSystem(DataSourceInfoBean dataSourceInfoBean, RestConnectionParams params, boolean syncWithBoard) throws IOException, HttpRequestException {
		// syncWithBoard has no effect: the result always comes from system-wide status categories,
		// never from the board.
		return getIdOfInProgressStatusesFromSystem(dataSourceInfoBean, params);
	}
	
	@Override
	public ArrayList<Integer> getIdOfInProgressStatusesFromSystem(DataSourceInfoBean dataSourceInfoBean, RestConnectionParams params) throws IOException, HttpRequestException {
		ArrayList<Integer> result = new ArrayList<Integer>();
		// The result depends only on status category, so the dataSourceInfoBean argument is
		// unused.
		for (JiraStatusBean status: getAllStatuses(params)) {
			if (status == null || !status.getCategory().equals(JiraStatusCategory.IN_PROGRESS.toString())) {
				continue;
			}
			result.add(Integer.valueOf(status.getId()));
		}
		
		return result;
	}
	
	@Override
	public String getIdEpicLink(RestConnectionParams params) throws IOException, HttpRequestException {
		return getCustomFieldIdByName("Epic Link", params);
	}
	
	@Override
	public String getIdParentLink(RestConnectionParams params) throws IOException, HttpRequestException {
		return getCustomFieldIdByName("Parent Link", params);
	}
	
	@Override
	public String getIdEpicName(RestConnectionParams params) throws IOException, HttpRequestException {
		return getCustomFieldIdByName("Epic Name", params);
	}

}
