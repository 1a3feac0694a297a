/*
 * Checks the sample profile's validator: which rules break, how broken rules gather into messages
 * with severities, and how the person group gates the amounts group. It also covers the level and
 * context-key filters, per-row table rules, and how mandatory rules drive the nodes' mandatory
 * flags. The profile is registered once and the validator is shared; each test builds a new
 * document that the model initialises. set returns its ChangeEvent so a test can see which value
 * nodes a change reached. ids reduces a result to ruleId@valueReference strings, the form most
 * assertions compare.
 */
package com.calbetra.model.validation;

import static org.junit.jupiter.api.Assertions.*;

import com.calbetra.core.AbstractVersion;
import com.calbetra.core.ConfigKey;
import com.calbetra.core.ProfileRegistry;
import com.calbetra.data.Context;
import com.calbetra.data.ContextKey;
import com.calbetra.data.DefaultDocument;
import com.calbetra.data.Document;
import com.calbetra.data.MapContext;
import com.calbetra.event.ChangeEvent;
import com.calbetra.model.EntryModel;
import com.calbetra.model.ModelConfiguration;
import com.calbetra.model.ModelInstance;
import com.calbetra.model.ModelInstance.UpdateFlags;
import com.calbetra.model.validation.jaxb.AbstractSimpleRule;
import com.calbetra.model.validation.jaxb.DocumentRules;
import com.calbetra.model.validation.jaxb.MandatoryRule;
import com.calbetra.model.validators.BasicValidator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The sample rules.xml checked through the registered sample version's getValidator(). */
class ValidatorJobsTest {

	/**
	 * Global context for values outside the children table and for the table's own context.
	 */
	private static final Context G = MapContext.GLOBAL;
	private static AbstractVersion version;
	private static ModelConfiguration model;
	/**
	 * Taken once from the version; every validate call is given the document to check explicitly.
	 */
	private static Validator validator;
	private Document doc;

	@BeforeAll
	static void register() {
		ProfileRegistry.registerAll("sample");
		version = (AbstractVersion) ProfileRegistry.find("sample");
		model = version.getModel();
		validator = version.getValidator();
	}

	@AfterAll
	static void clear() {
		ProfileRegistry.clear();
	}

	@BeforeEach
	void newDocument() {
		doc = new DefaultDocument();
		// A fresh initialised document starts with name, married and zip empty, so all three
		// mandatory rules break.
		model.initialize(doc);
	}

	/**
	 * Returns the event filled by updateValue; its toString lists the value nodes the change
	 * reached, such as a mandatory flag changing.
	 */
	private ChangeEvent set(Context ctx, String id, Object value) throws Exception {
		ChangeEvent event = new ChangeEvent();
		model.updateValue(doc, ctx, id, value, event, UpdateFlags.USER);
		return event;
	}

	/** name, married 'N' (so the income rule set does not apply) and zip: every rule holds. */
	private void fillPerson() throws Exception {
		set(G, "name", "Hans");
		set(G, "married", "N");
		set(G, "zip", "8000");
	}

	/**
	 * The value reference prints as node id plus context: {} for the global context, the row
	 * context's own string for table rows (see tableRulesAreCheckedForEachRow).
	 */
	private static List<String> ids(ValidationResult result) {
		List<String> ids = new ArrayList<String>();
		for (BrokenRule rule : result.getBrokenRules()) {
			ids.add(rule.getRuleId() + "@" + rule.getValueReference());
		}
		return ids;
	}

	@Test
	void validateListsEachBrokenRuleWithNodeContextSeverityAndMessage() throws Exception {
		// Null context keys check every value, and a null level applies no severity filter.
		ValidationResult result = validator.validate(doc, null, null);
		assertEquals(List.of("name@name{}", "married@married{}", "zip@zip{}"), ids(result));
		// Index 2 is zip, as the order asserted above is name, married, zip.
		BrokenRule zip = result.getBrokenRules().get(2);
		assertEquals(new ContextKey(G, "zip"), zip.getValueReference());
		assertEquals(Severity.Level.ERROR, zip.getSeverity());
		assertEquals("rules.zip", zip.getKey());
		assertEquals("zipMissing", zip.getAlertId());
		// married breaks only as a warning, while zip is an error.
		assertEquals(Severity.Level.WARNING, result.getBrokenRules().get(1).getSeverity());
		// unset mandatory values go under their group's message, the others under the common one
		List<ValidationMessage> messages = result.getMessages();
		// name and married gather under the person group's message with ERROR severity, even
		// though married is a warning; zip falls under the common mandatory message.
		assertEquals(2, messages.size());
		assertEquals("rules.person", messages.get(0).getKey());
		assertEquals(Severity.Level.ERROR, messages.get(0).getSeverity());
		assertEquals(List.of(new ContextKey(G, "name"), new ContextKey(G, "married")), messages.get(0).getValueReferences());
		assertEquals("rules.mandatory", messages.get(1).getKey());
		// ERRORS here; WARNINGS when only warnings break (fieldRulesAndRuleSets); VALID when none
		// do.
		assertEquals(Validation.ResultType.ERRORS, Validation.getResultType(result));

		fillPerson();
		result = validator.validate(doc, null, null);
		assertFalse(result.hasErrors());
		assertTrue(result.getMessages().isEmpty());
		assertEquals(Validation.ResultType.VALID, Validation.getResultType(result));
	}

	@Test
	void fieldRulesAndRuleSets() throws Exception {
		// Every mandatory rule holds, so only the income rules can break.
		fillPerson();
		set(G, "income", 2000000.0);
		ValidationResult result = validator.validate(doc, null, null);
		assertEquals(List.of("incomeTooHigh@income{}"), ids(result));
		ValidationMessage message = result.getMessages().get(0);
		assertEquals("rules.income.high", message.getKey());
		// The message arguments carry the offending income value, for use in the message text.
		assertArrayEquals(new Object[] { 2000000.0 }, message.getArgs());
		assertEquals(Validation.ResultType.WARNINGS, Validation.getResultType(result));
		set(G, "income", 1000000.0); // not above the limit
		assertFalse(validator.validate(doc, null, null).hasErrors());

		// the rule set applies to married persons only; its composite rule has a message of its own
		set(G, "income", null);
		assertFalse(validator.validate(doc, null, null).hasErrors());
		set(G, "married", "Y");
		result = validator.validate(doc, null, null);
		assertEquals(List.of("income@income{}"), ids(result));
		// The income rule inside the married rule set is COMPOSITE and has its own message key
		// rather than the common mandatory one.
		assertEquals(RuleLogic.Type.COMPOSITE, result.getBrokenRules().get(0).getRuleLogic());
		assertEquals("rules.income.missing", result.getMessages().get(0).getKey());
		set(G, "income", 500.0);
		assertFalse(validator.validate(doc, null, null).hasErrors());
	}

	@Test
	void mandatoryRulesAndTheNodesIsMandatory() throws Exception {
		// Node name and married both start mandatory; remarks has no mandatory rule.
		ModelInstance name = (ModelInstance) model.getNode("name");
		ModelInstance married = (ModelInstance) model.getNode("married");
		assertTrue(name.isMandatory(doc, G));
		// Reading the mandatory property gives the same flag as isMandatory.
		assertEquals(Boolean.TRUE, married.getProperty(doc, G, "mandatory"));
		assertFalse(((ModelInstance) model.getNode("remarks")).isMandatory(doc, G));
		set(G, "name", "Hans");
		assertFalse(ids(validator.validate(doc, null, null)).contains("name@name{}"));

		// the condition taxYear >= 2020 no longer holds: the node's mandatory flag follows the rule
		ChangeEvent event = set(G, "taxYear", 2010L);
		// The event names married{}, showing the change of taxYear reached married's mandatory
		// flag in the global context.
		assertTrue(event.toString().contains("married{}"), event.toString());
		assertFalse(married.isMandatory(doc, G));
		// Both the node and its stored value container drop the flag, so only zip is left broken
		// (name was set above).
		assertFalse(married.getValueContainer(doc, G).isMandatory());
		assertEquals(List.of("zip@zip{}"), ids(validator.validate(doc, null, null)));
	}

	@Test
	void postDisplayHandlerRunsTheMappedAction() throws Exception {
		fillPerson();
		set(G, "income", 2000000.0);
		// orElseThrow fails the test if incomeTooHigh did not break.
		BrokenRule broken = validator.validate(doc, null, null).getBrokenRules().stream()
				.filter(r -> r.getRuleId().equals("incomeTooHigh")).findFirst().orElseThrow();
		// The cast reaches invokePostDisplayHandler, which is not part of the plain rule returned
		// by getRule.
		AbstractSimpleRule rule = (AbstractSimpleRule) validator.getRule(broken.getRuleId());
		// Runs in the broken value's context; the mapped action writes the text into remarks.
		rule.invokePostDisplayHandler(model, doc, broken.getValueReference().getContext());
		assertEquals("income checked", model.getValue(doc, G, "remarks"));
	}

	@Test
	void ruleLookupsAndIsBroken() throws Exception {
		// income is concerned by incomeTooHigh and by its mandatory rule; comparing as sets
		// ignores the order.
		assertEquals(Set.of(validator.getRule("incomeTooHigh"), validator.getMandatoryRule("income")),
				new HashSet<Object>(validator.getRulesConcerningModelNode("income")));
		assertEquals(2, validator.getRulesConcerningModelNode("childAge").size());
		// A node no rule concerns gives null, not an empty list.
		assertNull(validator.getRulesConcerningModelNode("remarks"));

		MandatoryRule nameRule = validator.getMandatoryRule("name");
		assertNotNull(nameRule);
		// For a mandatory rule, getRule and getMandatoryRule return the same object; a
		// non-mandatory id gives null from getMandatoryRule.
		assertSame(nameRule, validator.getRule("name"));
		assertNull(validator.getMandatoryRule("incomeTooHigh"));
		assertNull(validator.getRule("nothing"));

		assertTrue(nameRule.isBroken(doc, G));
		set(G, "name", "Hans");
		assertFalse(nameRule.isBroken(doc, G));
		assertFalse(validator.getRule("incomeTooHigh").isBroken(doc, G));
		set(G, "income", 2000000.0);
		assertTrue(validator.getRule("incomeTooHigh").isBroken(doc, G));
		// a rule inside a rule set is broken only where the set's condition holds
		set(G, "income", null);
		assertFalse(validator.getRule("income").isBroken(doc, G));
		set(G, "married", "Y");
		assertTrue(validator.getRule("income").isBroken(doc, G));
	}

	@Test
	void problemTextIsTheRulesMessageFromTheSampleBundles() throws Exception {
		fillPerson();
		set(G, "income", 2000000.0);
		ValidationMessage message = validator.validate(doc, null, null).getMessages().get(0);
		// The English locale formats the argument as 2,000,000. The text is also stored on the
		// message as the same String instance.
		String text = version.getValidationProblemText(doc, G, model.getNode("income"), message, Locale.ENGLISH);
		assertEquals("Income: an income of 2,000,000 is unusually high.", text);
		assertSame(text, message.getPresetText());

		set(G, "name", null);
		// With name emptied, the first message is the person group's message, whose text is the
		// group's sentence.
		ValidationMessage person = validator.validate(doc, null, null).getMessages().get(0);
		assertEquals("Please complete the personal details.",
				version.getValidationProblemText(doc, G, model.getNode("name"), person, Locale.ENGLISH));
		BrokenRule name = person.getBrokenRules().get(0);
		// A single broken mandatory rule's text is the node's label plus " is mandatory."
		assertEquals(model.getNode("name").getLabelText(version, doc, G, Locale.ENGLISH) + " is mandatory.",
				version.getValidationProblemText(doc, G, model.getNode("name"), name, Locale.ENGLISH));
	}

	@Test
	void groupSequencesLevelFilterAndContextKeys() throws Exception {
		// person (name, married) comes before amounts (incomeTooHigh): amounts only once person holds
		set(G, "zip", "8000");
		set(G, "income", 2000000.0);
		// zip is set but name and married are not, so person breaks and incomeTooHigh is never
		// reached.
		assertEquals(List.of("name@name{}", "married@married{}"), ids(validator.validate(doc, null, null)));
		set(G, "married", "N");
		assertEquals(List.of("name@name{}"), ids(validator.validate(doc, null, null)));
		set(G, "name", "Hans");
		// With person holding, the amounts group runs and the high income breaks its warning rule.
		assertEquals(List.of("incomeTooHigh@income{}"), ids(validator.validate(doc, null, null)));

		// level filter: ERROR leaves out the warnings, WARNING keeps both
		assertFalse(validator.validate(doc, null, Severity.Level.ERROR).hasErrors());
		assertEquals(1, validator.validate(doc, null, Severity.Level.WARNING).getBrokenRules().size());
		set(G, "married", null);
		set(G, "zip", null);
		// Now married (warning) and zip (error) both break at WARNING level.
		assertEquals(List.of("married@married{}", "zip@zip{}"), ids(validator.validate(doc, null, Severity.Level.WARNING)));
		// married is a warning: at ERROR level person holds, so amounts would be checked (no error there)
		assertEquals(List.of("zip@zip{}"), ids(validator.validate(doc, null, Severity.Level.ERROR)));

		// context keys: only the values listed are checked
		assertEquals(List.of("zip@zip{}"), ids(validator.validate(doc, List.of(new ContextKey(G, "zip")), null)));
		// remarks has no rules, so checking only that key breaks nothing.
		assertTrue(validator.validate(doc, List.of(new ContextKey(G, "remarks")), null).getBrokenRules().isEmpty());
	}

	@Test
	void rulesWithoutGroupEntriesAndWithAnUnresolvedFieldRuleStillWork() throws Exception {
		// test data validation/rules.xml: groups has only the common message, unknownField names no node
		DocumentRules rules = version.loadConfiguration(null, ConfigKey.VALIDATOR, "/validation/");
		rules.buildDependencies(version, version.getExpressionContext());
		assertEquals(List.of(rules.getMandatoryRule("name")), rules.getRulesConcerningModelNode("name"));
		// unknownField names no node, so it can never break, and validation still runs.
		assertFalse(rules.getRule("unknownField").isBroken(doc, G));
		ValidationResult result = rules.validate(doc, null, null);
		assertEquals(List.of("name@name{}"), ids(result));
		// Without group entries, the broken name rule falls under the common mandatory message.
		assertEquals("rules.mandatory", result.getMessages().get(0).getKey());
	}

	@Test
	void basicValidatorWithoutAnInvalidValueAcceptsEveryValue() throws Exception {
		// as in the sample's node reference, but without the parameter invalidNewValue
		BasicValidator basic = new BasicValidator();
		// An empty configuration leaves no invalid value, so invoke returns normally for R-1.
		basic.configure(Map.of());
		basic.invoke((ModelInstance) model.getNode("reference"), doc, G, "R-1");
	}

	@Test
	void tableRulesAreCheckedForEachRow() throws Exception {
		fillPerson();
		EntryModel children = (EntryModel) model.getNode("children");
		// Row 0 exists from initialize; three appended rows make four.
		Context r0 = children.getEntryContexts(doc, G).get(0);
		Context r1 = children.appendRow(doc, G, new ChangeEvent());
		Context r2 = children.appendRow(doc, G, new ChangeEvent());
		Context r3 = children.appendRow(doc, G, new ChangeEvent());
		// empty rows are skipped
		assertFalse(validator.validate(doc, null, null).hasErrors());
		set(r0, "childAge", 30L);
		set(r1, "childName", "Anna");
		set(r1, "childAge", 10L);
		set(r2, "childName", "Beat");
		set(r2, "childAge", 27L);
		set(r3, "childName", "Carl");
		ValidationResult result = validator.validate(doc, null, null);
		// Row 0 (no name, age 30) breaks childName and childTooOld; Anna, 10 holds; Beat, 27
		// breaks childTooOld; Carl has no age and breaks childAge. Results run row by row.
		assertEquals(List.of("childName@childName" + r0, "childTooOld@childAge" + r0, "childTooOld@childAge" + r2,
				"childAge@childAge" + r3), ids(result));
		// The argument is the name from the row the rule broke in.
		assertArrayEquals(new Object[] { "Beat" }, result.getBrokenRules().get(2).getArgs());
		assertEquals("Age: the child Beat is older than 25.", version.getValidationProblemText(doc, r2,
				model.getNode("childAge"), result.getBrokenRules().get(2), Locale.ENGLISH));

		// isBroken and isMandatory answer per row
		ModelInstance childAge = (ModelInstance) model.getNode("childAge");
		assertTrue(validator.getRule("childName").isBroken(doc, r0));
		assertFalse(validator.getRule("childName").isBroken(doc, r1));
		assertTrue(((ModelInstance) model.getNode("childName")).isMandatory(doc, r0));
		assertFalse(validator.getRule("childTooOld").isBroken(doc, r1));
		assertTrue(validator.getRule("childTooOld").isBroken(doc, r2));
		// The mandatory rule and the node's flag both answer for the row given; row 3 lacks only
		// its age.
		assertTrue(validator.getMandatoryRule("childAge").isBroken(doc, r3));
		assertTrue(childAge.isMandatory(doc, r3));
		// a row value as the context key
		assertEquals(List.of("childTooOld@childAge" + r2),
				ids(validator.validate(doc, List.of(new ContextKey(r2, "childAge")), null)));

		// the table's condition (taxYear >= 2020) is evaluated in the table's context and gates its rows
		set(G, "taxYear", 2010L);
		// With the table's condition false, the childAge rule no longer breaks in row 3 and the
		// node is not mandatory there.
		assertFalse(validator.getMandatoryRule("childAge").isBroken(doc, r3));
		assertFalse(childAge.isMandatory(doc, r3));
		assertFalse(ids(validator.validate(doc, null, null)).contains("childAge@childAge" + r3));
		// a change of the condition reaches the value node in each row, none in the table's context
		ChangeEvent event = set(G, "taxYear", 2024L);
		// Restoring the condition reaches childAge in row 3 and sets its container's mandatory
		// flag again.
		assertTrue(event.toString().contains("childAge" + r3), event.toString());
		assertTrue(childAge.getValueContainer(doc, r3).isMandatory());
		// The global group never gets a childAge element: the flag lives only in the rows.
		assertNull(doc.getGroup(G).getElement("childAge"));
	}
}
