// Stand-in for the Jira host API (com.atlassian.greenhopper.service.rapid.view): only the members the plug-in calls.
package com.atlassian.greenhopper.service.rapid.view;

import com.atlassian.greenhopper.model.rapid.RapidView;
import com.atlassian.greenhopper.service.ServiceOutcome;
import com.atlassian.jira.user.ApplicationUser;

public interface RapidViewService {
    ServiceOutcome<RapidView> getRapidView(ApplicationUser user, Long id);
}
