/*
 * Resolves a filter or query identifier to its name for a gadget webservice request. The
 * deployment type in the connection params decides which validated parameter is read: a string
 * query id for AZURE, an integer filter id for any other type. Either way the id is turned into a
 * string and passed to getNameOfFilterById. The logger, validation rules and error message are
 * exposed to whatever drives IWsOpHandler.
 */
package com.teltetro.great.gadgets.common.ws.op;

import com.teltetro.connect.base.rest.client.JiraDeploymentType;
import com.teltetro.connect.base.rest.client.RestConnectionParams;
import com.teltetro.connect.base.rest.client.exceptions.HttpRequestException;
import com.teltetro.connect.base.services.PersistenceService;
import com.teltetro.great.gadgets.common.services.JiraRestService;
import com.teltetro.great.gadgets.common.util.ParamValidationRule;
import com.teltetro.great.gadgets.common.util.ParamsValidationResult;
import com.teltetro.great.gadgets.common.ws.WsModuleGadgetServices;
import com.teltetro.great.gadgets.common.ws.op.util.IWsOpHandler;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Retrieve name of filter by id
 */
public class WsOpAzureGetFilterNameByIdHandler implements IWsOpHandler<String> {

  static enum ParamKeys {
    filterId, queryId
  }

  /**
   * Both ids are declared so validation can accept either one. Execute reads only the id that
   * matches the deployment type and ignores the other.
   */
  static ParamValidationRule[] paramValidationRules = new ParamValidationRule[]{
      new ParamValidationRule(ParamKeys.filterId,
          "filterId",
          ParamValidationRule.Kind.LongParam, false, 10),
      new ParamValidationRule(ParamKeys.queryId,
          "queryId",
          ParamValidationRule.Kind.StringParam, false, 512),
  };

  private static final Logger log = LoggerFactory.getLogger(WsOpAzureGetFilterNameByIdHandler.class);

  /**
   * The REST service does the lookup, so any HttpRequestException or IOException it throws passes
   * straight to the caller.
   */
  @Override
  public String execute(JiraRestService jiraRestService, PersistenceService persistenceService,
                        WsModuleGadgetServices parentModule, ParamsValidationResult validationResults,
                        RestConnectionParams restConnectionParams) throws HttpRequestException, IOException {

    // Azure uses a query id, other deployments a numeric filter id
    String filterId;
    if(restConnectionParams.getJiraDeploymentType().equals(JiraDeploymentType.AZURE)) {
      filterId = validationResults.getStringParam(ParamKeys.queryId);
      // A request that carries only the id for the other deployment type fails here or below with
      // BadRequestException and never reaches the REST service.
      if (filterId == null) {
        throw new BadRequestException("queryId is required");
      }
    } else {
      Integer numericFilterId = validationResults.getIntegerParam(ParamKeys.filterId);
      if (numericFilterId == null) {
        throw new BadRequestException("filterId is required");
      }
      // For example, a filterId of 10200 becomes the string "10200", the same form the query id
      // branch already has.
      filterId = String.valueOf(numericFilterId);
    }

    // Retrieve filter name
    return jiraRestService.getNameOfFilterById(filterId, restConnectionParams);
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
    // The interface caller uses this text when execute fails. It is worded to cover both the
    // filter case and the query case.
    return "Error retrieving name for filter/query";
  }
}
