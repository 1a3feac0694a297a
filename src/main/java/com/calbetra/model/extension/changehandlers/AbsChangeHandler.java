/*
 * Change handler that replaces a negative numeric entry with its absolute value, capped at the
 * node's maximum constraint, and writes it back as an internal update. It takes no parameters,
 * never returns an alert, and logs exceptions instead of passing them on.
 */
package com.calbetra.model.extension.changehandlers;

import com.calbetra.event.ChangeEvent;
import com.calbetra.data.FlaggedValueElement;
import com.calbetra.data.Group;
import com.calbetra.model.constraints.DoubleValueConstraints;
import com.calbetra.model.constraints.LongValueConstraints;
import com.calbetra.model.constraints.ValueConstraints;
import com.calbetra.model.ModelInstance;
import com.calbetra.model.ModelInstance.UpdateFlags;
import com.calbetra.model.action.AlertReference;
import com.calbetra.model.extension.IChangeFunction;

import java.util.Map;

/**
 * Set the absolute value of the pre-existing entry.
 */
public class AbsChangeHandler implements IChangeFunction {

	@Override
	public void configure(Map<String, String> params) {
	}

	@Override
	public boolean checkParams(Map<String, String> params) {
		return true;
	}

	@Override
	public AlertReference execute(ModelInstance node, FlaggedValueElement element, ChangeEvent ce) {
		try {
			// A missing element or element value ends the handler at once, with no alert.
			if ((element == null) || (element.getValue() == null)) {
				return null;
			}
			
			Group group = element.getGroup();
			// A non-numeric value fails this cast, and the outer catch logs it.
			Number value = (Number) node.getValue(element);
			// Zero and positive values are left as they are, so no update happens; a value of -3.7
			// becomes 3.7.
			if ((value != null) && (value.doubleValue() < 0.0)) {
				Number number = -value.doubleValue();
				// the positive value must not exceed the maximum allowed by the node's constraints
				ValueConstraints constraints = node.getConstraints(group.getDocument(), group.getContext());
				if (constraints instanceof LongValueConstraints) {
					Long maxValue = ((LongValueConstraints) constraints).getMaxValue(group.getDocument(), group.getContext());
					// The comparison uses the truncated long: with a maximum of 2, 3.7 truncates
					// to 3 and is capped to 2, but with a maximum of 3 the value stays 3.7.
					if ((maxValue != null) && (maxValue < number.longValue())) {
						number = maxValue;
					}
				} else if (constraints instanceof DoubleValueConstraints) {
					Double maxValue = ((DoubleValueConstraints) constraints).getMaxValue(group.getDocument(), group.getContext());
					if ((maxValue != null) && (maxValue < number.doubleValue())) {
						number = maxValue;
					}
				}
				// A failed update is logged here, so the outer message is left for errors in
				// reading the value or the constraints.
				try {
					node.updateValue(group.getDocument(), group.getContext(), number, ce, UpdateFlags.INTERNAL);
				} catch (Exception ex) {
					this.getLogger().error("Error setting value for {}", node.getId(), ex);
				}
			}
		} catch (Exception ex) {
			this.getLogger().error("Error in user change handler for {}", node.getId(), ex);
		}
		// Every path returns null, so this handler never produces an alert.
		return null;
	}

}
