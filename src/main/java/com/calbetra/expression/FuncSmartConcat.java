/*
 * Joins values with separators for "smartConcat(first, sep1, value1, sep2, value2, ...)". A
 * separator is dropped when its value is null, so no dangling separators appear.
 */
package com.calbetra.expression;

import com.calbetra.data.Context;
import com.calbetra.data.Document;

import java.util.List;

public class FuncSmartConcat extends AbstractFunction {
	public static final String FUNC_NAME = "smartConcat";


	@Override
	public void validateParameters(DefaultExpressionParser parser, List<IExpression> parameterList) throws ParseError {
		if (parameterList.size() < 2) {
			throw new ParseError("smartConcat: incorrect param count (>= 2 expected)", parser.currentInput(),
				parser.currentPosition());
		}
	}


	@Override
	public String getFunctionName() {
		return FUNC_NAME;
	}


	@Override
	public Object evaluate(Document data, Context context) {
		try {
			StringBuffer result = new StringBuffer();
			IExpression[] expressions = getParameters();
			appendValue(result, expressions[0].evaluate(data, context));
			// Walks the parameters in pairs from index 1, with expressions[i - 1] as the separator
			// and expressions[i] as the value. With an even parameter count, the last separator
			// has no value and is skipped.
			for (int i = 2; i < expressions.length; i += 2){
				Object pre = expressions[i - 1].evaluate(data, context);
				Object middle = expressions[i].evaluate(data, context);
				if (middle != null && (i % 2 == 0 || pre != null)) {
					// A separator is written only if something precedes it, so smartConcat(null,
					// ", ", "b") gives "b" and smartConcat("a", ", ", null) gives "a".
					if (result.length() > 0) {
						appendValue(result, pre);
					}
					appendValue(result, middle);
				}
			}
			return result.toString();
		} catch (Exception e) {
			getLogger().error("#eval: error", e);
		}
		return null;
	}

	
	protected void appendValue(StringBuffer target, Object value) {
		if (value != null) {
			if (value instanceof String) {
				// In String values, each literal backslash-n pair becomes a real newline; other
				// types are appended via toString.
				value = value.toString().replaceAll("\\\\n", "\n");
			}
			target.append(value);
		}
	}
}
