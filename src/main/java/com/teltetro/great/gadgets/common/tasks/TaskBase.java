package com.teltetro.great.gadgets.common.tasks;

import com.teltetro.connect.base.rest.client.JiraDeploymentType;
import com.teltetro.connect.base.rest.client.PaginatedReadListener;
import com.teltetro.connect.base.rest.client.RestConnectionParams;
import com.teltetro.connect.base.services.tasks.Task;
import com.teltetro.great.gadgets.common.ws.beans.IssueInfoBean;

import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;

/*
 * This class exists as an intermediate base for this plugin's tasks
 * because it provides implementations for some methods required by the interfaces
 * but not present in the base class.
 */
public abstract class TaskBase extends Task implements PaginatedReadListener {
    
    /**
     * Azure counts as cloud here, so every cloud-only branch also runs for Azure. Use
     * isJiraCloudEnvironment to exclude it.
     */
    public boolean isCloudEnvironment() {
        return (getRestConnectionParameters().getJiraDeploymentType().equals(JiraDeploymentType.CLOUD)
        			|| getRestConnectionParameters().getJiraDeploymentType().equals(JiraDeploymentType.AZURE));
    }

    /**
     * Determines if the REST Client targets the Jira Cloud environment
     * @return true if the deployment type is Jira Cloud and false otherwise
     */
    public boolean isJiraCloudEnvironment() {
        return getRestConnectionParameters().getJiraDeploymentType().equals(JiraDeploymentType.CLOUD);
    }

    public boolean isAzureEnvironment() {
        return  getRestConnectionParameters().getJiraDeploymentType().equals(JiraDeploymentType.AZURE);
    }
    
    /**
     * Returns an empty string instead of null when there are no Forge parameters, so callers may
     * concatenate the result directly.
     */
    public String getForgeInstallationScopeKey() {
        final RestConnectionParams.ForgeRestConnectionParams forgeRestConnectionParams =
                getRestConnectionParameters().getForgeRestConnectionParams();

        return (forgeRestConnectionParams != null) ? forgeRestConnectionParams.getInstallationId()
                : ""; // never null
    }
    
    /**
     * The ID is a message key, not text. The user-facing status travels through the error-message
     * field.
     */
    public void setLocalizedMessageForUser(String userMessageIdForCloudEnvironment,
    			String ... params) {
	    	setIdErrorMessageAndParams(userMessageIdForCloudEnvironment, params);
    }

    /*
     * Called back during processing of paginated task results,
     * allows the web gadget to display a status. 
     */
    @Override
    public void issuesRead(Integer issuesReadSoFar, Integer totalIssuesExpected) {
        
    		// A null total switches to the message without a total. issuesReadSoFar must not be
    		// null, or toString throws.
    		if(totalIssuesExpected!=null) {
	        setIdErrorMessageAndParams("processing-n-of-m-msg", issuesReadSoFar.toString(),
	        										totalIssuesExpected.toString());
    		} else {
	    		setIdErrorMessageAndParams("processing-n-msg", issuesReadSoFar.toString());	
    		}
    }

    /**
     * Extracts Jira status ID from the provided change log entry value
     *
     * @param changeNewValue new value of the change log entry to process. The entry should have type "status"
     * @param issueInfo parsed partial information about the issue
     * @param logger logger to use when something wrong is met
     * @return Jira status ID if it is detected in the change log entry. Otherwise -1 is returned.
     */
    public int getStatusIdFromStatusChangeLogEntry(final String changeNewValue,
                                                      final IssueInfoBean issueInfo,
                                                      final Logger logger) {
        // A literal "null" string is treated as no new status and returns -1 without logging a
        // warning.
        if ((changeNewValue == null) || "null".equals(changeNewValue)) {
            return -1; // the change log entry does not have the new status set
        }

        // All square brackets are removed first, so "[10001]" parses as 10001. Text that is not a
        // number gives -1, and that case is logged.
        int status = NumberUtils.toInt(changeNewValue.replaceAll("\\[|\\]", ""), -1);
        if (status == -1) {
            logger.warn("Found empty or invalid status id '{}' for issue {} at {}",
                    new Object[]{changeNewValue, issueInfo.getKey(), getRestConnectionParameters().getJiraBaseUrl()});
        }

        return status;
    }
}
