/*
 * Looks up a value in a dictionary model node by key and column id. The first parameter must be a
 * reference whose target model is a DictionaryNode. The entry context that reference resolves to,
 * the evaluated key and the column id's string form are passed to the dictionary's getValue. Any
 * other first parameter is logged and yields null, as does any exception.
 */
package com.calbetra.expression;

import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.model.DictionaryNode;
import com.calbetra.model.ModelNode;

import java.util.List;

public class FuncGet extends AbstractFunction {

	public static final String FUNC_NAME = "get";
	
	public FuncGet() {
		super();
	}

	@Override
	public String getFunctionName() {
		return FUNC_NAME;
	}

	@Override
	public void validateParameters(DefaultExpressionParser parser,
						List<IExpression> parameters) throws ParseError {
		if (parameters.size() != 3) {
			throw new ParseError("get: incorrect param count (3 expected: the dictionary, the key value, and the id of the column whose value to get)", 
					parser.currentInput(), parser.currentPosition());
		}
	}

	@Override
	public Object evaluate(Document doc, Context context) {
		try {
			if (getParameter(0) instanceof OpReference) {
				OpReference param = (OpReference) getParameter(0);
				ModelNode model = param.getTargetModel();
				if (model instanceof DictionaryNode) {
					DictionaryNode dictionary = (DictionaryNode) model;
					// The reference's own entry context, not the caller's, decides which
					// dictionary entry the lookup runs in.
					Context entryContext = param.evaluateEntry(doc, context);
					Object key = getParameter(1).evaluate(doc, context);
					// A null third value throws here and, through the catch, yields null.
					String columnId = getParameter(2).evaluate(doc, context).toString();
					return dictionary.getValue(doc, entryContext, key, columnId);
				}
			}
			getLogger().error("#eval: {} does not reference an {}", 
					getParameter(0), DictionaryNode.class.getName());
			return null;
		} catch (Exception e) {
			getLogger().error("#eval: error", e);
			return null;
		}
	}
}
