/*
 * Runs the expression language against one shared document filled in registerAndFill. That
 * document holds income, name, three children aged 5, 20 and 10, three expense rows, and a flag
 * entry. Each test compiles source text with the registered profile's parser through compile or
 * ExpressionCompiler and evaluates it at the global context or at one of the stored rows. Several
 * tests change document values or registry settings and set them back, because later tests read
 * the same static document. The @AfterAll method resets the registry settings.
 */
package com.calbetra.expression;

import static org.junit.jupiter.api.Assertions.*;

import com.calbetra.core.AbstractVersion;
import com.calbetra.core.ProductResources;
import com.calbetra.core.ProfileRegistry;
import com.calbetra.data.Context;
import com.calbetra.data.ContextKey;
import com.calbetra.data.DefaultDocument;
import com.calbetra.data.Document;
import com.calbetra.data.MapContext;
import com.calbetra.event.ChangeEvent;
import com.calbetra.event.ChangeSource;
import com.calbetra.event.Dependent;
import com.calbetra.model.DictionaryNode;
import com.calbetra.model.ModelConfiguration;
import com.calbetra.model.ModelInstance.UpdateFlags;
import com.calbetra.model.jaxb.AbstractBasicTableNode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The jobs of the expression language, run as a caller does: the parser comes from the registered
 * sample version, the model from getModel(), the document is initialised by the model.
 */
class ExpressionJobsTest {

	private static AbstractVersion version;
	private static ModelConfiguration model;
	/**
	 * Shared by all tests, so any test that changes a value must restore it for the others.
	 */
	private static Document doc;
	/** rows of children: Anna 5, Ben 20, Cleo 10 */
	private static Context row0, row1, row2;

	@BeforeAll
	static void registerAndFill() throws Exception {
		ProfileRegistry.registerAll("sample");
		version = (AbstractVersion) ProfileRegistry.find("sample");
		model = version.getModel();
		doc = new DefaultDocument();
		model.initialize(doc);
		set(MapContext.GLOBAL, "income", 1234.5);
		set(MapContext.GLOBAL, "name", "Muster");
		// initialize already created one row, so only two more are appended.
		AbstractBasicTableNode children = (AbstractBasicTableNode) model.getNode("children");
		row0 = children.getEntryContexts(doc, MapContext.GLOBAL).get(0);
		row1 = children.appendRow(doc, MapContext.GLOBAL, new ChangeEvent());
		row2 = children.appendRow(doc, MapContext.GLOBAL, new ChangeEvent());
		set(row0, "childName", "Anna");
		set(row0, "childAge", 5L);
		set(row1, "childName", "Ben");
		set(row1, "childAge", 20L);
		set(row2, "childName", "Cleo");
		set(row2, "childAge", 10L);
		AbstractBasicTableNode expenses = (AbstractBasicTableNode) model.getNode("expenses");
		// The amounts add up to 119.75, the sum that the expenses checks expect.
		for (double amount : new double[] { 100.0, 12.5, 7.25 }) {
			set(expenses.appendRow(doc, MapContext.GLOBAL, new ChangeEvent()), "expenseAmount", amount);
		}
		((DictionaryNode) model.getNode("flags")).putValue(doc, MapContext.GLOBAL, "A", "flagValue", Boolean.TRUE,
				new ChangeEvent(), UpdateFlags.USER);
	}

	@AfterAll
	static void clear() {
		// Undoes the global settings made in applicationValuesReadTheirSources, so other test
		// classes see defaults.
		ProfileRegistry.clear();
		ProfileRegistry.setApplicationName(null);
		ProfileRegistry.setApplicationVersion(null);
		ProfileRegistry.setCalendar(null);
		ProfileRegistry.setFkVersion(null);
		ProfileRegistry.setRunOnClient(true);
		ProfileRegistry.putProperty("edition", null);
	}

	private static void set(Context ctx, String id, Object value) throws Exception {
		model.updateValue(doc, ctx, id, value, new ChangeEvent(), UpdateFlags.USER);
	}

	/**
	 * Returns null when the text does not compile, as the syntax error test relies on.
	 */
	private static IExpression compile(String expression) {
		return ExpressionCompiler.compileExpression(model, version.getExpressionContext().getParser(), expression);
	}

	private static Object eval(String expression, Context ctx) {
		IExpression compiled = compile(expression);
		// The expression itself is the failure message, so a failed compile names its input.
		assertNotNull(compiled, expression);
		return compiled.evaluate(doc, ctx);
	}

	private static Object eval(String expression) {
		return eval(expression, MapContext.GLOBAL);
	}

	private static Calendar date(int day, int month, int year) {
		// Takes a one-based month and converts it for GregorianCalendar, so date(1, 12, 2007) is 1
		// December 2007.
		return new GregorianCalendar(year, month - 1, day);
	}

	@Test
	void literalsAndOperatorsWithTheirPrecedence() {
		// Whole literals give a Long, decimals a Double, and d.m.yyyy text gives a Calendar.
		assertEquals(12L, eval("12"));
		assertEquals(-2.5, eval("-2.5"));
		assertEquals("abc", eval("'abc'"));
		assertEquals(date(1, 12, 2007), eval("1.12.2007"));
		assertEquals(Boolean.FALSE, eval("false"));
		assertNull(eval("null"));
		assertEquals(7L, eval("1 + 2 * 3"));
		assertEquals(9L, eval("(1 + 2) * 3"));
		assertEquals(5L, eval("10 - 2 - 3"));
		// div always divides in floating point, so 7 div 2 is 3.5, and dividing by zero gives null
		// instead of an exception.
		assertEquals(3.5, eval("7 div 2"));
		assertNull(eval("7 div 0"));
		assertEquals(Boolean.TRUE, eval("1 + 1 == 2 & 2 != 3"));
		// & and | share one level and fold from the left
		assertEquals(Boolean.FALSE, eval("true | false & false"));
		assertEquals(Boolean.TRUE, eval("!(2 < 1) & 1 < 2"));
		assertEquals(Boolean.FALSE, eval("2 < 1"));
		assertEquals(Boolean.TRUE, eval("'a' < 'b'"));
		assertEquals(Boolean.TRUE, eval("1.1.2024 < 2.1.2024"));
		// null counts as smaller than any value, so the comparison is not symmetric.
		assertEquals(Boolean.TRUE, eval("null < 1"));
		assertEquals(Boolean.FALSE, eval("1 < null"));
		// 3 >= 4 is false, and compared with false that gives true, so all three conjuncts hold.
		assertEquals(Boolean.TRUE, eval("2 <= 2 & 3 > 2 & 3 >= 4 == false"));
	}

	@Test
	void syntaxErrorsUnknownFunctionsAndReferencesCompileToNull() throws Exception {
		for (String bad : new String[] { "1 +", "foo(1)", "1 2", "a = b", "1.2.3.4", "'abc", "-income", "if(1, 2)",
				"nosuch + 1", "childAge{}" }) {
			// Each bad input compiles to null and does not throw: unclosed text, an unknown
			// function, a unary minus on a reference, too few arguments to if, and an unknown
			// name.
			assertNull(compile(bad), bad);
		}
		// The same fallback instance comes back for broken text, but null input gives null, not
		// the fallback.
		IExpression fallback = new OpNull();
		assertSame(fallback, ExpressionCompiler.compileExpressionOrDefault(model,
				version.getExpressionContext().getParser(), "foo(", fallback));
		assertNull(ExpressionCompiler.compileExpressionOrDefault(model, version.getExpressionContext().getParser(),
				null, fallback));
		// The checked variant throws ParseError where the unchecked one returns null.
		assertThrows(ParseError.class, () -> ExpressionCompiler.compileContextOperationChecked(model,
				version.getExpressionContext().getParser(), "{+children", true));
		assertNull(ExpressionCompiler.compileContextOperation(model, version.getExpressionContext().getParser(),
				"{+children"));
		// one parser compiles a whole model: an error met through peek does not outlast its input
		ExpressionParser reused = version.getExpressionContext().getParser();
		assertNull(ExpressionCompiler.compileExpression(model, reused, "1 + 'abc"));
		// The shared parser must not keep the error from the previous input.
		assertNotNull(ExpressionCompiler.compileExpression(model, reused, "12"), "the error of 1 + 'abc is thrown again");
	}

	@Test
	void controlFunctions() {
		assertEquals("a", eval("if(1 < 2, 'a', 'b')"));
		// switch counts from zero, so 1 picks 'b', and an index past the end gives null.
		assertEquals("b", eval("switch(1, 'a', 'b')"));
		assertNull(eval("switch(2, 'a', 'b')"));
		// select also counts from zero: row 1 holds age 20.
		assertEquals(20L, eval("select(childAge{+children}, 1)"));
		assertEquals(Boolean.TRUE, eval("in(3, 1, 2, 3)"));
		assertEquals(Boolean.TRUE, eval("isEmpty('  ')"));
		// With 'false' as the second argument, whitespace alone no longer counts as empty.
		assertEquals(Boolean.FALSE, eval("isEmpty('  ', 'false')"));
		assertEquals(Boolean.TRUE, eval("isZeroOrNull(0.0)"));
		assertNull(eval("zeroNull(0)"));
		assertEquals(0.5, eval("zeroNull(0.5)"));
		// married has no value, but its enumeration has entries; remarks is no enumerated string
		assertEquals(Boolean.TRUE, eval("hasEntry(married)"));
		assertEquals(Boolean.FALSE, eval("hasEntry(remarks)"));
		assertEquals(Boolean.TRUE, eval("contains('hello', 'ell')"));
		assertEquals(Boolean.TRUE, eval("containsIgnoreCase('Hello', 'ELL')"));
		// toString gives back the source text of the call.
		assertEquals("containsIgnoreCase('Hello', 'ELL')", compile("containsIgnoreCase('Hello', 'ELL')").toString());
		// name is stored upper-cased, so the 'MU' prefix matches.
		assertEquals(Boolean.TRUE, eval("startsWith(name, 'MU')"));
	}

	@Test
	void numberFunctions() {
		// 5 + 20 + 10 = 35.
		assertEquals(35L, eval("sum(childAge{+children})"));
		// rows from the overflow limit 1 on: 12.5 and 7.25, each as a whole number
		assertEquals(19, eval("overflowSum(expenseAmount)"));
		// The ages from row 1 on: 20 + 10 = 30, returned as an Integer.
		assertEquals(30, eval("overflowSum(childAge)"));
		assertEquals(2.5, eval("min(3, 2.5)"));
		// The larger operand keeps its own type, so 3 stays a Long.
		assertEquals(3L, eval("max(3, 2.5)"));
		assertEquals(4.0, eval("abs(-4)"));
		assertEquals(-4L, eval("neg(4)"));
		assertEquals(7L, eval("int(7.9)"));
		assertEquals(8.0, eval("ceil(7.1)"));
		assertEquals(8.0, eval("round(7.5)"));
		// Half values round away from zero: -2.5 becomes -3.0.
		assertEquals(-3.0, eval("roundCommercial(-2.5)"));
		// Rounds up to the next multiple of 5, so 7 becomes 10; trunc cuts 1234 down to a multiple
		// of 100.
		assertEquals(10L, eval("roundupto(7, 5)"));
		assertEquals(1200L, eval("trunc(1234, 100)"));
		assertEquals(0, eval("truncateNeg(-5)"));
		// Counts only the integer digits of 1234; the sign and fraction are ignored.
		assertEquals(4, eval("digits(-1234.56)"));
		assertEquals(1L, eval("mod(7, 3)"));
		assertEquals(3, eval("count(childAge{+children})"));
		// index is zero-based and displayIndex one-based; outside a row index gives -1.
		assertEquals(1L, eval("index(children)", row1));
		assertEquals(2L, eval("displayIndex(children)", row1));
		assertEquals(-1L, eval("index(children)"));
	}

	@Test
	void stringFunctions() {
		assertEquals("a1.5true", eval("concat('a', 1.5, true)"));
		// A separator next to the null is dropped, so only one ', ' remains.
		assertEquals("a, b", eval("smartConcat('a', ', ', null, ', ', 'b')"));
		assertEquals("Anna,Ben,Cleo", eval("join(childName{+children}, ',')"));
		assertEquals(5, eval("length('hello')"));
		assertEquals("bc", eval("substring('abcdef', 1, 3)"));
		assertEquals("007", eval("pad('7', '0', 0, 3)"));
		// '12.345' is cut to two decimals, giving 12.34, then left-padded with spaces to width 8.
		assertEquals("   12.34", eval("pad('12.345', ' ', 2, 8)"));
		assertEquals("001.15", eval("pad('1.15', '0', 2, 6)"));
		// An empty pad character must return the input unchanged; the preemptive timeout ends the
		// test if the call never returns.
		assertEquals("7", assertTimeoutPreemptively(Duration.ofSeconds(5), () -> eval("pad('7', '', 0, 3)")));
		assertEquals("A-007", eval("format('%s-%03d', 'A', 7)"));
		assertEquals("123.45.678.901", eval("formatAHV11('12345678901')"));
		assertEquals("756.1234.5678.90", eval("formatAHV13('7561234567890')"));
		assertEquals("CHE-123.456.789", eval("formatUID('123456789', true)"));
		assertEquals("123.456.789", eval("formatUID('123456789')"));
		// an integer node holds a Long; the digits stay, the grouping follows the locale
		assertEquals("2024", ((String) eval("formatStandardPattern(taxYear)")).replaceAll("\\D", ""));
		// The id keeps the given prefix and suffix, and a second call gives a different id.
		String id = (String) eval("uniqueId('a', 'b')");
		assertTrue(id.startsWith("a") && id.endsWith("b"), id);
		assertNotEquals(id, eval("uniqueId('a', 'b')"));
		// A row context renders as its table name and zero-based row number.
		assertEquals("{children=1}", eval("context()", row1));
	}

	@Test
	void dateFunctions() {
		assertEquals(date(1, 12, 2007), eval("date('1.12.2007')"));
		assertEquals(2007, eval("year(1.12.2007)"));
		assertEquals("2007-12-01", eval("dateToStr(1.12.2007, 'yyyy-MM-dd')"));
		assertEquals(Calendar.getInstance().get(Calendar.YEAR), eval("year(today())"));
		long now = System.currentTimeMillis();
		long then = ((Calendar) eval("currentDateTime()")).getTimeInMillis();
		assertTrue(Math.abs(then - now) < 60_000);
		// The later date comes first and the result is still positive: 31 days of January plus 29
		// of February 2024.
		assertEquals(60L, eval("daysBetweenDates(1.3.2024, 1.1.2024)"));
		// Both 31st days count as the 30th: (3 − 1) × 30 = 60. With false, the end day 31 is kept
		// because the start day is 15: 60 + 31 − 15 = 76.
		assertEquals(60.0, eval("days360(31.1.2024, 31.3.2024)"));
		assertEquals(76.0, eval("days360(15.1.2024, 31.3.2024, false)"));
		assertEquals(3, eval("monthsBetweenDates(1.1.2024, 31.3.2024)"));
		// Only complete months count, so starting on the 15th loses one month.
		assertEquals(2, eval("monthsBetweenDates(15.1.2024, 31.3.2024)"));
		assertEquals(Boolean.TRUE, eval("dateBefore(1.1.2024, 2.1.2024)"));
		assertEquals(Boolean.FALSE, eval("dateAfter(1.1.2024, 2.1.2024)"));
		// Half of 2024; a span that crosses into another year gives null.
		assertEquals(0.5, eval("taxPeriodFraction(1.1.2024, 30.6.2024)"));
		assertNull(eval("taxPeriodFraction(1.1.2024, 30.6.2025)"));
	}

	@Test
	void modelFunctions() {
		assertEquals(Boolean.TRUE, eval("get(flags, 'A', 'flagValue')"));
		// A missing dictionary key gives null, not an error.
		assertNull(eval("get(flags, 'B', 'flagValue')"));
		// deduction = income div 10, rounded to whole units
		assertEquals(123.0, eval("recalculate(deduction)"));
		assertEquals("sample", eval("majorVersion()"));
		assertEquals("single", eval("enum('maritalStatus', 'S')"));
		// The true argument picks the short text of the entry.
		assertEquals("s.", eval("enum('maritalStatus', 'S', true)"));
		assertEquals(Boolean.TRUE, eval("enumContains(yesno, 'Q', 'Y')"));
		assertEquals(Boolean.FALSE, eval("enumContains(yesno, 'Q')"));
	}

	@Test
	void declaredFunctionIsFound() {
		// declared-functions.properties: sampleMax=com.calbetra.expression.FuncMax
		assertEquals(9L, eval("sampleMax(3, 9)"));
		// A plain DefaultExpressionParser does not know declared functions, so the same text
		// compiles to null.
		assertNull(ExpressionCompiler.compileExpression(model, new DefaultExpressionParser(), "sampleMax(3, 9)"));
	}

	@Test
	void referencesAndContextSegmentsReadTheDocument() throws Exception {
		assertEquals("MUSTER", eval("name"));
		assertEquals(3, eval("children.size"));
		assertEquals(20L, eval("childAge", row1));
		// Without a row filter the table gives three values, and a single value cannot be picked.
		assertNull(eval("childAge{+children}"), "several rows: ambiguous");
		// The filter keeps ages 5 and 10: 15.
		assertEquals(15L, eval("sum(childAge{+children(childAge < 18)})"));
		assertEquals(20L, eval("childAge{+children[1]}"));
		// The slice [1:2] includes both ends, giving 20 + 10; an open end takes rows up to the
		// last, and a reversed slice selects nothing.
		assertEquals(30L, eval("sum(childAge{+children[1:2]})"));
		assertEquals(30L, eval("sum(childAge{+children[1:]})"));
		assertNull(eval("sum(childAge{+children[2:1]})"));
		// {-children} leaves the row and reads the global name.
		assertEquals("MUSTER", eval("name{-children}", row1));
		// a disabled table reads as empty, except through .all
		set(MapContext.GLOBAL, "income", 0.0);
		assertNull(eval("sum(expenseAmount{+expenses})"));
		assertEquals(119.75, eval("sum(expenseAmount{+expenses.all})"));
		set(MapContext.GLOBAL, "income", 1234.5);
		assertEquals(119.75, eval("sum(expenseAmount{+expenses})"));
		// $children: the row of children a row of minors (filtered from children) comes from
		ExpressionParser parser = version.getExpressionContext().getParser();
		// The source must be set before compiling, so that $children resolves relative to minors;
		// reset clears it from the shared parser.
		parser.setExpressionSource("minors");
		IExpression source = ExpressionCompiler.compileExpression(model, parser, "childName{$children}");
		parser.reset();
		List<Object> names = new ArrayList<Object>();
		for (Context minor : ((AbstractBasicTableNode) model.getNode("minors")).getEntryContexts(doc, MapContext.GLOBAL)) {
			names.add(source.evaluate(doc, minor));
		}
		assertEquals(List.of("Anna", "Cleo"), names);
	}

	@Test
	void activatedExpressionIsToldOfChangesItReads() throws Exception {
		// The true argument activates the expression, so it registers with the values it reads.
		IExpression expr = ExpressionCompiler.compileExpressionChecked(model, version.getExpressionContext().getParser(),
				"income + childAge{+children[0]}", true);
		List<Context> told = new ArrayList<Context>();
		expr.addDependent(new Dependent() {
			@Override
			public void sourceChanged(ChangeSource source, Document document, Context context, ChangeEvent event) {
				told.add(context);
			}

			@Override
			public boolean isRowDependent() {
				return false;
			}
		});
		set(MapContext.GLOBAL, "income", 2000.0);
		set(row0, "childAge", 6L);
		set(MapContext.GLOBAL, "remarks", "not read");
		expr.deactivate();
		set(MapContext.GLOBAL, "income", 1234.5);
		set(row0, "childAge", 5L);
		// One notice each for income and for the first row's age, both reported at GLOBAL. remarks
		// is not read, and after deactivate there are no notices.
		assertEquals(List.of(MapContext.GLOBAL, MapContext.GLOBAL), told);
	}

	/**
	 * A field of a table row whose enabling reads only values outside the table ({-allowances}) has
	 * the same enabling in every row, so its change is also reported for the table as a whole;
	 * one that reads a value of the row, too, is reported for its row alone.
	 */
	@Test
	void enablingReadOnlyOutsideTheRowIsAlsoReportedForTheTable() throws Exception {
		Context row = ((AbstractBasicTableNode) model.getNode("allowances")).appendRow(doc, MapContext.GLOBAL,
				new ChangeEvent());
		ChangeEvent event = new ChangeEvent();
		model.updateValue(doc, row, "allowanceAge", 7L, event, UpdateFlags.USER);
		Set<ContextKey> keys = event.getChangedKeys();
		assertTrue(keys.contains(new ContextKey(row, "allowanceByBoth")));
		assertTrue(keys.contains(new ContextKey(row, "allowanceByIf")));
		// allowanceAge is read by both fields, so their change is reported only for the row.
		assertFalse(keys.contains(new ContextKey(MapContext.GLOBAL, "allowanceByBoth")), keys.toString());
		assertFalse(keys.contains(new ContextKey(MapContext.GLOBAL, "allowanceByIf")), keys.toString());
		event = new ChangeEvent();
		// A global change that only outside-row enabling reads is reported at GLOBAL.
		model.updateValue(doc, MapContext.GLOBAL, "name", null, event, UpdateFlags.USER);
		keys = event.getChangedKeys();
		assertTrue(keys.contains(new ContextKey(MapContext.GLOBAL, "allowanceByName")), keys.toString());
		set(MapContext.GLOBAL, "name", "Muster");
	}

	@Test
	void applicationValuesReadTheirSources() {
		Calendar built = date(16, 12, 2026);
		// Global registry settings that the clear method resets afterwards.
		ProfileRegistry.setApplicationName("Calbetra Tax");
		ProfileRegistry.setApplicationVersion("3.1");
		ProfileRegistry.setCalendar(built);
		ProfileRegistry.setFkVersion("fk-7");
		ProfileRegistry.setRunOnClient(false);
		ProfileRegistry.putProperty("edition", "pro");
		assertEquals("Calbetra Tax", eval("applicationName()"));
		assertEquals("3.1", eval("applicationVersion()"));
		assertEquals(built, eval("applicationDate()"));
		assertEquals("fk-7", eval("fkVersion()"));
		assertEquals(Boolean.FALSE, eval("runOnClient()"));
		assertEquals("pro", eval("additionalVersionProperty('edition')"));
		assertNull(eval("additionalVersionProperty('none')"));
		// Read from the build's properties; an unknown key gives null.
		assertEquals("1.0-SNAPSHOT", eval("buildInfo('version')"));
		assertNotNull(eval("buildInfo('build.time')"));
		assertNull(eval("buildInfo('nonsense')"));
		assertEquals(System.getProperty("java.version"), eval("systemProperty('java.version')"));
		// preference: read from the profile's store; an activated call is told when it changes
		((ProductResources) version).getPreferences().put("units", "CHF");
		// Activated so that a preference change can reach its dependents.
		IExpression pref = ExpressionCompiler.compileExpressionChecked(model, version.getExpressionContext().getParser(),
				"preference('units')", true);
		assertEquals("CHF", pref.evaluate(doc, MapContext.GLOBAL));
		int[] told = new int[1];
		pref.addDependent(new Dependent() {
			@Override
			public void sourceChanged(ChangeSource source, Document document, Context context, ChangeEvent event) {
				told[0]++;
			}

			@Override
			public boolean isRowDependent() {
				return false;
			}
		});
		((ProductResources) version).getPreferences().put("units", "EUR");
		// Exactly one notice for one put, and the next evaluation sees the new value.
		assertEquals(1, told[0]);
		assertEquals("EUR", pref.evaluate(doc, MapContext.GLOBAL));
		assertNull(eval("preference('unset')"));
	}
}
