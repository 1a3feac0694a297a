package com.calbetra.expression;

import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.model.EntryModel;
import com.calbetra.model.ModelConfiguration;
import com.calbetra.math.NumberUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents the injection of a single context entry into the current context. 
 *
 */
public class ContextSegmentOverflow extends ChainedExpression {

	/**
	 * Evaluated for each context to select one entry; a null result selects nothing.
	 */
	private IExpression	indexExpression;
	
	public ContextSegmentOverflow(String contextName, IExpression indexExpression) {
		setName(contextName);
		this.indexExpression = indexExpression;
	}
	
	/**
	 * Render the context segment in textual format.
	 */
	@Override
	public void appendTo(StringBuffer buff) {
		buff.append("+");
		buff.append(getName());
		appendAllMarker(buff);
		buff.append("[");
		if (indexExpression != null) {
			indexExpression.appendTo(buff);
		}
		else {
			// "?" is rendered when no index expression is set.
			buff.append("?");
		}
		buff.append("]");
		if (getParent() != null) {
			buff.append(", ");
			getParent().appendTo(buff);
		}
	}
	
	@Override
	/**
	 * Calculates a single context segment referenced by the index expression. 
	 * If not found an empty list is returned.
	 */
	public List<Context> forwardLocal(Document data, Context context) {
		ArrayList<Context> result = new ArrayList<Context>();
		EntryModel node = getNode();
		Object index = indexExpression.evaluate(data, context);
		if (index != null) {
			// A null index yields an empty list. Any exception from the entry lookup is logged and
			// also yields an empty list instead of propagating.
			int concretIndex = NumberUtils.toInt(index);
			try {
				result.add(node.getEntryContext(data, context, concretIndex));
			}
			catch(Exception ex) {
				getLogger().error("Invalid context {}", context, ex);
			}
		}
		return result;
	}

	@Override
	/**
	 * Removes this segment's attribute from the context.
	 */
	public List<Context> backwardLocal(Document data, Context context) {
		// Inverse of forwardLocal: it drops the attribute named after this segment.
		ArrayList<Context> result = new ArrayList<Context>();
		result.add(context.withoutAttribute(getName()));
		return result;
	}
	
	@Override
	public void bind(ModelConfiguration config) throws IllegalReferenceException {
		bindModel(config, false);
	}
	
	@Override
	public void bindModel(ModelConfiguration config, boolean bindSilent)
			throws IllegalReferenceException {
		super.bindModel(config, bindSilent);
		// The index expression is bound with the same silent flag as the segment itself.
		indexExpression.bindSilently(config, bindSilent);
	}
	
	@Override
	public void activate() {
		super.activate();
		// activate nested expressions
		indexExpression.activate();
		// Registering as a dependent makes changes to the index propagate to this segment.
		// deactivate undoes both steps.
		indexExpression.addDependent(this);
	}

	@Override
	public void deactivate() {
		super.deactivate();
		// deactivate nested expressions
		indexExpression.deactivate();
		indexExpression.removeDependent(this);
	}
}
