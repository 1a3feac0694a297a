/*
 * Turns expression text into a tree of IExpression nodes by recursive descent over one shared
 * Tokenizer. Each public entry point sets the tokenizer's input, parses, then calls checkEnd so
 * that leftover tokens become a ParseError. parseExpression reads one operand and hands it to
 * parseOperators, which applies binary operators by precedence. Operands are literals, negation,
 * brackets, function calls and model references, and a reference may carry a curly context list
 * that parseContextList turns into a linked chain of context segments. A stack of source names,
 * kept by setExpressionSource and reset, is read when a $ segment is built.
 */
package com.calbetra.expression;

import static com.calbetra.expression.Tokenizer.TokenType.*;

import com.calbetra.expression.Tokenizer.TokenType;
import com.calbetra.text.ClassInstantiator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public final class DefaultExpressionParser implements ExpressionParser {
	/**
	 * Maps built-in function names, matched exactly, to their classes; the map is static, so all
	 * parser instances share it, and it is searched before the custom map, so a built-in name wins
	 * over a custom entry of the same name.
	 */
	static Map<String, Class<? extends IFunction>> FUNCTION_CLASSES;
	/**
	 * Every parse method works on this one tokenizer: the public entry points reset it with
	 * setInput and the private methods advance it in turn.
	 */
	private Tokenizer tokenizer = null;
	/**
	 * Null with the no-argument constructor, which lookupCustom tolerates.
	 */
	private Map<String, Class<IFunction>> customFunctionClasses;
	/**
	 * Names pushed by setExpressionSource and popped by reset; a $ context segment reads the top
	 * entry.
	 */
	private Stack<String> contextStack = new Stack<String>();
	
	static {
		FUNCTION_CLASSES = new HashMap<String, Class<? extends IFunction>>();
		FUNCTION_CLASSES.put("if", 						FuncIf.class);
		FUNCTION_CLASSES.put("concat", 					FuncConcat.class);
		FUNCTION_CLASSES.put("smartConcat", 			FuncSmartConcat.class);
		FUNCTION_CLASSES.put("message",					FuncMessage.class);
		FUNCTION_CLASSES.put("sum",		 				FuncSum.class);
		FUNCTION_CLASSES.put("overflowSum", 			FuncOverflowSum.class);
		FUNCTION_CLASSES.put("get",						FuncGet.class);
		FUNCTION_CLASSES.put("in",	     				FuncIn.class);
		FUNCTION_CLASSES.put("int", 					FuncInt.class);
		FUNCTION_CLASSES.put("min", 					FuncMin.class);
		FUNCTION_CLASSES.put("max", 					FuncMax.class);
		FUNCTION_CLASSES.put("neg", 					FuncNeg.class);
		FUNCTION_CLASSES.put("length",					FuncLength.class);
		FUNCTION_CLASSES.put("ceil",					FuncCeil.class);
		FUNCTION_CLASSES.put("round",					FuncRound.class);
		FUNCTION_CLASSES.put("roundCommercial",			FuncRoundCommercial.class);
		FUNCTION_CLASSES.put("roundupto",				FuncRoundUpTo.class);
		FUNCTION_CLASSES.put("count", 					FuncCount.class);
		FUNCTION_CLASSES.put("index", 					FuncIndex.class);
		FUNCTION_CLASSES.put("displayIndex",			FuncDisplayIndex.class);
		FUNCTION_CLASSES.put("trunc",					FuncTrunc.class);
		FUNCTION_CLASSES.put("digits",					FuncDigits.class);
		FUNCTION_CLASSES.put("abs",						FuncAbs.class);
		FUNCTION_CLASSES.put("mod",						FuncModulo.class);
		FUNCTION_CLASSES.put("date",					FuncDate.class);
		FUNCTION_CLASSES.put("year",					FuncYear.class);
		FUNCTION_CLASSES.put("dateToStr", 	            FuncDateToString.class);
		FUNCTION_CLASSES.put("zeroNull", 				FuncZeroNull.class);
		FUNCTION_CLASSES.put("isZeroOrNull",			FuncIsZeroOrNull.class);
		FUNCTION_CLASSES.put("truncateNeg", 			FuncTruncateNeg.class);
		FUNCTION_CLASSES.put("currentDateTime",		    FuncCurrentDateTime.class);
		FUNCTION_CLASSES.put("startsWith",		        FuncStartsWith.class);
		FUNCTION_CLASSES.put("substring",				FuncSubstring.class);
		FUNCTION_CLASSES.put("switch",					FuncSwitch.class);
		FUNCTION_CLASSES.put("formatAHV11",				FuncFormatAHV11.class);
		FUNCTION_CLASSES.put("formatAHV13",				FuncFormatAHV13.class);
		FUNCTION_CLASSES.put("formatUID", 				FuncFormatUID.class);
		FUNCTION_CLASSES.put("formatStandardPattern", 	FuncFormatStandardPattern.class);
		FUNCTION_CLASSES.put("fkVersion",				FuncFKVersion.class);
		FUNCTION_CLASSES.put("applicationName",			FuncApplicationName.class);
		FUNCTION_CLASSES.put("applicationVersion",		FuncApplicationVersion.class);
		FUNCTION_CLASSES.put("applicationDate",			FuncApplicationDate.class);
		FUNCTION_CLASSES.put("today",					FuncToday.class);
		FUNCTION_CLASSES.put("runOnClient",				FuncRunOnClient.class);
		FUNCTION_CLASSES.put("select",					FuncSelect.class);
		FUNCTION_CLASSES.put("enum",					FuncEnum.class);
		FUNCTION_CLASSES.put("pad", 					FuncPad.class);
		FUNCTION_CLASSES.put("preference", 				FuncPreference.class);
		FUNCTION_CLASSES.put("majorVersion",			FuncMajorVersion.class);
		FUNCTION_CLASSES.put("recalculate",				FuncRecalculate.class);
		FUNCTION_CLASSES.put("formPageHasContent",		FuncFormPageHasContent.class);
		FUNCTION_CLASSES.put("formHasContent",			FuncFormHasContent.class);
		FUNCTION_CLASSES.put("wizardStateHasContent",	FuncWizardStateHasContent.class);
		FUNCTION_CLASSES.put("wizardStateEnabled",		FuncWizardStateEnabled.class);
		FUNCTION_CLASSES.put("wizardStateDialogId",		FuncWizardStateDialogId.class);
		FUNCTION_CLASSES.put("wizardStateSubjectTitle",	FuncWizardStateSubjectTitle.class);
		FUNCTION_CLASSES.put("wizardCurrentStateId",	FuncWizardCurrentStateId.class);
		FUNCTION_CLASSES.put("dialogTitle",				FuncDialogTitle.class);
		FUNCTION_CLASSES.put("uniqueId",				FuncUniqueId.class);
		FUNCTION_CLASSES.put("context",					FuncContext.class);
		FUNCTION_CLASSES.put("daysBetweenDates",		FuncDaysBetweenDates.class);
		FUNCTION_CLASSES.put("days360",					FuncDays360.class);
		FUNCTION_CLASSES.put("hasNotes",				FuncHasNotes.class);
		FUNCTION_CLASSES.put("hasVouchers",				FuncHasVouchers.class);
		FUNCTION_CLASSES.put("isEmpty",					FuncIsEmpty.class);
		FUNCTION_CLASSES.put("dateBefore",				FuncDateBefore.class);
		FUNCTION_CLASSES.put("dateAfter",				FuncDateAfter.class);
		FUNCTION_CLASSES.put("monthsBetweenDates",		FuncMonthsBetweenDates.class);
		FUNCTION_CLASSES.put("contains",				FuncContains.class);
		FUNCTION_CLASSES.put("containsIgnoreCase",		FuncContainsIgnoreCase.class);
		FUNCTION_CLASSES.put("join", 					FuncJoin.class);
		FUNCTION_CLASSES.put("systemProperty", 			FuncSystemProperty.class);
		FUNCTION_CLASSES.put("format",					FuncFormat.class);
		FUNCTION_CLASSES.put("buildInfo",				FuncBuildInfo.class);
		FUNCTION_CLASSES.put("hasEntry",				FuncHasEntry.class);
		FUNCTION_CLASSES.put("enumContains",			FuncEnumContains.class);
		FUNCTION_CLASSES.put("taxPeriodFraction",		FuncTaxPeriodFraction.class);
		FUNCTION_CLASSES.put("hasMandatory", 			FuncHasMandatory.class);
		FUNCTION_CLASSES.put("additionalVersionProperty",	FuncAdditionalVersionProperty.class);
	}

	public DefaultExpressionParser() {
		tokenizer = new Tokenizer();
	}
	
	public DefaultExpressionParser(Map<String, Class<IFunction>> customFunctionClasses) {
		this();
		this.customFunctionClasses = customFunctionClasses;
	}

	/* (non-Javadoc)
	 * @see com.calbetra.expression.ExpressionParser#parseExpression(java.lang.String)
	 */
	@Override
	public IExpression parseExpression(String input) throws ParseError {
		tokenizer.setInput(input);
		IExpression result = parseExpression();
		checkEnd();
		return result;
	}
	
	@Override
	public IModelReference parseReference(String input) throws ParseError {
		tokenizer.setInput(input);
		// The name token is consumed here because parseReference reads the name back as the
		// previous token's text.
		expectToken(IDENT);
		IExpression result = parseReference();
		checkEnd();
		return (IModelReference) result;
	}

	/**
	 * Any token left after a complete parse is an error, for example the second identifier in "a
	 * b"; the switch has only a default branch, so every token type is rejected.
	 */
	private void checkEnd() throws ParseError {
		if (tokenizer.hasNext()) {
			switch(tokenizer.peek()) {
			default:
				throw new ParseError(
						"unexpected extra characters found " + tokenizer.peek().getLabel() +
						" in input string '" + tokenizer.getInput() + "'",
						currentInput(),
						currentPosition()
				);
			}
		}
	}
	
	private IExpression parseExpression() throws ParseError{
		return parseOperators(parseOperand(), 0);
	}
	
	/**
	 * Precedence climbing: folds operators ranked at least minPrecedence into operand from left to
	 * right, and first folds any strictly higher-ranked operator that follows into the right
	 * operand by recursion. For 1 + 2 * 3, if ASTERISK ranks above PLUS, the result is OpAdd(1,
	 * OpMultiply(2, 3)); for a - b - c the equal ranks fail the strict test, giving
	 * OpSubtract(OpSubtract(a, b), c).
	 */
	private IExpression parseOperators(IExpression operand, int minPrecedence) throws ParseError {
		TokenType operator = tokenizer.peek();
		while (operator != null && operator.getPrecedence() >= minPrecedence) {
			operator = tokenizer.next();
			IExpression nextOperand = parseOperand();
			TokenType nextOpCandidate = tokenizer.peek();
			while (nextOpCandidate != null && nextOpCandidate.getPrecedence() > operator.getPrecedence()) {
				nextOperand = parseOperators(nextOperand, nextOpCandidate.getPrecedence());
				nextOpCandidate = tokenizer.peek();
			}
			operand = createOperator(operand, operator, nextOperand);
			operator = tokenizer.peek();
		}
		return operand;
	}

	/**
	 * Maps each binary operator token to its node, keeping left and right in source order.
	 */
	private final IExpression createOperator(IExpression left, TokenType operator, IExpression right) throws ParseError {
		switch (operator) {
		case PLUS:
			return new OpAdd(left, right);
		case MINUS:
			return new OpSubtract(left, right);
		case OR:
			return new OpOr(left, right);
		case ASTERISK:
			return new OpMultiply(left, right);
		case DIV:
			return new OpDivide(left, right);
		case AND:
			return new OpAnd(left, right);
		case EQUAL:
			return new OpEqual(left, right);
		case NOT_EQUAL:
			return new OpNotEqual(left, right);
		case SMALLER:
			return new OpSmaller(left, right);
		case SMALLER_EQUAL:
			return new OpSmallerEqual(left, right);
		case GREATER:
			return new OpGreater(left, right);
		case GREATER_EQUAL:
			return new OpGreaterEqual(left, right);
		default:
			return null;
		}
	}

	private final IExpression parseOperand()  throws ParseError {
		// peekExpected limits the first token to those that can start an operand and throws
		// ParseError otherwise, so the switch below sees only these types.
		TokenType current = peekExpected(IDENT, INT_LITERAL, FLOAT_LITERAL, STRING_LITERAL, DATE_LITERAL, TRUE, FALSE, MINUS, NULL, LEFT_BRACKET, NOT, DOLLAR);
		switch (current) {
		case NULL:
			expectToken(NULL);
			return new OpNull();
		// Negation binds to the single following operand, not to an operator chain: NOT a AND b
		// parses as OpAnd(OpNot(a), b).
		case NOT:
			tokenizer.next();
			return new OpNot(parseOperand());
		// A leading minus is accepted only before a numeric literal and becomes that literal's
		// negative flag; a minus before an identifier or bracket throws ParseError.
		case MINUS:
			tokenizer.next();
			peekExpected(INT_LITERAL, FLOAT_LITERAL);
			switch (tokenizer.peek()) {
			case INT_LITERAL:
				return parseIntLiteral(true);
			case FLOAT_LITERAL:
				return parseFloatLiteral(true);
			}
			break;
		case INT_LITERAL:
			return parseIntLiteral(false);
		case FLOAT_LITERAL:
			return parseFloatLiteral(false);
		// The identifier is consumed first; a following left bracket makes it a function call,
		// anything else a model reference, and both read the name back as the previous token.
		case IDENT:
			tokenizer.next();
			if (tokenizer.peek() == LEFT_BRACKET) {
				return parseFunctionCall();
			}
			else {
				return parseReference();
			}
		case STRING_LITERAL:
			return parseStringLiteral();
		case DATE_LITERAL:
			return parseDateLiteral();
		case TRUE:
			return parseBooleanLiteral(true);
		case FALSE:
			return parseBooleanLiteral(false);
		// The bracketed subexpression starts again at precedence zero and is kept as an OpBracket
		// node.
		case LEFT_BRACKET:
			expectToken(LEFT_BRACKET);
			IExpression result = parseExpression();
			expectToken(RIGHT_BRACKET);
			return new OpBracket(result);
		case DOLLAR:
			// source table id
			expectToken(DOLLAR);
			return new OpSourceTableId();
		}
		return null;
	}
	
	private final IExpression parseIntLiteral(boolean negative) throws ParseError {
		expectToken(INT_LITERAL);
		return new OpIntConst(tokenizer.getPreviousText(), negative);
	}
	
	private final IExpression parseBooleanLiteral(boolean value) throws ParseError {
		expectToken(TRUE, FALSE);
		return new OpBooleanConst(value);
	}
	
	private final IExpression parseFloatLiteral(boolean negative) throws ParseError {
		expectToken(FLOAT_LITERAL);
		return new OpFloatConst(tokenizer.getPreviousText(), negative);
	}
	
	private final IExpression parseStringLiteral() throws ParseError {
		expectToken(STRING_LITERAL);
		return new OpStringConst(tokenizer.getPreviousText());
	}
	
	private final IExpression parseDateLiteral() throws ParseError {
		expectToken(DATE_LITERAL);
		return new OpDateConst(tokenizer.getPreviousText());
	}
	
	/**
	 * Each loop round consumes the opening bracket or a comma, then parses one argument. For
	 * max(1, 2): ( is consumed and 1 parsed, then the comma is consumed and 2 parsed, then the
	 * loop stops at ). The empty-list check applies only before the first argument, so a trailing
	 * comma as in max(1,) fails inside parseExpression.
	 */
	private final IExpression parseFunctionCall() throws ParseError {
		String function = tokenizer.getPreviousText();
		// Only checks; the left bracket is consumed inside the loop.
		peekExpected(LEFT_BRACKET);
		List<IExpression> parameters = new ArrayList<IExpression>();
		while (tokenizer.peek() != RIGHT_BRACKET) {
			tokenizer.next();
			if (parameters.isEmpty() && tokenizer.peek() == RIGHT_BRACKET) {
				// support for functions called without arguments: "function()"
				break;
			}
			parameters.add(parseExpression());
			peekExpected(COMMA, RIGHT_BRACKET);
		}
		expectToken(RIGHT_BRACKET);
		// find the function class
		IFunction functionClass = lookupBuiltin(function);
		// Custom functions are tried only when no built-in matches; reflection failures while
		// creating one become ParseErrors at the current position.
		if (functionClass == null) {
			try {
				functionClass = lookupCustom(function);
			} catch (InstantiationException e) {
				throw new ParseError(e.getMessage(), currentInput(), currentPosition());
			} catch (IllegalAccessException e) {
				throw new ParseError(e.getMessage(), currentInput(), currentPosition());
			}
		}
		if (functionClass != null) {
			// The new instance receives this parser and its parsed arguments; initialize may
			// itself throw ParseError for an invalid argument list.
			functionClass.initialize(this, parameters);
			return functionClass;
		}
		else {
			throw new ParseError(
					"Unknown function: " + function,
					currentInput(),
					currentPosition()
			);
		}
	}
	
	/**
	 * Builds a reference from the identifier just consumed, an optional curly context list and an
	 * optional .property suffix: a{+t[1]}.value yields an OpReference with name a, a
	 * ContextSegmentOverflow for t with index 1, and property value.
	 */
	private final IExpression parseReference() throws ParseError {
		String name = tokenizer.getPreviousText();
		ContextOperation context = null;
		String property = null;
		if (tokenizer.peek() == LEFT_CURLY) {
			context = parseContextList();
		}
		if (tokenizer.peek() == DOT) {
			expectToken(DOT);
			expectToken(IDENT);
			property = tokenizer.getPreviousText();
		}
		return new OpReference(name, context, property);
	}
	
	@Override
	public ContextOperation parseContextOperation(String input) throws ParseError {
		tokenizer.setInput(input);
		ContextOperation result = parseContextList();
		checkEnd();
		return result;
	}

	/**
	 * Each round consumes the { or a comma and parses one segment, linked after the one before, so
	 * the first segment heads the chain and is returned. For {+a, -b}, b becomes the parent of a
	 * and a the child of b, and a is returned. An empty {} fails, because the loop consumes { and
	 * then finds no segment operator.
	 */
	protected ContextOperation parseContextList() throws ParseError {
		peekExpected(LEFT_CURLY);
		ContextOperation result = null, current = null;
		while (tokenizer.peek() != RIGHT_CURLY) {
			expectToken(LEFT_CURLY, COMMA);
			current = parseContextSegment(current);
			if (result == null) {
				result = current;
			}
			peekExpected(COMMA, RIGHT_CURLY);
		}
		expectToken(RIGHT_CURLY);
		return result;
	}
	
	/**
	 * Reads the operator (+, - or $) and a table name, then for + an optional .all modifier and
	 * either a square-bracket index, range or [^], or an optional filter in round brackets. Every
	 * case links the new segment and previous in both directions before returning it.
	 */
	private final ContextOperation parseContextSegment(ContextOperation previous) throws ParseError {
		TokenType op = expectToken(PLUS, MINUS, DOLLAR);
		expectToken(IDENT);
		String name = tokenizer.getPreviousText();
		// Stays true unless .all is given and is passed to setEnabled in both + forms; - and $
		// segments never call setEnabled.
		boolean allMarker = true;
		switch (op) {
		case PLUS:
			if (tokenizer.peek() == DOT) {
				expectToken(DOT);
				expectToken(IDENT);
				String modifier = tokenizer.getPreviousText();
				// all is the only modifier recognised; any other identifier is a ParseError.
				if (!"all".equals(modifier)) {
					throw new ParseError(
							"Add context operation: unknown table modifier '" + modifier + "'. Recognized modifiers are: " + "all",
							currentInput(),
							currentPosition());
				}
				allMarker = false;
			}
			if (tokenizer.peek() == LEFT_SQUARE) {
				expectToken(LEFT_SQUARE);
				ContextOperation result;
				if (tokenizer.peek() == OVERFLOW) {
					expectToken(OVERFLOW);
					// case table[^]
					result = new ContextSegmentOverflowAll(name);
				}
				else {
					// The index or range start is a full expression, so t[i + 1] or t[i:j] is
					// accepted.
					IExpression value = parseExpression();
					if (tokenizer.peek() == COLON) {
						expectToken(COLON);
						// A ] directly after the colon leaves the range open-ended, built from the
						// start value only.
						if (tokenizer.peek() == RIGHT_SQUARE) {
							// case table[value:]
							result = new RangeContextExpression(name, value);
						}
						else {
							IExpression value2 = parseExpression();
							// case table[value:value2]
							result = new RangeContextExpression(name, value, value2);
						}
					}
					else {
						// case table[value]
						result = new ContextSegmentOverflow(name, value);
					}
				}
				expectToken(RIGHT_SQUARE);
				// The new segment is set as the parent of the segment parsed before it; every
				// segment kind repeats this linking.
				if (previous != null) {
					previous.setParent(result);
				}
				result.setEnabled(allMarker);
				result.setChild(previous);
				return result;
			}
			else {
				IExpression filter = null;
				if (tokenizer.peek() == LEFT_BRACKET) {
					// case table(expr)
					expectToken(LEFT_BRACKET);
					filter = parseExpression();
					expectToken(RIGHT_BRACKET);
				}
				// case table // case table(expr)
				ContextFilter result = new ContextFilter(name, filter);
				if (previous != null) {
					previous.setParent(result);
				}
				result.setEnabled(allMarker);
				result.setChild(previous);
				return result;
			}
		// An exclusion takes no modifier or brackets; such text after the name fails at the next
		// peekExpected in parseContextList.
		case MINUS:
			// case -table
			ContextSegmentExclusion result = new ContextSegmentExclusion(name);
			if (previous != null) {
				previous.setParent(result);
			}
			result.setChild(previous);
			return result;
		case DOLLAR:
			// case $document
			ContextNodeReference nodeRef = new ContextNodeReference(currentContext(), name);
			if (previous != null) {
				previous.setParent(nodeRef);
			}
			nodeRef.setChild(previous);
			return nodeRef;
		}
		return null;
	}
	
	/**
	 * Instantiates the mapped class by name through ClassInstantiator, or returns null for an
	 * unknown name.
	 */
	private final IFunction lookupBuiltin(String function) {
		Class<? extends IFunction> functionClass = FUNCTION_CLASSES.get(function);
		if (functionClass !=  null) {
			return (IFunction) ClassInstantiator.instantiate(functionClass.getName());
		}
		return null;
	}
	
	/**
	 * Creates the class through its no-argument constructor; null when no custom map is set or the
	 * name is absent.
	 */
	private final IFunction lookupCustom(String function) throws InstantiationException, IllegalAccessException {
		if (customFunctionClasses != null) {
			Class<IFunction> functionClass = customFunctionClasses.get(function);
			if (functionClass != null) {
				return functionClass.newInstance();
			}
		}
		return null;
	}
	
	/**
	 * Returns the next token without consuming it if it is one of the allowed types; ParseError
	 * otherwise.
	 */
	private final TokenType peekExpected(TokenType... types) throws ParseError {
		TokenType current = tokenizer.peek();
		for (TokenType t : types) {
			if (t == current) {
				return current;
			}
		}
		throw new ParseError(
				describeTokens(types) + " expected, found '" +
				tokenizer.getCurrentText() + "' in input string '" + 
				tokenizer.getInput() + "'",
				currentInput(), currentPosition());
	}
	
	/**
	 * Like peekExpected but consumes the token, so on success the tokenizer has moved past it and
	 * its text is the previous text.
	 */
	private final TokenType expectToken(TokenType... types) throws ParseError {
		TokenType current = tokenizer.next();
		for (TokenType t : types) {
			if (t == current) {
				return current;
			}
		}
		throw new ParseError(
				describeTokens(types) + " expected, found '" +
				tokenizer.getCurrentText() + "' in input string '" + 
				tokenizer.getInput() + "'",
				currentInput(), currentPosition());
	}
	
	/**
	 * One type gives its label alone, two or more give "one of (label, label)"; at least one type
	 * is required, which every caller passes.
	 */
	private String describeTokens(TokenType ... tokens) {
		StringBuffer result = new StringBuffer();
		if (tokens.length > 1) {
			result.append("one of (");
		}
		result.append(tokens[0].getLabel());
		for (int i = 1; i < tokens.length; i++) {
			result.append(", ");
			result.append(tokens[i].getLabel());
		}
		if (tokens.length > 1) {
			result.append(")");
		}
		return result.toString();
	}
	
	/**
	 * @return the raw input string
	 */
	public String currentInput() {
		return tokenizer.getInput();
	}
	
	/**
	 * @return current position in input string
	 */
	public int currentPosition() {
		return tokenizer.getPosition();
	}

	/**
	 * Pushes the name of the expression source being processed.
	 */
	@Override
	public void setExpressionSource(String name) {
		// Each push should be matched by a later reset; $ segments parsed in between use this
		// name.
		contextStack.push(name);
	}

	/**
	 * Removes the most recently pushed expression source.
	 */
	@Override
	public void reset() {
		// Popping an empty stack throws EmptyStackException, so reset must follow a
		// setExpressionSource.
		contextStack.pop(); 
	}

	/**
	 * Returns the expression source currently in process. This can be used
	 * when resolving references during the construction phase of an expression.
	 *
	 */
	protected String currentContext() {
		return contextStack.peek();
	}
}
