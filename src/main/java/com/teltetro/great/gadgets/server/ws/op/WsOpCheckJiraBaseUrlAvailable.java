/*
 * Answers a web service call asking whether the Jira base URL is available. When the base URL
 * service already reports it available, a finished result is built directly. Otherwise a check
 * task is built from the request's server details and the received URL, and run through the task
 * helper, synchronously only on request. Either way the task result is rendered as the JSON
 * response string, and any exception is handed to the parent module's handler.
 */
package com.teltetro.great.gadgets.server.ws.op;

import com.teltetro.connect.base.services.tasks.TaskResult;
import com.teltetro.connect.base.services.tasks.TaskService;
import com.teltetro.great.gadgets.common.services.beans.BaseUrlSetupInfo;
import com.teltetro.great.gadgets.common.util.TaskOpHelper;
import com.teltetro.great.gadgets.common.util.Util;
import com.teltetro.great.gadgets.common.ws.WsModuleGadgetServices;
import com.teltetro.great.gadgets.server.services.JiraBaseUrlService;
import com.teltetro.great.gadgets.server.tasks.TaskCheckJiraBaseUrlAvailable;
import com.teltetro.great.gadgets.server.ws.beans.ResultCheckBaseUrlBean;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ws.WebUtil;
import ws.WebserviceOperation;
import ws.ifs.ISBHttpServletRequest;
import ws.ifs.ISBHttpServletResponse;

public class WsOpCheckJiraBaseUrlAvailable implements WebserviceOperation {

    private static final Logger log = LoggerFactory.getLogger(WsOpCheckJiraBaseUrlAvailable.class);
    private final WsModuleGadgetServices parentModule;
    private final JiraBaseUrlService jiraBaseUrlService;
    private final TaskService taskService;

    public WsOpCheckJiraBaseUrlAvailable(WsModuleGadgetServices parentModule,
                                         JiraBaseUrlService jiraBaseUrlService,
                                         TaskService taskService) {
        this.parentModule = parentModule;
        this.jiraBaseUrlService = jiraBaseUrlService;
        this.taskService = taskService;
    }

    @Override
    public String execute(ISBHttpServletRequest request, ISBHttpServletResponse response) {
        try {

            String receivedJiraBaseUrl = request.getParameter("jiraBaseURL");
            // On a failed check the error is sent on the response and null is returned, so this
            // call produces no JSON.
            if (!WebUtil.validateParam(receivedJiraBaseUrl, "jiraBaseURL", true, 512)) {
                response.sendError(400, "jiraBaseURL is required");
                return null;
            }

            TaskResult result;
            // Shortcut path: no task is created, and the result is marked done without error,
            // carrying a bean with only the available flag set.
            if (jiraBaseUrlService.isJiraBaseUrlAvailable()) {
                ResultCheckBaseUrlBean check = new ResultCheckBaseUrlBean();
                check.setJiraBaseUrlAvailable(true);
                result = new TaskResult();
                result.setDone(true);
                result.setWasError(false);
                result.setExecutionResult(check);
            } else {

                String paramExecSync = request.getParameter("executeSync");
                // Only the text "true", in any letter case, runs the task synchronously; a missing
                // or other value, such as "yes", passes executeSync false to the helper.
                boolean executeSync = paramExecSync != null && paramExecSync.equalsIgnoreCase("true");

                BaseUrlSetupInfo setupInfo = getSetupInfo(request, receivedJiraBaseUrl);

                TaskCheckJiraBaseUrlAvailable task = new TaskCheckJiraBaseUrlAvailable(jiraBaseUrlService, setupInfo);
                result = TaskOpHelper.execute(task, taskService, executeSync);
            }

            return Util.webServiceResultToJSONString(result);

        } catch (Exception ex) {
            return parentModule.handleException("Could not check if jira base url is available", ex, log);
        }
    }

    protected BaseUrlSetupInfo getSetupInfo(ISBHttpServletRequest request, String receivedJiraBaseUrl) {
        // Bundles the server's IP, scheme, local port and context path with the received URL, the
        // request's cookies as built by the parent module, and the x-forwarded-user header; the
        // argument order must match the BaseUrlSetupInfo constructor.
        return new BaseUrlSetupInfo(determineServerIp(request),
                request.getScheme(),
                request.getLocalPort(),
                request.getContextPath(),
                receivedJiraBaseUrl,
                parentModule.generateCookiesString(request),
                request.getHeader("x-forwarded-user"));
    }

    protected Optional<String> determineServerIp(ISBHttpServletRequest req) {

        String ip = req.getLocalAddr();
        if (StringUtils.isBlank(ip)) {
            return Optional.empty();
        }

        try {
            InetAddress address = InetAddress.getByName(ip);
            if (address instanceof Inet4Address) {
                return Optional.of(ip);
            }
            if (address instanceof Inet6Address) {
                return Optional.of("[" + ip + "]");
            }
            log.error("Unknown InetAddress type: " + address.getClass());

        } catch (Exception uhe) {
            log.error("The ip " + ip + " could not be converted to a valid inet address", uhe);
        }
        return Optional.empty();
    }
}
