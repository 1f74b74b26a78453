/*
 * Returns the name of a board given its id. execute validates the connection parameters and then
 * the single boardId parameter. It asks the JiraRestService for the name directly, without
 * creating a task, and returns the name as JSON. A failed check returns null, and an exception is
 * replaced by the string from the parent module's handleException.
 */
package com.teltetro.great.gadgets.common.ws.op;

import com.teltetro.connect.base.services.PersistenceService;
import com.teltetro.connect.base.services.tasks.TaskService;
import com.teltetro.great.gadgets.common.services.JiraRestService;
import com.teltetro.great.gadgets.common.util.JiraRestOpParamsValidation;
import com.teltetro.great.gadgets.common.util.JiraRestOpParamsValidationResult;
import com.teltetro.great.gadgets.common.util.ParamValidationRule;
import com.teltetro.great.gadgets.common.util.ParamsValidation;
import com.teltetro.great.gadgets.common.util.ParamsValidationResult;
import com.teltetro.great.gadgets.common.util.Util;
import com.teltetro.great.gadgets.common.ws.WsModuleGadgetServices;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ws.WebserviceOperation;
import ws.ifs.ISBHttpServletRequest;
import ws.ifs.ISBHttpServletResponse;

public class WsOpGetBoardNameById implements WebserviceOperation {

    private final static Logger log = LoggerFactory.getLogger(WsOpGetBoardNameById.class);

    private final PersistenceService persistenceService;
    private final WsModuleGadgetServices parentModule;
    private final JiraRestService jiraRestService;

    public WsOpGetBoardNameById(WsModuleGadgetServices parentModule,
                                PersistenceService persistenceService,
                                JiraRestService jiraRestService,
                                TaskService taskService) {
        this.persistenceService = persistenceService;
        this.parentModule = parentModule;
        this.jiraRestService = jiraRestService;
    }

    @Override
    public String execute(ISBHttpServletRequest request,
                          ISBHttpServletResponse response) {
        String result;

        try {

            // Connection checks run before parameter checks; a null result ends the call with
            // null.
            JiraRestOpParamsValidationResult restParamsValidationResult = JiraRestOpParamsValidation.validate(parentModule, persistenceService, request, response, log);

            if (restParamsValidationResult == null)
                return null;

            // paramValidationRules is declared further down, but as a static field it is
            // initialized when the class loads, before execute runs.
            ParamsValidationResult validationResults = ParamsValidation.validate(null, request, response, paramValidationRules, true, log);

            if (!validationResults.areValid)
                return null;

            // The lookup runs within the request, with no TaskService involved. boardId is read
            // with getIntegerParam, which takes no default, and its rule is the only one in these
            // operations whose flag is true.
            String boardName = jiraRestService.getNameOfBoardById(
                    validationResults.getIntegerParam(ParamKeys.boardId),
                    restParamsValidationResult.restConnectionParams);

            // The plain board-name string is serialized, not a TaskResult.
            result = Util.webServiceResultToJSONString(boardName);

        } catch (Exception e) {

            result = parentModule.handleException("Error getting board name", e, log);
        }

        return result;
    }

    /**
     * Package-private, unlike the public key enums of the other two operations.
     */
    enum ParamKeys {
        boardId
    }

    static ParamValidationRule[] paramValidationRules = new ParamValidationRule[]{
            new ParamValidationRule(ParamKeys.boardId, "boardId", ParamValidationRule.Kind.LongParam, true, 10)
    };
}
