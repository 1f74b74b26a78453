/*
 * Caches the ids of six fields and resolves them by display name. Each id has a plain getter and
 * setter and stays null until set. getFieldByName maps a fixed display name to the matching cached
 * id.
 */
package com.teltetro.great.gadgets.common.ws.beans;

public class JiraInstanceCachedSettings {

    private String idFieldSprint;
    private String idFieldStoryPoints;
    private String idFieldStoryPointsEstimate;
    private String idFieldEpicLink;
    private String idFieldEpicName;
    private String idFieldParentLink;


    public String getIdFieldSprint() {
        return idFieldSprint;
    }

    public void setIdFieldSprint(String idFieldSprint) {
        this.idFieldSprint = idFieldSprint;
    }

    public String getIdFieldStoryPoints() {
        return idFieldStoryPoints;
    }

    public void setIdFieldStoryPoints(String idFieldStoryPoints) {
        this.idFieldStoryPoints = idFieldStoryPoints;
    }

    public String getIdFieldStoryPointsEstimate() {
        return idFieldStoryPointsEstimate;
    }

    public void setIdFieldStoryPointsEstimate(String idFieldStoryPointsEstimate) {
        this.idFieldStoryPointsEstimate = idFieldStoryPointsEstimate;
    }

    public String getIdFieldEpicLink() {
        return idFieldEpicLink;
    }

    public void setIdFieldEpicLink(String idFieldEpicLink) {
        this.idFieldEpicLink = idFieldEpicLink;
    }

    public String getIdFieldEpicName() {
        return idFieldEpicName;
    }

    public void setIdFieldEpicName(String idFieldEpicName) {
        this.idFieldEpicName = idFieldEpicName;
    }

    public String getIdFieldParentLink() {
        return idFieldParentLink;
    }

    public void setIdFieldParentLink(String idFieldParentLink) {
        this.idFieldParentLink = idFieldParentLink;
    }

    /**
     * The match is exact and case-sensitive. "Story Points" returns the story points id, but
     * "Story points" falls through and returns null. Unknown names and names whose id was never
     * set both give null, so callers cannot tell these cases apart. A null fieldName throws
     * NullPointerException because the switch is on a String.
     */
    public String getFieldByName(String fieldName) {
        switch (fieldName) {
            case "Sprint":
                return getIdFieldSprint();
            case "Story Points":
                return getIdFieldStoryPoints();
            case "Story point estimate":
                return getIdFieldStoryPointsEstimate();
            case "Parent Link":
                return getIdFieldParentLink();
            case "Epic Name":
                return getIdFieldEpicName();
            case "Epic Link":
                return getIdFieldEpicLink();
        }
        return null;
    }
}
