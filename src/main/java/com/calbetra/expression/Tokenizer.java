/*
 * Splits an expression string into tokens, keeping one token of lookahead. setInput scans the
 * first token; next returns it and scans the following one, and peek returns it without advancing.
 * The scanner never throws: setError stores a ParseError, and the following next or peek throws
 * it. position is the index of the next unread character. tokenStart and tokenEnd bound the
 * lookahead token's text, and previousStart and previousEnd bound the token last returned by next.
 * setInput must be called before any other method.
 */
package com.calbetra.expression;

/** A simple, non-reentrant tokenizer for expressions. */
public final class Tokenizer {
	private String input;
	private int position;
	private int lineNumber;
	private int tokenStart;
	private int tokenEnd;
	private int previousStart;
	private int previousEnd;
	private TokenType nextToken;
	private ParseError  pendingError;
	
	/**
	 * nextChar and peekChar return this past the end of input, so a literal '\0' in the input also
	 * stops scanning like end of input.
	 */
	private final static char NUL_CHAR = '\0';

	public final static String TRUE_TERMINAL = "true";
	public final static String FALSE_TERMINAL = "false";	
	public final static String NULL_TERMINAL = "null";
	public final static String DIV_TERMINAL = "div";	
	
	public Tokenizer() {
	}

	public final void setInput(String  input) {
		this.input = input;
		this.position = 0;
		this.lineNumber = 0;
		this.tokenStart = 0;
		this.tokenEnd = 0;
		this.pendingError = null;
		// The lookahead is scanned at once, so an error in the first token is already pending
		// before the first next or peek.
		nextToken = scanToken();
	}

	/** Returns the text of the token before the current token, or null if its end lies before its start. */
	public final String getPreviousText() {
		// Equal bounds give "" (for example the empty literal ''). End before start gives null, as
		// for a lone unterminated quote, where start is 1 and end is 0.
		if (previousEnd == previousStart) {
			return "";
		}
		else if (previousEnd > previousStart) {
			return input.substring(previousStart, previousEnd);	
		}
		else {
			return null;
		}
	}
	
	/** Returns the text of the current token. */
	public final String getCurrentText() {
		// Only identifier, number and string scans set these bounds; symbol tokens such as PLUS
		// leave them as they were.
		if (tokenEnd == tokenStart) {
			return "";
		}
		else if (tokenEnd > tokenStart) {
			return input.substring(tokenStart, tokenEnd);	
		}
		else {
			return null;
		}
	}	

	public final TokenType next() throws ParseError {
		// The error is cleared as it is thrown, so the following next returns the UNKNOWN token
		// that was scanned with it.
		if (pendingError != null) {
			ParseError  err  = pendingError;
			pendingError = null;
			throw err;
		}
		TokenType result = nextToken;
		// Saves the bounds of the token being returned, so getPreviousText still shows its text
		// after the lookahead moves on.
		previousStart = tokenStart;
		previousEnd = tokenEnd;		
		nextToken = scanToken();
		return result;
	}

	public final TokenType peek() throws ParseError {
		// Unlike next, peek leaves the error pending, so repeated peeks keep throwing the same
		// error.
		if (pendingError != null) {
			throw pendingError;
		}
		return nextToken;
	}

	public final boolean hasNext() {
		// Does not look at pendingError; a pending error surfaces only through next or peek.
		return nextToken != TokenType.EOF;
	}

	private final TokenType scanIdentifier(char firstChar) {
		// scanToken has already consumed firstChar with nextChar, so its index is position - 1.
		tokenStart = position - 1;
		char ch = firstChar;
		// An identifier must start with an ASCII letter and may go on with letters, digits and
		// underscores. Any other character the default branch sends here, such as '_' or '@', is
		// rejected.
		if (((ch >= 'A') && (ch <= 'Z')) ||
		    ((ch >= 'a') && (ch <= 'z'))) {
			ch = nextChar();
			while (true) {
				if (((ch >= 'A') && (ch <= 'Z')) ||
					((ch >= 'a') && (ch <= 'z'))) {
					ch = nextChar();
				}
				else if ((ch >= '0') && (ch <= '9')) {
					ch = nextChar();
				}
				else if (ch == '_') {
					ch = nextChar();
				}
				else {
					break;
				}
			}
			// The loop reads one character past the word, so stepping back leaves that character
			// for the next scan. At end of input nextChar did not advance, so there is nothing to
			// step back.
			if (ch != NUL_CHAR) {
				position--;
			}
			tokenEnd = position;
			// Keywords are compared exactly and case-sensitively against the whole word, so
			// "trueValue" and "True" stay IDENT.
			if (firstChar == 't' || firstChar == 'f' || firstChar == 'n' || firstChar == 'd' || firstChar == 'i') {
				String currentText = getCurrentText();
				if (Tokenizer.TRUE_TERMINAL.equals(currentText))
					return TokenType.TRUE;
				if (Tokenizer.FALSE_TERMINAL.equals(currentText))
					return TokenType.FALSE;
				if (Tokenizer.NULL_TERMINAL.equals(currentText))
					return TokenType.NULL;
				if (Tokenizer.DIV_TERMINAL.equals(currentText))
					return TokenType.DIV;
			}
			return TokenType.IDENT;
		}
		else {
			// The token text is empty, and the error position lies just after the rejected
			// character.
			tokenEnd = tokenStart;
			setError("ident must begin with a letter");
			return TokenType.UNKNOWN;
		}
	}

	private final TokenType scanNumber(char firstChar) {
		tokenStart = position - 1;
		int dotCount = (firstChar == '.') ? 1 : 0;
		char ch = nextChar();
		while (true) {
			if ((ch >= '0') && (ch <= '9')) {
				ch = nextChar();
			}
			else if (ch == '.') {
				dotCount++;
				ch = nextChar();
			}
			else {
				break;
			}
		}
		if (ch != NUL_CHAR) {
			position--;
		}
		tokenEnd = position;
		// The dot count picks the literal kind: "12" is an INT_LITERAL, "1.5" or "1." is a
		// FLOAT_LITERAL, and "1.2.3" is a DATE_LITERAL. Three or more dots give UNKNOWN with a
		// pending error. Digits between the dots are not checked further.
		switch (dotCount) {
			case 0:
				return TokenType.INT_LITERAL;
			case 1:
				return TokenType.FLOAT_LITERAL;
			case 2:
				return TokenType.DATE_LITERAL;
			default:
				setError("number with " + dotCount + " dots is not a valid number or date");
				return TokenType.UNKNOWN;
		}
	}

	private final void scanStringLiteral() {
		// The bounds fall after the opening quote and before the closing one, so the text excludes
		// the quotes. The first quote ends the literal, and there is no escape for a quote inside
		// it.
		tokenStart = position;
		char ch = nextChar();
		while (ch != '\'') {
			ch = nextChar();
			if (ch == NUL_CHAR) {
				setError("missing closing ' in string literal");
				break;
			}
		}
		tokenEnd = position - 1;
	}

	private TokenType scanToken() {
		char ch = nextChar();
		// Only space, tab and newline are skipped; every other character decides the token type.
		while (ch != NUL_CHAR) {
			switch (ch) {
			case ' ':
			case '\t': {
					ch = nextChar();
				}
				break;
			case '\n': {
					// Counts newlines passed, starting at 0 for the first line.
					lineNumber++;
					ch = nextChar();
				}
				break;
			case '\'': {
					scanStringLiteral();
					return TokenType.STRING_LITERAL;
				}
			case ':': {
					return TokenType.COLON;
				}
			case '+': {
					return TokenType.PLUS;
				}
			case '-': {
					return TokenType.MINUS;
				}
			case '=': {
					// The second character of a two-character operator is consumed with skipChar.
					// A single '=' is not an operator and sets an error.
					if (peekChar() == '=') {
						skipChar();
						return TokenType.EQUAL;
					}
					else {
						setError("unknown symbol =");
						return TokenType.UNKNOWN;
					}

				}
			case '<': {
					if (peekChar() == '=') {
						skipChar();
						return TokenType.SMALLER_EQUAL;
					}
					else {
						return TokenType.SMALLER;
					}
				}
			case '>': {
					if (peekChar() == '=') {
						skipChar();
						return TokenType.GREATER_EQUAL;
					}
					else {
						return TokenType.GREATER;
					}
				}
			case '(': {
					return TokenType.LEFT_BRACKET;
				}
			case ')': {
					return TokenType.RIGHT_BRACKET;
				}
			case '*': {
					return TokenType.ASTERISK;
				}
			case '/': {
					return TokenType.SLASH;
				}
			case '.': {
					return TokenType.DOT;
				}
			case '$': {
					return TokenType.DOLLAR;
				}
			case '&': {
					return TokenType.AND;
				}
			case '|': {
					return TokenType.OR;
				}
			case '!': {
					if (peekChar() == '=') {
						skipChar();
						return TokenType.NOT_EQUAL;
					}
					else {
						return TokenType.NOT;
					}
				}
			case ',': {
					return TokenType.COMMA;
				}
			case '{': {
					return TokenType.LEFT_CURLY;
				}
			case '}': {
					return TokenType.RIGHT_CURLY;
				}
			case '[': {
					return TokenType.LEFT_SQUARE;
				}
			case ']': {
					return TokenType.RIGHT_SQUARE;
				}
			case '^': {
					return TokenType.OVERFLOW;
				}

			// Digits start a number; everything else, including non-ASCII letters, goes to
			// scanIdentifier.
			default: {
					if ((ch >= '0') && (ch <= '9')) {
						return scanNumber(ch);
					}
					else {
						return scanIdentifier(ch);
					}
				}
			}
		}
		// Reached only when the input runs out or a '\0' is read; EOF makes hasNext false.
		return TokenType.EOF;
	}

	private void setError(String  errorString) {
		// The position is the cursor when the problem is found, which can be past the start of the
		// offending token.
		pendingError = new ParseError(errorString, input, position);
	}

	private final char nextChar() {
		try {
			char result = input.charAt(position);
			position++;
			return result;
		}
		catch (StringIndexOutOfBoundsException exc) {
			// position is not advanced here, so reads at the end keep returning NUL_CHAR and
			// position never passes input.length().
			return NUL_CHAR;
		}
	}

	private final char peekChar() {
		try {
			return input.charAt(position);
		}
		catch (StringIndexOutOfBoundsException exc) {
			return NUL_CHAR;
		}
	}

	private final void skipChar() {
		position++;
	}

	public int getPosition() {
		return position;
	}

	public String getInput() {
		return input;
	}

	public int getLineNumber() {
		return lineNumber;
	}

	/**
	 * Each token kind carries a display label and a precedence. Kinds built with the one-argument
	 * constructor get -1, SLASH included. The rest are AND and OR at 0, the comparisons at 1, PLUS
	 * and MINUS at 2, ASTERISK and DIV at 3, and NOT at 4.
	 */
	public static enum TokenType {
		UNKNOWN("<unknown>"),
		EOF("<EOF>"),
		EQUAL("'='", 1),
		NOT("'!'", 4),
		SMALLER("'<'", 1),
		GREATER("'>'", 1),

			NOT_EQUAL("'!='", 1), SMALLER_EQUAL("'<='", 1), GREATER_EQUAL("'>='", 1), TRUE("true"), FALSE("false"),
			PLUS("'+'", 2), MINUS("'-'", 2),
			ASTERISK("'*'", 3), SLASH("'/'"), DIV(DIV_TERMINAL, 3),
			AND("'&'", 0),
			OR("'|'", 0),
			STRING_LITERAL("<string-literal>"),
			INT_LITERAL("<int-literal>"), FLOAT_LITERAL("<float-literal>"), DATE_LITERAL("<date-literal>"),
			IDENT("<ident>"), DOLLAR("'$'"), LEFT_BRACKET("'('"), RIGHT_BRACKET("')'"),
			LEFT_CURLY("'{'"), RIGHT_CURLY("'}'"),
			LEFT_SQUARE("'['"), RIGHT_SQUARE("']'"),
			COMMA("','"),
			OVERFLOW("'^'"),
			DOT("'.'"), COLON("':'"), 
			NULL("null");

		private final String  label;
		private final int precedence;

		private TokenType(String  label) {
			// -1 marks a token kind that has no precedence.
			this(label, -1);
		}
		
		private TokenType(String  label, int precedence) {
			this.label = label;
			this.precedence = precedence;
		}

		public final String  getLabel() {
			return label;
		}

		public final int getPrecedence() {
			return precedence;
		}
	}
}
