package com.teltetro.great.gadgets.common.util;

import com.teltetro.connect.base.services.PersistenceService;
import com.teltetro.great.gadgets.common.ws.WsModuleGadgetServices;

import org.slf4j.Logger;

import ws.ifs.ISBHttpServletRequest;
import ws.ifs.ISBHttpServletResponse;

/**
 * The connection validation for operations that do not act for a user: the same checks as
 * JiraRestOpParamsValidation, but no user key is resolved into the connection parameters.
 */
public class SimpleJiraRestOpParamsValidation extends JiraRestOpParamsValidation {

    public static JiraRestOpParamsValidationResult validate(WsModuleGadgetServices parentModule,
                                                            PersistenceService persistenceService,
                                                            ISBHttpServletRequest request,
                                                            ISBHttpServletResponse response,
                                                            Logger log) throws Exception {
        // The false argument selects the inherited validation without the user key; every other
        // check and its error message comes from JiraRestOpParamsValidation.
        return validate(false, parentModule, persistenceService, request, response, log);
    }
}
