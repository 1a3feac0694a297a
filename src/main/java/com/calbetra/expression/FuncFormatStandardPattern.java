/*
 * Formats the value of one referenced model node according to that node's constraints: strings by
 * their standard pattern, floats and integers with the default-locale number format. evaluate
 * reads the node's constraints for the entry the reference resolves to. It then dispatches by
 * value type to one of three private helpers, and unsupported types or patterns are logged and
 * yield null.
 */
package com.calbetra.expression;

import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.data.Document.ValueType;
import com.calbetra.model.ModelInstance;
import com.calbetra.model.constraints.Constraints;
import com.calbetra.model.constraints.FloatConstraints;
import com.calbetra.model.constraints.IntegerConstraints;
import com.calbetra.model.constraints.StringConstraints;
import com.calbetra.model.constraints.StringConstraints.StandardPattern;

import java.text.NumberFormat;
import java.util.List;

public class FuncFormatStandardPattern extends AbstractFunction {

	public static final String FUNC_NAME = "formatStandardPattern";
	
	public FuncFormatStandardPattern() {
		super();
	}

	@Override
	public String getFunctionName() {
		return FUNC_NAME;
	}
	
	@Override
	public void validateParameters(DefaultExpressionParser parser,
						List<IExpression> parameters) throws ParseError {
		boolean ok = false;
		if (parameters.size() == 1) {
			ok = true;
		}
		if (!ok) {
			throw new ParseError(FUNC_NAME + ": incorrect param count (one param (nodeReference) expected)", 
					parser.currentInput(),
					parser.currentPosition());
		}
	}

	@Override
	public Object evaluate(Document doc, Context context) {
		Object result = null;
		IExpression param = getParameter(0);
		// Only a reference carries the model node and entry needed to look up constraints; any
		// other expression is logged and yields null.
		if (param instanceof OpReference) {
			OpReference reference = (OpReference) param;
			ModelInstance instance = reference.getModelValueNode();
			Object value = param.evaluate(doc, context);
			// A null value, or a reference with no model value node, skips formatting and returns
			// null without logging.
			if (instance != null && value != null) {
				Constraints c = instance.getConstraints(doc, reference.evaluateEntry(doc, context));
				ValueType valueType = c.getValueType();
				// The casts below assume the value's Java type matches the constraint's value
				// type (an INTEGER value is a Long); a mismatch throws out of evaluate, which has
				// no catch.
				switch (valueType) {
				case STRING:
					result = formatString((String) value, (StringConstraints) c);
					break;
					
				case FLOAT:
					result = formatFloat((Double) value, (FloatConstraints) c);
					break;

				case INTEGER:
					result = formatInteger((Long) value, (IntegerConstraints) c);
					break;

				default:
					getLogger().error("{}: the value type {} is not (yet) supported.", 
							FUNC_NAME, valueType.getLabel());
					break;
				}
			}
		} else {
			getLogger().error("{}: the parameter {} does not reference a model node.", 
						FUNC_NAME, param);
		}
		return result;
	}
	
	/**
	 * Returns null for patterns it does not group, and the caller then returns that null.
	 */
	private String formatString(String s, StringConstraints c) {
		String myResult = null;
		StandardPattern pattern = c.getStandardPattern();
		switch(pattern) {
		case NSIN:
		case ISIN:
		case ISIN_OR_NSIN:
			String prefix = "";
			String postfix = "";
			String middle;
			// A 12-character value is split into a 2-character prefix, a 9-character middle and a
			// 1-character suffix, e.g. "XX0012345678" becomes "XX 001 234 567 8".
			if (s.length() == 12) {
				prefix = s.substring(0, 2) + " ";
				middle = s.substring(2, 11);
				postfix = " " + s.substring(11);
			} else {
				middle = s;
			}
			// The remainder group goes first so the rest splits into full threes: "1234567" gives
			// part1 "1" and "234 567", i.e. "1 234 567". With remainder 0 the leading space is
			// removed by trim.
			int firstGroup = middle.length() % 3; 
			String part1 = middle.substring(0, firstGroup);
			String part2 = middle.substring(firstGroup);
			middle = part1 + " " + part2.replaceAll("\\w{3}", "$0 ");
			middle = middle.trim();
			myResult = prefix + middle + postfix;
			break;

		case IBAN:
		case SWISS_IBAN:
			// Inserts a space after every 4 word characters, e.g. "AB12CDEF3" becomes "AB12 CDEF
			// 3"; trim drops the space after a final full group.
			myResult = s.replaceAll("\\w{4}", "$0 ").trim();
			break;

		case PID:
		case AHV13:
		case AHV11:
		case LETTERS_ONLY:
		case DIGITS_ONLY:
		case UID:
			getLogger().error("{}: the standard pattern {} is not yet supported.", 
					FUNC_NAME, pattern.name());
			break;
			
		default:
			break;
		}
		return myResult;
	}

	private String formatFloat(Double d, FloatConstraints c) {
		// Grouping and fraction-digit limits come from the constraints; a null fraction bound
		// leaves the format's own default in place.
		NumberFormat format = NumberFormat.getNumberInstance();
		format.setGroupingUsed(c.isGroupingUsed());
		if (c.getMinFractions() != null) {
			format.setMinimumFractionDigits(c.getMinFractions());
		}
		if (c.getMaxFractions() != null) {
			format.setMaximumFractionDigits(c.getMaxFractions());
		}
		String result = format.format(d);
		return result;
	}

	private String formatInteger(Long i, IntegerConstraints c) {
		// Integers only get the grouping setting; no fraction settings are applied.
		NumberFormat format = NumberFormat.getNumberInstance();
		format.setGroupingUsed(c.isGroupingUsed());
		String result = format.format(i);
		return result;
	}
}
