/*
 * A chained expression step that expands one context into the contexts of those entries of its
 * EntryModel whose index falls in a range given by start and end expressions. forwardLocal does
 * the expansion, backwardLocal returns the single context with this step's attribute removed, and
 * appendTo prints the step as +name[start:end]. bindModel, activate and deactivate pass through to
 * the start and end expressions so they share this step's lifecycle.
 */
package com.calbetra.expression;

import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.model.EntryModel;
import com.calbetra.model.ModelConfiguration;
import com.calbetra.math.NumberUtils;

import java.util.ArrayList;
import java.util.List;

/** Creates a context range causing the child to be evaluated for all entries in the given index range. */
public class RangeContextExpression extends ChainedExpression {
	/**
	 * If null, forwardLocal returns an empty list and appendTo prints '?'; bindModel, activate and
	 * deactivate call it without checking.
	 */
	private IExpression startExpression;
	/**
	 * Optional: when null, the range runs to the node's last entry and appendTo prints nothing
	 * after the colon.
	 */
	private IExpression endExpression;

	public RangeContextExpression(String  attribute, IExpression startExpression) {
		this.setName(attribute);
		this.startExpression = startExpression;
	}

	public RangeContextExpression(String  attribute, IExpression startExpression, IExpression endExpression) {
		this.setName(attribute);
		this.startExpression = startExpression;
		this.endExpression = endExpression;
	}

	@Override
	public void appendTo(StringBuffer buffer) {
		buffer.append("+");
		buffer.append(getName());
		appendAllMarker(buffer);
		buffer.append("[");
		if (startExpression != null) {
			startExpression.appendTo(buffer);
		}
		else {
			buffer.append("?");
		}
		buffer.append(":");
		if (endExpression != null) {
			endExpression.appendTo(buffer);
		}
		buffer.append("]");

		// The parent step is printed after a comma, so a chain reads as "+name[0:3], " followed by
		// the parent's text.
		if (getParent() != null) {
			buffer.append(", ");
			getParent().appendTo(buffer);
		}
	}

	@Override
	public List<Context> forwardLocal(Document doc, Context context) {
		List<Context> result = new ArrayList<Context>();

		EntryModel node = getNode();
		if (startExpression != null) {
			try {
				Object start = startExpression.evaluate(doc, context);
				// size is needed before end is evaluated because it serves as the end when there
				// is no end expression.
				int size = node.size(doc, context, isRespectEmptyOnDisable(), isOnlyActiveEntries()); 
				Object end = (endExpression != null) ? endExpression.evaluate(doc, context) : size;
				// A start or end that evaluates to null gives an empty list.
				if (start != null && end != null) {
					int startIndex = NumberUtils.toInt(start);
					int endIndex = NumberUtils.toInt(end);
					// Bounds are inclusive and clamped to existing entries. Start -2 and end 10
					// with size 5 give min 0 and max 4, so entries 0 to 4; start 3 with end 1
					// gives none.
					if (startIndex <= endIndex) {
						int min = Math.max(startIndex, 0);
						int max = Math.min(endIndex, size - 1);
						for (int i = min; i <= max; i++) {
							result.add(node.getEntryContext(doc, context, i));
						}
					}
				}
			}
			catch (Exception exc) {
				// A failure part way through the loop keeps the contexts already added, so the
				// returned list can be partial.
				getLogger().error("Exception in context {}", context, exc); //$NON-NLS-1$
			}
		}
		return result;
	}

	@Override
	public List<Context> backwardLocal(Document doc, Context context) {
		List<Context> result = new ArrayList<Context>();
		result.add(context.withoutAttribute(getName()));

		return result;
	}
	
	@Override
	public void bind(ModelConfiguration modelConfig) throws IllegalReferenceException {
		// bind is bindModel with silent set to false.
		this.bindModel(modelConfig, false);
	}
	
	@Override
	public void bindModel(ModelConfiguration modelConfig, boolean silent) throws IllegalReferenceException {
		// The chain's own binding comes first, then the start expression, then the end expression,
		// all with the same silent flag.
		super.bindModel(modelConfig, silent);
		startExpression.bindSilently(modelConfig, silent);
		if (endExpression != null)
			endExpression.bindSilently(modelConfig, silent);
	}
	

	@Override
	public void activate() {
		super.activate();
		startExpression.activate();
		// This expression is registered as a dependent of start and end; deactivate removes
		// both registrations the same way.
		startExpression.addDependent(this);
		if (endExpression != null) {
			endExpression.activate();
			endExpression.addDependent(this);
		}
	}

	@Override
	public void deactivate() {
		super.deactivate();
		startExpression.deactivate();
		startExpression.removeDependent(this);
		if (endExpression != null) {
			endExpression.deactivate();
			endExpression.removeDependent(this);
		}
	}
}
