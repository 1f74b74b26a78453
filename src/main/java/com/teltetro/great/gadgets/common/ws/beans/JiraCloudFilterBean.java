/*
 * Extends the filter bean with the filter's share permissions parsed from its JSON. Each
 * permission entry becomes a SharePermission. A SharePermission reads its type and, for the
 * project and group types only, copies the nested object into a small holder.
 */
package com.teltetro.great.gadgets.common.ws.beans;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JiraCloudFilterBean extends JiraFilterBean {
    private List<SharePermission> sharePermissions;

    /**
     * Passes name before id to the parent constructor. sharePermissions stays null here, whereas
     * the JSON constructor always sets a list.
     */
    public JiraCloudFilterBean(String id, String name) {
        super(name, id);

        sharePermissions=null;
    }

    public JiraCloudFilterBean(JSONObject jiraFilter) {
        super(jiraFilter);

        sharePermissions=extractSharePermissions(jiraFilter);
    }

    protected List<SharePermission> extractSharePermissions(JSONObject jsonFilter) {
        List<SharePermission> result = new ArrayList<>();

        // A filter without the key yields an empty list rather than null.
        if(!jsonFilter.has("sharePermissions"))
            return result;

        JSONArray sharingInfo=jsonFilter.getJSONArray("sharePermissions");
        for(int i=0; i<sharingInfo.length(); i++){
            result.add(new SharePermission(sharingInfo.getJSONObject(i)));
        }

        return result;
    }

    public List<SharePermission> getSharePermissions() {
        return sharePermissions;
    }

    public static class SharePermission{
        private String type;
        private SharePermissionProject project;
        private SharePermissionGroup group;

        public SharePermission(JSONObject permission){
            // getString throws JSONException when type is missing; for the project and group types
            // the nested object must also be present.
            type=permission.getString("type");

            // Any other type leaves both project and group null.
            if(type.equals("project")){
                project=new SharePermissionProject(permission.getJSONObject("project"));
            }else if(type.equals("group")){
                group=new SharePermissionGroup(permission.getJSONObject("group"));
            }
        }

        public String getType() {
            return type;
        }

        public SharePermissionProject getProject() {
            return project;
        }
    }

    public static class SharePermissionProject{
        private String id;
        private String key;
        private String name;

        /**
         * All three keys are required; a missing one throws JSONException.
         */
        public SharePermissionProject(JSONObject project){
            id=project.getString("id");
            key=project.getString("key");
            name=project.getString("name");
        }

        public String getId() {
            return id;
        }

        public String getKey() {
            return key;
        }

        public String getName() {
            return name;
        }
    }

    public static class SharePermissionGroup{
        private String name;

        /**
         * Only fields that are declared in this class are used; rest are ignored
         */
        public SharePermissionGroup(JSONObject group){
            name=group.getString("name");
        }

        public String getName() {
            return name;
        }
    }
}
