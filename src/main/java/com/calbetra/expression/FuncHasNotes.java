/*
 * Answers whether the profile registered for the document's major version produces any notes for
 * its model, the document and the default locale. A NullPointerException, which includes the case
 * where no profile is registered for that version, is logged as a missing profile. Every failure
 * returns false.
 */
package com.calbetra.expression;

import com.calbetra.core.Profile;
import com.calbetra.core.ProfileRegistry;
import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.model.ModelConfiguration;
import com.calbetra.text.DataUtils;

import java.util.Collection;
import java.util.List;
import java.util.Locale;

/**
 * Function that returns a boolean value if there are notes or not
 *
 */
public class FuncHasNotes extends AbstractFunction {

	public static final String FUNC_NAME = "hasNotes";
	
	public FuncHasNotes() {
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
	public Object evaluate(Document doc, Context context) {
		Profile profile = null;
		try {
			profile = ProfileRegistry.find(doc.getMajorVersion());
			ModelConfiguration model = profile.getModel();
			// The notes depend on the JVM default locale, not on anything in the context.
			Collection<?> notes = profile.getNotes(model, doc, Locale.getDefault());
			
			return !DataUtils.isEmpty(notes);
		} catch (NullPointerException e) {
			// Any NullPointerException thrown in the try, not only one from a missing profile, is
			// reported with this message.
			getLogger().error("#eval: no {} with key '{}' found in {}", Profile.class.getName(), 
							doc.getMajorVersion(), ProfileRegistry.class.getName(), e);
		} catch (Exception e) {
			getLogger().error("#eval: error", e);
		}
		return false;
	}
	
}
