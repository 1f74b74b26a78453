/*
 * Declares a one-method contract that turns an issue identifier into a list of IssueChangeInfoBean
 * change-log events.
 */
package com.teltetro.great.gadgets.common.services;

import com.teltetro.great.gadgets.common.ws.beans.IssueChangeInfoBean;

import java.util.List;

public interface JiraServerDataService 
{
    List<IssueChangeInfoBean> getChangeLogEventsForIssue(String id);
}
