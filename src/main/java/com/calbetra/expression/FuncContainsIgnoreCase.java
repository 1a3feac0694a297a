/*
 * Evaluates a two-argument, case-insensitive containment test: the first parameter is searched for
 * the second after both are upper-cased.
 */
package com.calbetra.expression;

import com.calbetra.data.Context;
import com.calbetra.data.Document;

/**
 * Performs checking if parameterized String contains the text 
 * ignoring the case
 *
 */
public class FuncContainsIgnoreCase extends FuncContains {

	public static final String FUNC_NAME = "containsIgnoreCase";

	public FuncContainsIgnoreCase() {
		super();
	}
	
	@Override
	public String getFunctionName() {
		return FUNC_NAME;
	}

	@Override
	public Object evaluate(Document data, Context context) {
		try {
			IExpression[] param = getParameters();
			String str = (String) param[0].evaluate(data, context);
			// A null or empty string on either side gives false without searching.
			if (str == null || str.length() == 0) {
				return Boolean.FALSE;
			}
			String key = (String) param[1].evaluate(data, context);
			if (key == null || key.length() == 0) {
				return Boolean.FALSE;
			}
			
				// Upper-casing both sides makes the match ignore case, e.g. "Hello World" with
				// "WORLD" finds index 6 and yields true; a non-String argument fails its cast and
				// the catch returns null.
				return str.toUpperCase().indexOf(key.toUpperCase()) >= 0;
		
		} catch (Exception e) {
			getLogger().error("#eval: error for context:{}", context, e);
			return null;
		}
	}

}
