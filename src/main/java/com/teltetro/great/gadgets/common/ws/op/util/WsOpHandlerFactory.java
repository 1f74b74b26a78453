/*
 * Holds the services that every web-service operation needs and binds each IWsOpHandler to them by
 * wrapping it in a WrapperWsOperationHandler. Callers can then register plain handlers as
 * WebserviceOperation instances.
 */
package com.teltetro.great.gadgets.common.ws.op.util;

import com.teltetro.connect.base.services.PersistenceService;
import com.teltetro.connect.base.services.tasks.TaskService;
import com.teltetro.great.gadgets.common.services.JiraRestService;
import com.teltetro.great.gadgets.common.ws.WsModuleGadgetServices;

import ws.WebserviceOperation;

/**
 * Creates WS actions.
 */
public class WsOpHandlerFactory {

    private final PersistenceService persistenceService;
    private final WsModuleGadgetServices parentModule;
    private final JiraRestService jiraRestService;
    private final TaskService taskService;

    public WsOpHandlerFactory(
            PersistenceService persistenceService,
            WsModuleGadgetServices parentModule,
            TaskService taskService,
            JiraRestService jiraRestService
    ) {
        this.persistenceService = persistenceService;
        this.parentModule = parentModule;
        this.jiraRestService = jiraRestService;
        this.taskService = taskService;
    }

    /**
     * Creates new WS action.
     *
     * @param handler implementation of action
     * @param <T> type of result of action
     */
    public <T> WebserviceOperation create(IWsOpHandler<T> handler) {
        // Each call builds a new wrapper, but the handler instance and the services are shared. A
        // handler passed to several create calls therefore serves all of the resulting operations.
        return new WrapperWsOperationHandler<T>(
                handler,
                persistenceService,
                jiraRestService,
                taskService,
                parentModule
        );
    }
}
