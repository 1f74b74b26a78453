/*
 * Binds one work item from JSON, with its fields and identities held in nested classes, and
 * converts it into an IssueInfoBean. Known fields land in typed members through their aliases, and
 * every other key goes into a custom field map. toIssueInfoBean copies the typed values across,
 * replaces missing strings with empty ones, and fills fields this source has no data for with
 * fixed defaults. The custom map, with the revision added, is handed to the bean as its custom
 * fields.
 */
package com.teltetro.great.gadgets.common.ws.beans.azure.dto;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.teltetro.great.gadgets.common.util.AzureUtil;
import com.teltetro.great.gadgets.common.util.Util;
import com.teltetro.great.gadgets.common.ws.beans.IssueInfoBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AzureIssueInfoDTO {

    public static class Fields {

        @JsonAlias("System.Title")
        public String title;

        @JsonAlias("System.CreatedDate")
        public String createdDate;

        @JsonAlias("System.TeamProject")
        public String projectName;

        @JsonAlias("System.WorkItemType")
        public String workItemType;

        @JsonAlias("System.State")
        public String state;

        @JsonAlias("System.BoardColumn")
        public String boardColumn;

        @JsonAlias("Microsoft.VSTS.Common.Priority")
        public Integer priority;

        @JsonAlias("System.IterationPath")
        public String iterationPath;

        @JsonAlias("Microsoft.VSTS.Scheduling.StoryPoints")
        public Double storyPoints;

        @JsonAlias("Microsoft.VSTS.Scheduling.OriginalEstimate")
        public Double originalEstimate;

        @JsonAlias("Microsoft.VSTS.Scheduling.RemainingWork")
        public Double remainingWork;

        @JsonAlias("Microsoft.VSTS.Scheduling.CompletedWork")
        public Double completedWork;

        @JsonAlias("System.AssignedTo")
        public Identity assignedTo;

        @JsonAlias("System.CreatedBy")
        public Identity createdBy;

        @JsonAlias("System.Parent")
        public Integer parentId;

        /**
         * Collects every key that no typed member claims, plus the four values copied in by the
         * setters below; keys are Azure reference names.
         */
        private final Map<String, Object> customFields = new HashMap<>();

        @JsonAnySetter
        public void catchAll(String key, Object value) {
            if (key != null) {
                customFields.put(key, AzureUtil.resolveObjectStructure(value, key, "N/A"));
            }
        }

        /**
         * Each of these setters keeps the typed member and the customFields entry in step, so the
         * value is reachable both ways; a null value is stored in the map as null.
         */
        public void setOriginalEstimate(Double originalEstimate) {
            this.originalEstimate = originalEstimate;
            customFields.put("Microsoft.VSTS.Scheduling.OriginalEstimate", originalEstimate);
        }

        public void setRemainingWork(Double remainingWork) {
            this.remainingWork = remainingWork;
            customFields.put("Microsoft.VSTS.Scheduling.RemainingWork", remainingWork);
        }

        public void setCompletedWork(Double completedWork) {
            this.completedWork = completedWork;
            customFields.put("Microsoft.VSTS.Scheduling.CompletedWork", completedWork);
        }

        public void setPriority(Integer priority) {
            this.priority = priority;
            customFields.put("Microsoft.VSTS.Common.Priority", priority);
        }
    }

    public static class Identity {

        @JsonAlias("displayName")
        public String displayName;
        @JsonAlias("id")
        public String id;
        @JsonAlias("imageUrl")
        public String imageUrl;
    }

    /**
     * Boxed so that a missing id or rev stays null, which toIssueInfoBean turns into defaults.
     */
    @JsonAlias("id")
    private Integer id = null;

    @JsonAlias("rev")
    private Integer rev = null;

    @JsonAlias("fields")
    private Fields fields = null;

    /**
     * Always returns a bean. With null fields, only the id, key, revisions, sprint values,
     * hierarchy level and subtask flag are set. A null id gives an empty id and key, and a null
     * rev counts as 1 revision.
     */
    public IssueInfoBean toIssueInfoBean() {
        IssueInfoBean out = new IssueInfoBean();

        out.setId(id != null ? String.valueOf(id) : "");
        out.setKey(id != null ? String.valueOf(id) : "");
        out.setRevisions(rev != null ? rev : 1);

        // Current sprint is taken from the trailing number of the iteration path
        out.setHowWasIfSprintAtCreationWasNotFoundConsiderItPartOfCurrentSprint(false);
        out.setSprintAtCreation(0);
        // Example: an iteration path whose last segment is Sprint 12 gives 12, and one ending in
        // Backlog gives 0.
        out.setSprintCurrent(parseIterationNumber(fields != null ? fields.iterationPath : null));

        // Hierarchy/subtasks
        out.setHierarchyLevel(0);
        out.setSubtask(false);

        if (fields != null) {
            out.setSummary(nz(fields.title));
            out.setProjectName(nz(fields.projectName));
            out.setCreatedDate(nz(fields.createdDate));
            if (fields.parentId != null) {
                out.setParentKey(String.valueOf(fields.parentId));
            }
            out.setIssueTypeName(nz(fields.workItemType));
            // Type and status are stored as numbers derived from their names by
            // Util.convertStringToInt, with an empty string used for a missing name.
            out.setTypeCurrent(Util.convertStringToInt(nz(fields.workItemType)));

            out.setStatusCurrent(Util.convertStringToInt(nz(fields.state)));
            out.setStatusAtCreation(0);
            out.setExtraFieldCurrent(null);
            out.setLaneIdentifier(nz(fields.boardColumn));
            out.setExtraFieldCurrentStringValue("");

            if (fields.priority != null) {
                out.setPriorityId(String.valueOf(fields.priority));
                // Priority 2 yields id "2" and name "P2"; a missing priority leaves both unset.
                out.setPriorityName("P" + fields.priority);
            }

            if (fields.assignedTo != null) {
                out.setAssigneeDisplayName(nz(fields.assignedTo.displayName));
                out.setAssigneeAccountId(nz(fields.assignedTo.id));
                // Unlike the display name and id, the image URL is copied as it is and may be
                // null.
                out.setAssigneeIconUrl(fields.assignedTo.imageUrl);
            }

            if (fields.createdBy != null) {
                out.setReporterDisplayName(nz(fields.createdBy.displayName));
                out.setReporterAccountId(nz(fields.createdBy.id));
            }

            // Estimation values
            out.setStoryPointsCurrent(fields.storyPoints);
            out.setOriginalTimeEstimateCurrent(fields.originalEstimate);
            out.setRemainingTimeEstimateCurrent(fields.remainingWork);
            out.setTimeSpentCurrent(fields.completedWork);

            out.setStoryPointsAtCreation(null);
            out.setOriginalTimeEstimateAtCreation(null);
            out.setRemainingTimeEstimateAtCreation(null);
            out.setTimeSpentAtCreation(null);

            out.setIssueTypeIconUrl(null);
            out.setExtraFieldAtCreation("");

            out.setNoOfChangeLogItems(-1);
            out.setIssueStates(new ArrayList<>());
            out.setCalculationFieldInfo(null);

            // Adds the revision, under System.Rev, to the same map the bean receives; repeated
            // calls just overwrite that entry.
            if (rev != null) {
                fields.customFields.put("System.Rev", rev);
            }

            out.setCustomFields(fields.customFields);
        }

        return out;
    }

    private static String nz(String s) {
        return (s == null) ? "" : s;
    }

    /**
     * Splits on single backslashes and reads the digits at the end of the last segment. Because
     * split drops trailing empty segments, a trailing backslash still finds the number. A path
     * made only of backslashes gives an empty array, and digits too large for an int throw and
     * return 0.
     */
    private static int parseIterationNumber(String iterationPath) {
        if (iterationPath == null) {
            return 0;
        }

        String[] parts = iterationPath.split("\\\\");
        if (parts.length == 0) {
            return 0;
        }

        String last = parts[parts.length - 1];
        Matcher m = Pattern.compile("(\\d+)$").matcher(last);

        if (m.find()) {
            try {
                return Integer.parseInt(m.group(1));
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }

    public Integer getId() {
        return id;
    }

    public Integer getRev() {
        return rev;
    }

    public Fields getFields() {
        return fields;
    }
}
