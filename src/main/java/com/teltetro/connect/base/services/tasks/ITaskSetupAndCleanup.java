/*
 * Hooks that Task.run calls around execute: preCall inside the try, postCall in a finally block.
 */
package com.teltetro.connect.base.services.tasks;

public interface ITaskSetupAndCleanup {
	public void preCall(Task task);
	
	public void postCall(Task task);
	
}
