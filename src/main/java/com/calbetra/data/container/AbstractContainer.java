package com.calbetra.data.container;

import com.calbetra.data.FlaggedValueElement;
import com.calbetra.data.Group;
import com.calbetra.format.ToStringFormatter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractContainer extends ConvertingContainer implements FlaggedValueElement {
	private static final long serialVersionUID = 4393499530954387039L;
	
	private static final Logger logger = LoggerFactory.getLogger( AbstractContainer.class );

	protected boolean modified;
	protected boolean cached;
	protected boolean initialized;

	public AbstractContainer(Group group) {
		super(group);
	}

	/**
	 * FlagOne, FlagTwo and FlagThree read and write modified, cached and initialized respectively.
	 */
	@Override
	public boolean isFlagOne() {
		return modified;
	}
	
	@Override
	public boolean isFlagTwo() {
		return cached;
	}
	
	@Override
	public boolean isFlagThree() {
		return initialized;
	}
	
	@Override
	public void setFlagOne(boolean value) {
		modified = value;
	}
	
	@Override
	public void setFlagTwo(boolean value) {
		cached = value;
	}
	
	@Override
	public void setFlagThree(boolean value) {
		initialized = value;
	}

	/**
	 * Compare-and-set: assigns only on change and returns whether the flag changed. The other two
	 * flags follow the same pattern.
	 */
	@Override
	public boolean isFlagOne(boolean value) {
		if( modified != value ) {
			modified = value;
			return true;
		}

		return false;
	}
	
	
	@Override
	public boolean isFlagTwo(boolean value) {
		if( cached != value ) {
			cached = value;
			return true;
		}

		return false;
	}

	@Override
	public boolean isFlagThree(boolean value) {
		if( initialized != value ) {
			initialized = value;
			return true;
		}

		return false;
	}
	
	/**
	 * With errorOnFailure true the failure becomes a ContainerConstraintsException; otherwise it
	 * is logged as a warning and the caller goes on. The node part of the message appears only
	 * when nodeName is non-null.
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
		// Uses getValue, so each subclass's current converted value appears in the output.
		return ToStringFormatter.format(this, new Object[] { "id", getName(), "group", getGroup(), "value", getValue() });
	}
}
