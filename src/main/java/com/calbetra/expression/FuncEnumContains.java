/*
 * Expression function that tests whether any of its second and later parameters equals a value of
 * a named enumeration. At parse time, initialize turns a reference in the first position into a
 * string constant. At evaluation, the enumeration is found in the bound model's build context or
 * in the registry profile for the document, and each candidate is compared against every entry.
 */
package com.calbetra.expression;

import com.calbetra.core.BuildContext;
import com.calbetra.core.ProfileRegistry;
import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.model.ModelConfiguration;
import com.calbetra.model.enumeration.EnumerationEntry;
import com.calbetra.model.enumeration.IEnumerationNode;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks whether any of the given values is a value of the enumeration.
 *
 */
public class FuncEnumContains extends AbstractFunction {

	public static final String FUNC_NAME = "enumContains";

	/**
	 * Stored by bind; while it is null, evaluate looks the build context up by the document's
	 * major version.
	 */
	private ModelConfiguration model;

	public FuncEnumContains() {
		super();
	}

	@Override
	public String getFunctionName() {
		return FUNC_NAME;
	}

	@Override
	public void bind(ModelConfiguration model) throws IllegalReferenceException {
		// Binds through bindSilently with true instead of super.bind, then keeps the model for
		// later lookups.
		bindSilently(model, true);
		this.model = model;
	}

	@Override
	public void initialize(DefaultExpressionParser parser, List<IExpression> parameters) throws ParseError {
		List<IExpression> newList = new ArrayList<IExpression>();
		for (int i = 0; i < parameters.size(); i++) {
			IExpression exp = parameters.get(i);
			// Only the first parameter is rewritten: a reference used as the enum id is replaced
			// by a constant of its text, so the id is used as written rather than evaluated.
			if (i == 0 && exp instanceof OpReference) {
				String string = String.valueOf(exp);
				exp = new OpStringConst(string);
			}
			newList.add(exp);
		}
		super.initialize(parser, newList);
	}

	@Override
	public void validateParameters(DefaultExpressionParser parser, List<IExpression> parameters) throws ParseError {
		if (parameters.size() < 2) {
			throw new ParseError(FUNC_NAME + ": incorrect param count (enumId, list of possible values)", parser.currentInput(), parser.currentPosition());
		}
	}

	@Override
	public Object evaluate(Document data, Context context) {
		try {
			BuildContext bc = null;
			if (model != null) {
				bc = model.getVersionDescriptor();
			}
			if (bc == null) {
				bc = ProfileRegistry.find(data.getMajorVersion());
			}
			// String.valueOf turns a null id into the text "null".
			String enumId = String.valueOf(getParameter(0).evaluate(data, context));
			IEnumerationNode enumNode = bc.getEnumerations().getEnumeration(enumId);
			// Candidates are tried in order, and the first match returns true. With no match the
			// result is false, and any exception gives null.
			for (int i = 1; i < getParameterCount(); i++) {
				IExpression expr = getParameter(i);
				if (matchesAnyEntry(enumNode, expr, data, context)) {
					return Boolean.TRUE;
				}
			}
			return Boolean.FALSE;
		} catch (Exception e) {
			getLogger().error("#eval: error", e);
			return null;
		}

	}

	/**
	 * The candidate expression is evaluated again for each entry, so its cost is multiplied by the
	 * number of entries.
	 */
	private boolean matchesAnyEntry(IEnumerationNode enumNode, IExpression expr, Document data, Context context) {
		for (EnumerationEntry possibleValue : enumNode.getAllPossibleEntries()) {
			String thisValue = possibleValue.getValue();
			//null value in enum
			if (thisValue == null) {
				if (expr.evaluate(data, context) == null) {
					return true;
				}
				continue;
			}

			// String.equals means only String candidates can match; a Long 1 does not match an
			// entry value of "1".
			if (thisValue.equals(expr.evaluate(data, context))) {
				return true;
			}
		}
		return false;
	}
}
