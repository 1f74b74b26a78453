/*
 * Reads issue history and database details through Jira's own managers in-process, without REST
 * calls. The database type is detected once in the constructor and cached for the isPostgres and
 * isOracle checks. Change-log lookups dereference the issue manager and the change-history
 * manager, so both must be injected through the setters before getChangeLogEventsForIssue is
 * called.
 */
package com.teltetro.great.gadgets.server.services.impl;

import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.changehistory.ChangeHistory;
import com.atlassian.jira.issue.changehistory.ChangeHistoryManager;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.util.system.ExtendedSystemInfoUtils;
import com.atlassian.jira.util.system.ExtendedSystemInfoUtilsImpl;
import com.atlassian.jira.web.bean.I18nBean;
import com.teltetro.great.gadgets.common.services.JiraServerDataService;
import com.teltetro.great.gadgets.common.ws.beans.IssueChangeInfoBean;
import com.teltetro.great.gadgets.common.ws.enums.IssueChangeType;
import com.teltetro.great.gadgets.common.ws.enums.JiraDatabaseType;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of the service for returning data from the Jira server
 */
@Named("jiraServerDataService")
public class JiraServerDataServiceImpl implements JiraServerDataService {

    private static final Logger log = LoggerFactory.getLogger(JiraServerDataServiceImpl.class);

    /**
     * Jira system data
     */
    private IssueManager issueManager;
    private ChangeHistoryManager changeHistoryManager;
    /**
     * Assigned only in the constructor, so a change of database is seen only by a new instance.
     */
    private JiraDatabaseType databaseType;

    /**
     * Detection runs eagerly, so the system properties must be readable when the service is
     * created.
     */
    public JiraServerDataServiceImpl() {
        databaseType = getJiraDatabaseType();
        log.debug("Determined database type: " + databaseType);
    }

    @Override
    public List<IssueChangeInfoBean> getChangeLogEventsForIssue(String issueKey) {

        List<IssueChangeInfoBean> result = new ArrayList<>();

        // An unknown key gives an empty list rather than an error, so callers cannot tell a
        // missing issue from one with no tracked changes.
        MutableIssue issue = issueManager.getIssueObject(issueKey);
        if (issue == null) {
            return result;
        }

        for (ChangeHistory ch : changeHistoryManager.getChangeHistories(issue)) {
            for (ChangeItemBean changeItem : ch.getChangeItemBeans()) {
                String field = changeItem.getField();
                // Only items whose field name equals the string form of one of these four change
                // types are kept; all other fields are skipped.
                if (field.equals(IssueChangeType.SPRINT.toString())
                        || field.equals(IssueChangeType.STORY_POINTS.toString())
                        || field.equals(IssueChangeType.STATUS.toString())
                        || field.equals(IssueChangeType.ORIGINAL_TIME_ESTIMATE.toString())) {

                    // Starts at STORY_POINTS because, after the filter above, it is the only field
                    // not matched by the branches below.
                    IssueChangeType changeType = IssueChangeType.STORY_POINTS;
                    if (field.equals(IssueChangeType.SPRINT.toString())) {
                        changeType = IssueChangeType.SPRINT;
                    } else if (field.equals(IssueChangeType.ORIGINAL_TIME_ESTIMATE.toString())) {
                        changeType = IssueChangeType.ORIGINAL_TIME_ESTIMATE;
                    } else if (field.equals(IssueChangeType.STATUS.toString())) {
                        changeType = IssueChangeType.STATUS;
                    }

                    // The creation time is passed as its toString text, and from and to are the
                    // stored values as the change item gives them.
                    result.add(new IssueChangeInfoBean(issueKey, changeItem.getCreated().toString(),
                            changeItem.getFrom(), changeItem.getTo(), changeType));
                }
            }
        }

        return result;
    }

    private JiraDatabaseType getJiraDatabaseType() {
        ExtendedSystemInfoUtils extendedSystemInfoUtils = new ExtendedSystemInfoUtilsImpl(new I18nBean(Locale.ENGLISH));
        Map<String, String> props = extendedSystemInfoUtils.getProps(true);

        String dbType = props.get("Database type");
        log.debug("getJIRADatabaseType returned '" + dbType + "'");

        JiraDatabaseType result = JiraDatabaseType.Unknown;
        // Matching is a case-insensitive prefix test, so a value such as "MSSQL Server" maps to
        // MsSQL, while a value matching none of the three prefixes falls through to Unknown.
        if (dbType.toLowerCase().startsWith("postgres".toLowerCase())) {
            return JiraDatabaseType.Postgres;
        } else if (dbType.toLowerCase().startsWith("mssql".toLowerCase())) {
            return JiraDatabaseType.MsSQL;
        } else if (dbType.toLowerCase().startsWith("oracle".toLowerCase())) {
            return JiraDatabaseType.ORACLE;
        }

        return result;
    }

    public boolean isPostgres() {
        return databaseType == JiraDatabaseType.Postgres;
    }

    public boolean isOracle() {
        return databaseType == JiraDatabaseType.ORACLE;
    }

    public void setIssueManager(IssueManager issueManager) {
        this.issueManager = issueManager;
    }

    public void setChangeHistoryManager(ChangeHistoryManager changeHistoryManager) {
        this.changeHistoryManager = changeHistoryManager;
    }
}
