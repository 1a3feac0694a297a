/*
 * Expression function that looks up the display text of one enumeration value. It finds the
 * enumeration by id in a build context, then asks that node for the long or short text of the
 * identifier. The build context comes from the model passed to bind, or, when that gives none,
 * from the profile registered for the document's major version.
 */
package com.calbetra.expression;

import com.calbetra.core.BuildContext;
import com.calbetra.core.ProfileRegistry;
import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.model.ModelConfiguration;
import com.calbetra.model.enumeration.IEnumerationNode;

import java.util.List;
import java.util.Locale;

/**
 * Retrieves a single enumeration entry.
 *
 */
public class FuncEnum extends AbstractFunction {

	public static final String FUNC_NAME = "enum";

	/**
	 * Set by bind; while it is null, evaluate takes the build context from the registry.
	 */
	private ModelConfiguration model;

	@Override
	public void bind(ModelConfiguration model) throws IllegalReferenceException {
		super.bind(model);
		this.model = model;
	}

	@Override
	public void validateParameters(DefaultExpressionParser parser, List<IExpression> parameters) throws ParseError {
		if (parameters.size() < 2 || parameters.size() > 3) {
			throw new ParseError(FUNC_NAME + ": incorrect param count (enumId, identifier, <shortVersion>)", parser.currentInput(),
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
			IExpression[] param = getParameters();
			Object enumId = param[0].evaluate(data, context);
			Object identifier = param[1].evaluate(data, context);
			boolean newShortOpt = false;
			if (param.length > 2) {
				// Only Boolean.TRUE selects the short text; any other value, including null, keeps
				// the long text.
				newShortOpt = Boolean.TRUE.equals(param[2].evaluate(data, context));
			}
			// All parameters are evaluated first; if either id is not a String, the result is
			// null.
			if (!(enumId instanceof String) || !(identifier instanceof String)) {
				return null;
			}
			BuildContext bc = null;
			if (model != null) {
				bc = model.getVersionDescriptor();
			}
			if (bc == null) {
				bc = ProfileRegistry.find(data.getMajorVersion());
			}
			IEnumerationNode enumNode = bc.getEnumerations().getEnumeration((String) enumId);
			String res = null;
			if (newShortOpt) {
				// The text is resolved for the JVM default locale, with the document and context
				// passed along.
				res = enumNode.getForcedShortTextForValue(Locale.getDefault(), data, context, (String) identifier);
			} else {
				res = enumNode.getForcedTextForValue(Locale.getDefault(), data, context, (String) identifier);
			}
			return res;
		} catch (Exception e) {
			// Any exception during the lookup is logged and yields null.
			getLogger().error("#eval: error", e);
			return null;
		}
	}

	/**
	 * Builds the expression's text form by letting appendTo write into a fresh buffer.
	 */
	protected String describe() {
		StringBuffer buff = new StringBuffer();
		appendTo(buff);
		return buff.toString();
	}
}
