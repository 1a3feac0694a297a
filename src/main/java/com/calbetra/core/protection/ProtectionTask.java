/*
 * A serializable task contract: a task runs against a shared string-keyed context map, reports its
 * task type and exposes an action result.
 */
package com.calbetra.core.protection;

import com.calbetra.model.action.ActionResult;

import java.io.Serializable;
import java.util.HashMap;

public interface ProtectionTask extends Serializable {

	public enum TaskType {
		PASSWORD_PROTECTION_TASK, RESTORE_TASK, ALL_TASKS;
	}

	public void execute(HashMap<String, Object> context);

	/**
	 * @return the type of the task
	 */
	TaskType getType();

	ActionResult getAction();
}
