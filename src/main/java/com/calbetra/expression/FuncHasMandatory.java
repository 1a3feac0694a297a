/*
 * Checks the entries of a table node for mandatory fields left empty. The node id is taken from
 * the parameter expression's string form rather than its evaluated value, and it is resolved
 * through the model of the profile registered for the document's major version. Every entry
 * context of that node is checked child by child against the profile's validator. It returns TRUE
 * at the first child that has a mandatory rule, no value and a rule that applies to that entry,
 * FALSE otherwise, and null if anything throws.
 */
package com.calbetra.expression;

import com.calbetra.core.Profile;
import com.calbetra.core.ProfileRegistry;
import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.model.EntryModel;
import com.calbetra.model.ModelConfiguration;
import com.calbetra.model.ModelNode;
import com.calbetra.model.validation.Validator;
import com.calbetra.model.validation.jaxb.MandatoryRule;

import java.util.List;

/**
 * Function that returns a boolean value if there is any mandatory rule that are unfulfilled
 * for given node. 
 */
public class FuncHasMandatory extends AbstractFunction {

	public static final String FUNC_NAME = "hasMandatory";
	
	public FuncHasMandatory() {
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
			throw new ParseError(FUNC_NAME + ": incorrect param count: 1 value expected.", 
					parser.currentInput(), parser.currentPosition());
		}
	}

	@Override
	public Object evaluate(Document doc, Context context) {
		try {
			IExpression[] parameters = getParameters();
			String nodeId = parameters[0].toString();
			// An empty id gives FALSE before any profile lookup.
			if (nodeId == null || nodeId.length() == 0) {
				return Boolean.FALSE;
			}
			Profile profile = ProfileRegistry.find(doc.getMajorVersion());
			ModelConfiguration modelConfig = profile.getModel();
			ModelNode node = modelConfig.getNode(nodeId, true);
			if (node == null) {
				return Boolean.FALSE;
			}
			// Only entry models have entry contexts and children to check; any other node is
			// logged as a warning and gives FALSE.
			if (node instanceof EntryModel) {
				EntryModel model = (EntryModel) node;
				List<Context> entryContexts = model.getEntryContexts(doc, context);
				if (entryContexts.isEmpty()) {
					return Boolean.FALSE;
				}
				Validator validationConfig = profile.getValidator();
				List<ModelNode> children = model.getChildren();
				// Entries form the outer loop, so the search stops at the first broken rule in the
				// earliest entry.
				for (Context entryContext : entryContexts) {
					for (ModelNode subnode : children) {
						MandatoryRule mandatoryRule = validationConfig.getMandatoryRule(subnode.getId());
						if (mandatoryRule == null) 
							continue;
						Object value = modelConfig.getValue(doc, entryContext, subnode.getId());
						// A set value fulfils the rule whatever its condition, so applies is
						// evaluated only for empty children.
						if (value != null) 
							continue;
						if (mandatoryRule.applies(doc, entryContext)) {
							getLogger().debug("Mandatory rule is brocken for {}\t{}", mandatoryRule, entryContext);
							return Boolean.TRUE;
						}
							
					}
				}
			} else {
				getLogger().warn("Node {} is not a table.", node);
			}

			return Boolean.FALSE;
		} catch (Exception e) {
			getLogger().error("#eval: error", e);
			return null;
		}
	}
}
