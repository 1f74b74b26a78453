package com.teltetro.great.gadgets.common.ws.beans.azure;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.teltetro.great.gadgets.common.util.Util;
import com.teltetro.great.gadgets.common.ws.beans.AgileBoardBean;

import org.json.JSONObject;

/**
 * A team of Azure DevOps, listed as an agile board; its numeric id comes from its id text, as for
 * Azure statuses.
 */
public class AzureTeamsResponseBean {

    @JsonProperty
    private String id;
    @JsonProperty
    private String name;

    public AgileBoardBean toAgileBoardBean() {
        // The board id comes only from the id text. A null name leaves "name" out, because put
        // removes the key.
        return new AgileBoardBean(new JSONObject().put("id", Util.convertStringToInt(id)).put("name", name));
    }
}
