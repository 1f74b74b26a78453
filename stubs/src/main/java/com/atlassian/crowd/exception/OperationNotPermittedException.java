// Stand-in for the Jira host API (com.atlassian.crowd.exception): the plug-in only names it in a throws clause.
package com.atlassian.crowd.exception;

public class OperationNotPermittedException extends Exception {
}
