package com.calbetra.expression;

import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.data.GroupException;
import com.calbetra.model.EntryModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents the full injection of a context. This is represented by
 * the model reference t[^] which enumerates all table entries to be added to the
 * current context. 
 * 
 */
public class ContextSegmentOverflowAll extends ChainedExpression {

	/**
	 * Created by the parser for "t[^]". Forward expands to the overflow entry contexts only, and
	 * backward drops the attribute.
	 */
	public ContextSegmentOverflowAll(String contextName) {
		setName(contextName);
	}
	
	/**
	 * Render operation in textual format
	 */
	@Override
	public void appendTo(StringBuffer buff) {
		buff.append("+");
		buff.append(getName());
		appendAllMarker(buff);
		buff.append("[^]");
		if (getParent() != null) {
			buff.append(", ");
			getParent().appendTo(buff);
		}
	}
	
	@Override
	/**
	 * Adds all overflow entry contexts of this segment's node.
	 */
	public List<Context> forwardLocal(Document data, Context context) {
		ArrayList<Context> result = new ArrayList<Context>();
		EntryModel node = getNode();
		try {
			for (Context nodeC: node.getOverflowEntryContexts(data, context) ) {
				result.add(nodeC);
			}
		}
		catch(GroupException ex) {
			// The GroupException is logged, and the contexts collected so far are returned, which
			// may be an empty list.
			getLogger().error("Invalid context {}", context, ex);
		}
		return result;
	}
	
	@Override
	/**
	 * Removes this segment's attribute from the context.
	 */
	public List<Context> backwardLocal(Document data, Context context) {
		ArrayList<Context> result = new ArrayList<Context>();
		result.add(context.withoutAttribute(getName()));
		return result;
	}
}
