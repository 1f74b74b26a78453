/*
 * Looks up a project name from a string project id, but only when the REST service is an
 * AzureRestServiceImpl. The id comes from the validated parameters under the single projectId
 * rule. The cast service's getProjectNameById does the lookup.
 */
package com.teltetro.great.gadgets.common.ws.op;

import com.teltetro.connect.base.rest.client.RestConnectionParams;
import com.teltetro.connect.base.rest.client.exceptions.HttpRequestException;
import com.teltetro.connect.base.services.PersistenceService;
import com.teltetro.great.gadgets.common.services.JiraRestService;
import com.teltetro.great.gadgets.common.services.impl.AzureRestServiceImpl;
import com.teltetro.great.gadgets.common.util.ParamValidationRule;
import com.teltetro.great.gadgets.common.util.ParamsValidationResult;
import com.teltetro.great.gadgets.common.ws.WsModuleGadgetServices;
import com.teltetro.great.gadgets.common.ws.op.util.IWsOpHandler;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Get name of the azure devops project by id
 */
public class WsOpAzureGetProjectNameByIdHandler implements IWsOpHandler<String> {

  private static final Logger log = LoggerFactory.getLogger(WsOpAzureGetProjectNameByIdHandler.class);

  static enum ParamKeys {
    projectId
  }

  /**
   * This is the only rule. Execute reads the id through it without a null check of its own.
   */
  static ParamValidationRule[] paramValidationRules = new ParamValidationRule[]{
      new ParamValidationRule(ParamKeys.projectId,
      "projectId",
      ParamValidationRule.Kind.StringParam, true, 512),
  };


  @Override
  public String execute(JiraRestService jiraRestService, PersistenceService persistenceService,
                        WsModuleGadgetServices parentModule, ParamsValidationResult validationResults,
                        RestConnectionParams restConnectionParams) throws HttpRequestException, IOException {

    // This is the default result: any other REST service implementation gets an empty string back
    // instead of an error.
    String ret = "";

    // The project lookup exists only on the concrete class, so this check guards the cast below.
    if (jiraRestService instanceof AzureRestServiceImpl) {
      String projectId = validationResults.getStringParam(ParamKeys.projectId);

      AzureRestServiceImpl azureRestService = (AzureRestServiceImpl) jiraRestService;

      // Exceptions from the lookup propagate to the caller instead of leaving the empty default in
      // place.
      ret =  azureRestService.getProjectNameById(projectId, restConnectionParams);
    }

    return ret;
  }

  @Override
  public Logger getLogger() {
    return log;
  }

  @Override
  public ParamValidationRule[] getParamValidationRules() {
    return paramValidationRules;
  }

  @Override
  public String getExceptionMessage() {
    return "Error retrieving project name";
  }
}
