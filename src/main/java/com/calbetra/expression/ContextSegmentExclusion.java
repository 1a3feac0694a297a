package com.calbetra.expression;

import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.data.GroupException;
import com.calbetra.model.EntryModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the exclusion of a segment from the context.
 *
 */
public class ContextSegmentExclusion extends ChainedExpression {

	/**
	 * Mirror image of the overflow segments: forward removes the attribute, and backward expands
	 * to all entries of the node.
	 */
	public ContextSegmentExclusion(String contextName) {
		setName(contextName);
	}

	/**
	 * Render the exclusion op in textual form
	 */
	@Override
	public void appendTo(StringBuffer buff) {
		buff.append("-");
		buff.append(getName());
		appendAllMarker(buff);
		if (getParent() != null) {
			buff.append(", ");
			getParent().appendTo(buff);
		}
	}
	
	@Override
	/**
	 * Removes this segment's attribute from the context.
	 */
	public List<Context> forwardLocal(Document data, Context context) {
		ArrayList<Context> result = new ArrayList<Context>();
		result.add(context.withoutAttribute(getName()));
		return result;
	}
	
	@Override
	/**
	 * Expands the context to all entry contexts of this segment's node.
	 */
	public List<Context> backwardLocal(Document data, Context context) {
		ArrayList<Context> result = new ArrayList<Context>();
		EntryModel node = getNode();
		try {
			for (Context nodeC: node.getEntryContexts(data, context) ) {
				result.add(nodeC);
			}
		}
		catch(GroupException ex) {
			// On a GroupException the contexts collected so far are returned, which may be an
			// empty list.
			getLogger().error("Invalid context {}", context, ex);
		}
		return result;
	}
	
	@Override
	/**
	 * Propagates activation to the parent operation.
	 */
	public void activate() {
		// This segment has no nested expression of its own, so it only forwards to the parent; the
		// parent is null at the end of the chain.
		if (getParent() != null) {
			getParent().activate();
		}
	}

	@Override
	/** 
	 * Propagates deactivation to the parent operation.
	 * 
	 */
	public void deactivate() {
		if (getParent() != null) {
			getParent().deactivate();
		}
	}

	@Override
	/** 
	 * This operation is always enabled.
	 * 
	 */
	public boolean isEnabled() {
		// Ignores any enabled flag; the parser never calls setEnabled on an exclusion.
		return true;
	}
}
