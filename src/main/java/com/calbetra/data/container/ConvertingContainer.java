/*
 * Marks subclasses as value elements and gives them one update path. updateValue converts the
 * input with the subclass's convert, compares the result with getValue, and calls setValue only
 * when they differ.
 */
package com.calbetra.data.container;

import com.calbetra.data.Group;
import com.calbetra.data.ValueElement;

public abstract class ConvertingContainer extends BaseContainer implements ValueElement {

	private static final long serialVersionUID = -6763671079888828814L;

	public ConvertingContainer(Group group) {
		super(group);
	}

	@Override
	public boolean isValueElement() {
		return true;
	}

	// applies conversion to the value
	protected abstract Object convert(Object value);

	@Override
	public boolean updateValue(Object value) {
		// Converting before comparing makes equivalent inputs count as unchanged. For example, an
		// integer container holding 5 converts updateValue("5") to Long 5, finds it equal and
		// returns false.
		Object newValue = convert(value);
		boolean changed;

		if (null == newValue) {
			changed = null != getValue();
		} else {
			changed = !newValue.equals(getValue());
		}

		if (changed) {
			setValue(newValue);
		}

		return changed;
	}
}
