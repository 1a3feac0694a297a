/*
 * Answers whether the vouchers configuration of the profile registered for the document's major
 * version generates a non-empty voucher list for the document, as judged by DataUtils.isEmpty. Any
 * failure returns false after logging. A NullPointerException, including one from a missing
 * profile or configuration, is reported as a missing profile.
 */
package com.calbetra.expression;

import com.calbetra.core.Profile;
import com.calbetra.core.ProfileRegistry;
import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.text.DataUtils;
import com.calbetra.forms.vouchers.jaxb.VouchersConfig;

import java.util.Collection;
import java.util.List;

/**
 * Function that returns a boolean value if there are configured vouchers for the given document or not
 *
 */
public class FuncHasVouchers extends AbstractFunction {

	public static final String FUNC_NAME = "hasVouchers";
	
	public FuncHasVouchers() {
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
		VouchersConfig config = null;
		try {
			Profile profile = ProfileRegistry.find(doc.getMajorVersion());
			config = profile.getVouchersConfig();
			// The whole voucher list is generated just to test whether it is empty.
			Collection<?> instances = config.generateVoucherList(doc);
			boolean result = !DataUtils.isEmpty(instances);
			return result;
		} catch (NullPointerException e) {
			getLogger().error("#eval: no {} with key '{}' found in {}", Profile.class.getName(), 
							doc.getMajorVersion(), ProfileRegistry.class.getName(), e);
		} catch (Exception e) {
			getLogger().error("#eval: error", e);
		}
		return false;
	}
	
}
