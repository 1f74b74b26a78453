/*
 * Runs one web-service operation end to end. It checks the Jira REST connection parameters, then
 * the handler's own parameter rules, calls the wrapped IWsOpHandler with the shared services and
 * both validation results, and serializes the result to a JSON string. A null return means the
 * request stopped at validation or was answered with HTTP 400. Other exceptions become the string
 * produced by the parent module's exception handling.
 */
package com.teltetro.great.gadgets.common.ws.op.util;

import com.teltetro.connect.base.services.PersistenceService;
import com.teltetro.connect.base.services.tasks.TaskService;
import com.teltetro.great.gadgets.common.services.JiraRestService;
import com.teltetro.great.gadgets.common.util.JiraRestOpParamsValidation;
import com.teltetro.great.gadgets.common.util.JiraRestOpParamsValidationResult;
import com.teltetro.great.gadgets.common.util.ParamsValidation;
import com.teltetro.great.gadgets.common.util.ParamsValidationResult;
import com.teltetro.great.gadgets.common.util.Util;
import com.teltetro.great.gadgets.common.ws.WsModuleGadgetServices;

import org.slf4j.Logger;

import ws.WebserviceOperation;
import ws.ifs.ISBHttpServletRequest;
import ws.ifs.ISBHttpServletResponse;

/**
 * Provides total WS action handling.
 * This class wraps communication with the calling client, validates parameters, executes {@link IWsOpHandler}
 * and builds result.
 *
 * @param <T> Type of returned operation result
 */
public class WrapperWsOperationHandler<T> implements WebserviceOperation  {

    /**
     * These services are fixed at construction and passed unchanged to every handler call, so all
     * requests served by this wrapper share them.
     */
    private final PersistenceService persistenceService;
    private final WsModuleGadgetServices parentModule;
    private final JiraRestService jiraRestService;
    private final IWsOpHandler<T> handler;

    public WrapperWsOperationHandler(
            IWsOpHandler<T> handler,
            PersistenceService persistenceService,
            JiraRestService jiraRestService,
            TaskService taskService,
            WsModuleGadgetServices parentModule
    ) {
        this.handler = handler;
        this.persistenceService = persistenceService;
        this.parentModule = parentModule;
        this.jiraRestService = jiraRestService;
    }

    @Override
    public String execute(ISBHttpServletRequest request, ISBHttpServletResponse response) {
        final Logger log = handler.getLogger();
        String result;
        try {

            JiraRestOpParamsValidationResult restParamsValidationResult = JiraRestOpParamsValidation.validate(
                    parentModule,
                    persistenceService,
                    request,
                    response,
                    log
            );
            // A null result stops the request at this point, so the handler never runs without the
            // connection parameters it is given below.
            if (restParamsValidationResult == null)
                return null;

            ParamsValidationResult  validationResults = ParamsValidation.validate(
                    null,
                    request,
                    response,
                    handler.getParamValidationRules(),
                    true,
                    log
            );

            if (!validationResults.areValid)
                return null;

            // The handler receives both validation outcomes: the checked request parameters and
            // the connection parameters from the first step.
            T executionResult = handler.execute(
                    jiraRestService,
                    persistenceService,
                    parentModule,
                    validationResults,
                    restParamsValidationResult.restConnectionParams
            );
            result = Util.webServiceResultToJSONString(executionResult);
        } catch (IWsOpHandler.BadRequestException e) {
            // This catch must stay ahead of the general one, because BadRequestException is a
            // subclass and Java rejects a catch that an earlier, broader one makes unreachable. It
            // answers with status 400 and the handler's message instead of going through the
            // generic exception handling.
            log.error(e.getMessage());
            response.sendError(400, e.getMessage());
            return null;
        } catch (Exception e) {
            result = parentModule.handleException(handler.getExceptionMessage(), e, log);
        }

        return result;
    }
}
