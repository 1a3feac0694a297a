/*
 * Change handler that rewrites a string entry in upper case as an internal update, logging any
 * failure and never returning an alert.
 */
package com.calbetra.model.extension.changehandlers;

import com.calbetra.event.ChangeEvent;
import com.calbetra.data.FlaggedValueElement;
import com.calbetra.data.Group;
import com.calbetra.model.ModelInstance;
import com.calbetra.model.ModelInstance.UpdateFlags;
import com.calbetra.model.action.AlertReference;
import com.calbetra.model.extension.IChangeFunction;

import java.util.Map;

/**
 * converts the field to upper case
 */
public class ToUpperCaseChangeHandler implements IChangeFunction {
	@Override
	public void configure(Map<String,String> params) {}

	@Override
	public boolean checkParams(Map<String,String> params) {
		return true;
	}

	@Override
	public AlertReference execute(ModelInstance node, FlaggedValueElement element, ChangeEvent ce) {
		try {
			if ((element == null) || (element.getValue() == null)) return null;
			Group group = element.getGroup();
			// A non-string value fails this cast and is logged by the outer catch.
			String value = (String) node.getValue(element);
			if(value != null) {
				try {
					// toUpperCase follows the default locale, so "abc" becomes "ABC"; the update
					// is written even when the text is already upper case.
					node.updateValue(group.getDocument(), group.getContext(), value.toUpperCase(), ce, UpdateFlags.INTERNAL);
				} catch (Exception ex) {
					this.getLogger().error("Error setting value for {}",node.getId(),ex);
				}
			}
		} catch (Exception ex) {
			this.getLogger().error("Error in user change handler for {}", node.getId(), ex);
		}
		return null;
	}
}
