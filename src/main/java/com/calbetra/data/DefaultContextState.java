/*
 * Holds the activity flag of one context, a link to its source context, and the listeners that are
 * told when the flag flips. The changed attribute is worked out from the two contexts on first
 * request and cached once it is found. DefaultDocument creates one state per context on demand.
 */
package com.calbetra.data;

import com.calbetra.text.DataUtils;
import com.calbetra.adapter.AdapterBase;

import com.calbetra.format.ToStringFormatter;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

public class DefaultContextState implements ContextState, Serializable, AdapterBase {

	private static final long serialVersionUID = 3578301925061161177L;

	private Context context;
	private Context sourceContext;
	private String changedAttribute;
	/**
	 * States start active, so calling setActive(true) on a new state fires no notification.
	 */
	private boolean active = true;

	/**
	 * Stays null until the first listener is added, which is why notifyListeners checks for null.
	 */
	private Set<ContextListener> listeners;

	public DefaultContextState(Context context) {
		this.context = context;
	}

	@Override
	public Context getContext() {
		return context;
	}

	@Override
	public Context getSourceContext() {
		return sourceContext;
	}

	@Override
	public void setSourceContext(Context sourceContext) {
		this.sourceContext = sourceContext;
	}

	/**
	 * @return the {@code changedAttribute}
	 */
	@Override
	public String getChangedAttribute() {
		// This unsynchronized check is a fast path; the synchronized computation runs only while
		// the value is still unknown.
		if (null != sourceContext && null == changedAttribute) {
			computeChangedAttribute();
		}
		return changedAttribute;
	}

	protected synchronized void computeChangedAttribute() {
		// check it again, in case the other thread computed it too
		if (null != sourceContext && null == changedAttribute) {
			// Drops from the source every key the state's own context has, leaving the attributes
			// only the source holds. Example: source {list=L, item=3} and context {list=L} leave
			// {item=3}.
			Map<String, Object> diff = sourceContext.withoutKeys(context.getAttributes().keySet()).getAttributes();
			if (diff.size() == 1) {
				// the source context contains exactly one attribute that is not
				// present in the active context, that is the changed attribute
				changedAttribute = diff.keySet().iterator().next();
			} else {
				// On any other count nothing is cached, so each later call recomputes the
				// difference and logs again.
				getLogger()
						.error("Invalid contexts found: a context and its source context should differ in exactly 1 attribute (that is, their parent context should be identical), but {} differences were found:\n\tContext: {} \n\tSource context: {}",
								diff.size(), context, sourceContext);
			}
		}
	}

	@Override
	public void addListener(ContextListener listener) {
		listeners = DataUtils.addToSet(listeners, listener);
	}

	@Override
	public boolean removeListener(ContextListener listener) {
		return DataUtils.removeItem(listeners, listener);
	}

	@Override
	public boolean isActive() {
		return active;
	}

	@Override
	public void setActive(boolean active) {
		// Listeners hear only of real changes; setting the current value again is a no-op.
		if (this.active != active) {
			this.active = active;
			notifyListeners();
		}
	}

	/**
	 * Calls the {@link ContextListener#onStateChanged(ContextState)} of all the
	 * listeners.
	 */
	protected void notifyListeners() {
		if (listeners != null) {
			for (ContextListener listener : listeners) {
				listener.onStateChanged(this);
			}
		}
	}

	@Override
	public String toString() {
		return ToStringFormatter.format(this, "context", context, "sourceContext", sourceContext, "active", active);
	}
}
