/*
 * Turns the index computed by FuncIndex into a one-based display index by adding 1 to it.
 */
package com.calbetra.expression;

import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.math.NumberUtils;

/**
 * Retrieves the one-based index of the parameterized object.
 *
 */
public class FuncDisplayIndex extends FuncIndex {

	public static final String FUNC_NAME = "displayIndex";

	@Override
	public String getFunctionName() {
		return FUNC_NAME;
	}

	@Override
	public Object evaluate(Document data, Context context) {
		Object evaluate=super.evaluate(data, context);
		if(evaluate==null){
			return null;
		}else{
		// NumberUtils.add performs the shift, so an index of 0 is shown as 1.
		return NumberUtils.add(evaluate, Long.valueOf(1L));
		}
	}
	/**
	 * Null is the not-found value here, and a null from super.evaluate is passed through unchanged
	 * rather than shifted.
	 */
	@Override
	protected Object getNotFoundValue() {
		return null;
	}
}
