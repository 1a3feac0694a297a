/*
 * Adds three flag settings (overridden, mandatory, calculated) to the value conversion and shared
 * element settings it inherits. It also provides the failure-reporting helper that the typed
 * subclasses' static converters call. The set methods assign unconditionally. Each update method
 * is compare-and-set and returns true only when the stored flag actually changed, so a caller can
 * tell a real change from a repeated value.
 */
package com.calbetra.data.container;

import com.calbetra.data.FlaggedValueElement;
import com.calbetra.data.Group;
import com.calbetra.format.ToStringFormatter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractContainer extends ConvertingContainer implements FlaggedValueElement {
	private static final long serialVersionUID = 4393499530954387039L;
	
	/**
	 * Static and keyed to this class, so warnings from reportConversionFailure are logged under
	 * AbstractContainer's name whichever subclass triggered them.
	 */
	private static final Logger logger = LoggerFactory.getLogger( AbstractContainer.class );

	/**
	 * The three flags have no initialiser, so they start false as Java field defaults, unlike the
	 * BaseContainer settings, which start true.
	 */
	protected boolean overridden;
	protected boolean mandatory;
	protected boolean calculated;

	public AbstractContainer(Group group) {
		super(group);
	}

	@Override
	public boolean isOverridden() {
		return overridden;
	}
	
	@Override
	public boolean isMandatory() {
		return mandatory;
	}
	
	@Override
	public boolean isCalculated() {
		return calculated;
	}
	
	@Override
	public void setOverridden(boolean value) {
		overridden = value;
	}
	
	@Override
	public void setMandatory(boolean value) {
		mandatory = value;
	}
	
	@Override
	public void setCalculated(boolean value) {
		calculated = value;
	}

	/**
	 * Returns true only on a change. For example, with overridden false, updateOverridden(true)
	 * sets it and returns true, and a second identical call returns false.
	 */
	@Override
	public boolean updateOverridden(boolean value) {
		if( overridden != value ) {
			overridden = value;
			return true;
		}

		return false;
	}
	
	
	@Override
	public boolean updateMandatory(boolean value) {
		if( mandatory != value ) {
			mandatory = value;
			return true;
		}

		return false;
	}

	@Override
	public boolean updateCalculated(boolean value) {
		if( calculated != value ) {
			calculated = value;
			return true;
		}

		return false;
	}
	
	/**
	 * With errorOnFailure the message becomes a ContainerConstraintsException. Otherwise it is
	 * only logged at warn level and the caller carries on with its null result. A null nodeName
	 * drops the node suffix from the message.
	 */
	protected static void reportConversionFailure(Object value, String valueKind, String nodeName, boolean errorOnFailure) throws ContainerConstraintsException {
		final String message = "Failed to convert " + value + " to " + valueKind + (nodeName != null ? " for node '" + nodeName + "'" : "");
		if (errorOnFailure) {
			throw new ContainerConstraintsException(message);
		} else {
			logger.warn(message);
		}
	}
	
	@Override
	public String toString() {
		// Shows id, group and the subclass's current value from getValue. It leaves out the
		// enabled and visible settings and the three flags.
		return ToStringFormatter.format(this, new Object[] { "id", getName(), "group", getGroup(), "value", getValue() });
	}
}
