/*
 * Builds per-project plans from a flat list of issues by grouping them by project name and then by
 * issue type. For each type it records the earliest creation date and the highest revision count
 * per issue id. The plan itself only stores the two maps it is given.
 */
package com.teltetro.great.gadgets.common.ws.beans.azure;

import com.teltetro.great.gadgets.common.ws.beans.IssueInfoBean;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Per project, per work item type: earliest createdDate and target revision (highest known revision per work item).
 */
public final class AzureProjectPlanBean {

    private final String project;
    private final Map<String, String> earliestPerType;
    private final Map<String, Map<String, Integer>> typesTargets;

    public AzureProjectPlanBean(String project, Map<String, String> earliestPerType, Map<String, Map<String, Integer>> typesTargets) {
        this.project = project;
        this.earliestPerType = earliestPerType;
        this.typesTargets = typesTargets;
    }

    public String getProject() {
        return project;
    }

    public Map<String, String> getEarliestPerType() {
        return earliestPerType;
    }

    public Map<String, Map<String, Integer>> getTypesTargets() {
        return typesTargets;
    }

    /**
     * Returns an immutable empty list for null or empty input. Otherwise it returns one plan per
     * distinct non-blank project name, in the grouping map's iteration order, which groupingBy
     * does not define.
     */
    public static List<AzureProjectPlanBean> fromIssues(List<IssueInfoBean> issues) {
        if (issues == null || issues.isEmpty()) {
            return List.of();
        }

        Map<String, List<IssueInfoBean>> byProject = issues.stream()
                .filter(i -> i.getProjectName() != null && !i.getProjectName().isBlank())
                .collect(Collectors.groupingBy(IssueInfoBean::getProjectName));

        List<AzureProjectPlanBean> plans = new ArrayList<>(byProject.size());

        for (Map.Entry<String, List<IssueInfoBean>> pe : byProject.entrySet()) {
            String projectName = pe.getKey();
            List<IssueInfoBean> projectIssues = pe.getValue();

            // Issues without a type name or id are dropped here; a project whose issues are all
            // dropped still yields a plan with empty maps.
            Map<String, List<IssueInfoBean>> byType = projectIssues.stream()
                    .filter(i -> i.getIssueTypeName() != null && i.getId() != null)
                    .collect(Collectors.groupingBy(IssueInfoBean::getIssueTypeName));

            Map<String, String> earliestPerType = new LinkedHashMap<>();
            Map<String, Map<String, Integer>> typesTargets = new LinkedHashMap<>();

            for (Map.Entry<String, List<IssueInfoBean>> te : byType.entrySet()) {

                String type = te.getKey();
                // Only issues with a positive revision count are kept; a type left with none gets
                // no entry in either map.
                List<IssueInfoBean> typeIssues = te.getValue().stream().filter(i -> i.getRevisions() > 0).collect(Collectors.toList());
                if (typeIssues.isEmpty()) {
                    continue;
                }

                // Dates are compared as strings, so the minimum is lexicographic; if every date is
                // null or blank, the stored value is null.
                String earliest = typeIssues.stream()
                        .map(IssueInfoBean::getCreatedDate)
                        .filter(s -> s != null && !s.isBlank())
                        .min(Comparator.naturalOrder())
                        .orElse(null);
                earliestPerType.put(type, earliest);

                // Duplicate ids keep the larger revision count, so id 7 with 3 and then 5 yields
                // {7=5}; the LinkedHashMap keeps ids in first-seen order.
                Map<String, Integer> targets = typeIssues.stream()
                        .collect(Collectors.toMap(IssueInfoBean::getId, IssueInfoBean::getRevisions, Integer::max, LinkedHashMap::new));
                typesTargets.put(type, targets);
            }

            plans.add(new AzureProjectPlanBean(projectName, earliestPerType, typesTargets));
        }

        return plans;
    }
}
