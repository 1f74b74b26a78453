/*
 * A tree node that holds a JiraIssueWbsBean, a parent reference, a list of children and an id
 * string returned by getId. The links are set by hand: addChild only appends to the list and does
 * not set the child's parent.
 */
package com.teltetro.great.gadgets.common.ws.beans;

import java.util.ArrayList;
import java.util.List;

public class Node {

	private String idIssueType;
	private Node parent;
	private List<Node> children;
	private JiraIssueWbsBean value;

	/**
	 * The given children list is kept as is, so addChild fails on a null list and changes a list
	 * the caller still holds.
	 */
	public Node(Node parent, List<Node> children, JiraIssueWbsBean value, String id) {
		this.idIssueType = id;
		this.parent = parent;
		this.children = children;
		this.value = value;
	}

	public String getId() {
		return idIssueType;
	}

	public void setId(String id) {
		this.idIssueType = id;
	}

	/**
	 * Creates an empty children list; the parent, value and id stay null.
	 */
	public Node() {
		children = new ArrayList<Node>();
	}

	public void addChild(Node nodeC) {
		children.add(nodeC);
	}

	public Node getParent() {
		return parent;
	}

	public JiraIssueWbsBean getValue() {
		return value;
	}

	public void setParent(Node parent) {
		this.parent = parent;
	}

	public void setValue(JiraIssueWbsBean newValue) {
		this.value = newValue;
	}
}
