/*
 * Returns the major version of the model configuration this function was bound to, not the
 * document's. Before bindSilently has run, evaluation gives null.
 */
package com.calbetra.expression;

import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.model.ModelConfiguration;

import java.util.List;

public class FuncMajorVersion extends AbstractFunction {

	public static final String FUNC_NAME = "majorVersion";

	/**
	 * Set on binding; evaluate reads it and ignores the document.
	 */
	private ModelConfiguration model = null;
	
	public FuncMajorVersion() {
		super();
	}

	@Override
	public String getFunctionName() {
		return FUNC_NAME;
	}

	@Override
	public void validateParameters(DefaultExpressionParser parser,
						List<IExpression> parameters) throws ParseError {
		if (parameters.size() != 0) {
			throw new ParseError(FUNC_NAME + ": incorrect param count (0 expected)", 
					parser.currentInput(), parser.currentPosition());
		}
	}

	@Override
	public void bindSilently(ModelConfiguration model, boolean allowOverride) throws IllegalReferenceException {
		// The parent binding runs first, so if it throws, the model is not recorded.
		super.bindSilently(model, allowOverride);
		this.model = model;
	}

	@Override
	public Object evaluate(Document doc, Context context) {
		try {
			return model == null ? null : model.getMajorVersion();
		} catch (Exception e) {
			getLogger().error("#eval: error", e);
			return null;
		}
	}
}
