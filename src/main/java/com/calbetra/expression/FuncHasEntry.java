/*
 * Evaluates its single parameter and answers true when the value is non-null. Otherwise, for a
 * reference to a StringNode, it answers whether the node's current enumeration for the context has
 * at least one entry. Every other case, including any exception, gives false.
 */
package com.calbetra.expression;

import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.model.ModelNode;
import com.calbetra.model.jaxb.StringNode;

import java.util.List;

/**
 * Function that returns whether the given value is set or, for a string node,
 * whether its current enumeration has entries.
 */
public class FuncHasEntry extends AbstractFunction {

	public static final String FUNC_NAME = "hasEntry";
	
	public FuncHasEntry() {
		super();
	}

	@Override
	public String getFunctionName() {
		return FUNC_NAME;
	}

	@Override
	public void validateParameters(DefaultExpressionParser parser,
		List<IExpression> parameters) throws ParseError {
		if (parameters.size() != 1) {
			throw new ParseError(FUNC_NAME + ": incorrect param count: value expected.", 
					parser.currentInput(), parser.currentPosition());
		}
	}

	@Override
	public Object evaluate(Document doc, Context context) {
		try {
			IExpression[] parameters = getParameters();
			if (parameters[0].evaluate(doc, context) != null) {
				return true;
			} else {
				IExpression expression = parameters[0];
				// Only a reference exposes a target model, so a null from any other expression is
				// simply false.
				if (expression instanceof OpReference) {
					ModelNode model = ((OpReference) expression).getTargetModel();
					if (model instanceof StringNode) {
						StringNode dictionary = (StringNode) model;
						// The current enumeration is chosen by the context, then its entries for
						// the document and context are counted.
						if (dictionary.getCurrentEnum(context).getEntries(doc, context).size() > 0) {
							return true;
						}
					}
				}
				
			}
		} catch (Exception e) {
			getLogger().error("#eval: error", e);
		}
		return false;
	}
}
