/*
 * Jackson-bound holder for one change-history entry with an id, a created value and a list of
 * change items.
 */
package com.teltetro.great.gadgets.common.ws.beans;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

public class ChangeHistoryBean {

	@JsonProperty("id")
    private String id;
	/**
	 * Typed Object, so Jackson keeps whatever JSON type arrives, such as a String, a number or a
	 * Map, without converting it to a date.
	 */
	@JsonProperty("created")
    private Object created;
	/**
	 * Each item stays an untyped JsonNode tree that callers read field by field.
	 */
	@JsonProperty("items")
    private List<JsonNode> items;

	public String getId() {
        return id;
    }

	public void setId(String id) {
        this.id = id;
    }

	public Object getCreated() {
        return created;
    }

	public void setCreated(Object created) {
        this.created = created;
    }

	public List<JsonNode> getItems() {
        return items;
    }

	public void setItems(List<JsonNode> items) {
        this.items = items;
    }

}
