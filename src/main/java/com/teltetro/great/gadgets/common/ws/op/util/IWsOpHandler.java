package com.teltetro.great.gadgets.common.ws.op.util;

import com.teltetro.connect.base.rest.client.RestConnectionParams;
import com.teltetro.connect.base.rest.client.exceptions.HttpRequestException;
import com.teltetro.connect.base.services.PersistenceService;
import com.teltetro.great.gadgets.common.services.JiraRestService;
import com.teltetro.great.gadgets.common.util.ParamValidationRule;
import com.teltetro.great.gadgets.common.util.ParamsValidationResult;
import com.teltetro.great.gadgets.common.ws.WsModuleGadgetServices;

import java.io.IOException;

import org.slf4j.Logger;

/**
 * Describes WS action.
 *
 * @param <T> Type of returned result,
 */
public interface IWsOpHandler<T> {

    /**
     * Returns the logger for this class.
     *
     * @return logger.
     */
    Logger getLogger();

    /**
     * Returns rules for REST request request params validation.
     *
     * @return parameters validation rules or null if no additional validation required.
     */
    ParamValidationRule[] getParamValidationRules();

    /**
     * If a general exception occurs while executing the action, this message is passed to the
     * exception handling.
     *
     * @return log message on general error
     */
    String getExceptionMessage();

    /**
     * Executes action.
     *
     * @param jiraRestService        REST services
     * @param persistenceService     Persistence services
     * @param parentModule           parent services
     * @param validatedParams        validated parameters
     * @param restConnectionParams   REST connection parameters
     * @return result of action
     * @throws HttpRequestException if request fails
     * @throws IOException if operation fails
     */
    T execute(
            JiraRestService jiraRestService,
            PersistenceService persistenceService,
            WsModuleGadgetServices parentModule,
            ParamsValidationResult validatedParams,
            RestConnectionParams restConnectionParams
    ) throws HttpRequestException, IOException;

    /**
     * Represents bad request error.
     */
    class BadRequestException extends HttpRequestException {

        /**
         * Thrown from execute to make the wrapper answer with HTTP 400 and this message instead of
         * going through the general exception handling.
         */
        public BadRequestException(String message) {
            // No cause is attached, so only the message reaches the log and the client.
            super(400, null, message);
        }
    }
}
