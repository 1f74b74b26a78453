package com.teltetro.great.gadgets.common.ws.beans;

/**
 * One swimlane of the wallboard gadget: its title, link (or icon) URL, color, id and the number
 * of items it holds.
 */
public class SwimLaneBean {

	private String displayName;
	private String url;
	private String color;
	private String id;
	private int countOfContainingItems;

	/**
	 * A new lane holds no items. Its count then grows one at a time through
	 * incrementCountOfContainingItems.
	 */
	public SwimLaneBean(String displayName, String url, String color, String id) {
		this(displayName, url, color, id, 0);
	}

	/**
	 * For a lane whose item count is already known.
	 */
	public SwimLaneBean(String displayName, String url, String color, String id, int countOfContainingItems) {
		this.displayName = displayName;
		this.url = url;
		this.color = color;
		this.id = id;
		this.countOfContainingItems = countOfContainingItems;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public int getCountOfContainingItems() {
		return countOfContainingItems;
	}

	public void incrementCountOfContainingItems() {
		countOfContainingItems++;
	}
}
