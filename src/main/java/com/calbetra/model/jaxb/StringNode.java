/*
 * String-valued model node that normalizes text and checks it against a custom regular expression
 * or a predefined pattern, and can restrict it to an enumeration or to the rows of a source table.
 * buildDependencies must run first: it resolves the enumeration into the GLOBAL slot of the
 * per-context map, decides whether values are restricted, compiles the patterns and builds the
 * source-table reference. convertValue trims the input or joins its captured groups, and
 * checkValueConstraints then checks the pattern, the inherited constraints and the enumeration.
 * Text getters look up the enumeration per context and fall back to GLOBAL, and sourceChanged
 * rewrites stored values when that enumeration changes.
 */
package com.calbetra.model.jaxb;

import com.calbetra.message.MessageCodes;
import com.calbetra.event.ChangeEvent;
import com.calbetra.event.ChangeSource;
import com.calbetra.core.BuildContext;
import com.calbetra.data.Context;
import com.calbetra.data.ContextKey;
import com.calbetra.data.Document;
import com.calbetra.data.FlaggedValueElement;
import com.calbetra.data.GroupException;
import com.calbetra.data.MapContext;
import com.calbetra.expression.ExpressionParser;
import com.calbetra.model.ConstraintsException;
import com.calbetra.model.ConstraintsViolationBehavior;
import com.calbetra.model.ContextException;
import com.calbetra.model.EntryModel;
import com.calbetra.model.ModelConfiguration;
import com.calbetra.model.ModelNode;
import com.calbetra.model.nodes.TextValueNode;
import com.calbetra.model.enumeration.DynamicEntry;
import com.calbetra.model.enumeration.EnumerationEntry;
import com.calbetra.model.enumeration.IEnumerationNode;
import com.calbetra.model.enumeration.StaticEntry;
import com.calbetra.text.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "stringType", propOrder = { "m_enumId", "m_sourceTable", "m_restrictedToEnumAttr", "m_enumMessageCode", "m_patternAttr", "m_standardPatternAttr", "m_patternMessageCode"  })
public class StringNode extends AbstractTextNode implements TextValueNode
{
	public static final String PROP_TEXT = "text";

	public static final boolean DEFAULT_RESTRICTED_TO_ENUM = true;

	@XmlElement(name = "enumId")
	private String m_enumId;
	
	@XmlElement(name = "sourceTable", type = SourceTableType.class)
	private SourceTableType m_sourceTable;

	@XmlElement(name = "restrictedToEnum", type = RestrictedToEnumNode.class, required = false)
	private RestrictedToEnumNode m_restrictedToEnumAttr;

	// Starts at the default, and buildDependencies then forces it to false when neither an
	// enumeration nor a source table is configured, or otherwise copies the XML attribute when one
	// is present.
	@XmlTransient
	private boolean m_restrictedToEnum = DEFAULT_RESTRICTED_TO_ENUM;

	@XmlElement(name = "enumMessageCode")
	private String m_enumMessageCode;

	@XmlElement(name = "pattern", type = PatternNode.class)
	private PatternNode m_patternAttr;

	@XmlElement(name = "standardPattern", type = StandardPatternNode.class)
	private StandardPatternNode m_standardPatternAttr;

	@XmlElement(name = "patternMessageCode")
	private String m_patternMessageCode;

	// Set from the registry in buildDependencies and overwritten by every addEnumeration call, so
	// it holds the last enumeration added; getEnumeration and isEnumStatic read it, while
	// per-context lookups go through the map below.
	@XmlTransient
	private IEnumerationNode m_enumeration;

	// When both this custom pattern and the standard pattern are compiled, the custom one is the
	// only one used, both in conversion and in constraint checks.
	@XmlTransient
	private Pattern m_pattern;

	@XmlTransient
	private Pattern m_standardPattern;
	
	// Enumerations keyed by context. buildDependencies fills the GLOBAL slot from the registry,
	// and addEnumeration fills the other slots.
	@XmlTransient
	private Map<Context, IEnumerationNode> m_enumerationsByContext = new HashMap<Context, IEnumerationNode>();

	public Map<Context, IEnumerationNode> getEnumerationsByContext() {
		return m_enumerationsByContext;
	}

	
	// Registrations for GLOBAL are ignored, so the registry enumeration stored by
	// buildDependencies cannot be replaced here. A second call for the same context replaces the
	// first.
	public void addEnumeration(Context context,
			IEnumerationNode enumeration) {
		
		if (MapContext.GLOBAL.equals(context)) {
			return;
		}
		
		m_enumeration = enumeration;
		m_enumerationsByContext.put(context, enumeration);
	}


	public StringNode()
	{
		super();
	}

	@Override
	public String getEnumId()
	{
		return m_enumId;
	}

	@Override
	public boolean isValueRestrictedToEnum()
	{
		return m_restrictedToEnum;
	}

	public void setEnumId(String id)
	{
		m_enumId = id;
	}


	public void setRestrictedToEnum(RestrictedToEnumNode restrictedToEnum)
	{
		m_restrictedToEnumAttr = restrictedToEnum;
	}

	// Order of checks: the custom or the standard pattern against the raw text, then the inherited
	// constraints on the text, then the enumeration. When the value passes the enumeration check,
	// the value the enumeration maps the text to is returned instead of the input.
	@Override
	protected Object checkValueConstraints(Document document, Context context, Object value) throws ConstraintsException
	{
		if (value != null)
		{
			String text = value.toString();

			if (m_pattern != null) 
			{
				if (!m_pattern.matcher(text).matches())
				{
					ConstraintsException constraintsException = createConstraintsException(getPatternMessageCode(), hasCustomPatternMessageCode(), document, context, ConstraintsException.Type.PATTERN, context, m_patternAttr.getValue(), value);
					throw configureUnadjustableConstraintsException(document, context, constraintsException, m_patternAttr.getBehaviorOnConstraintsViolation());
				}
			}
			else if (m_standardPattern != null)
			{
				if (!m_standardPattern.matcher(text).matches())
				{
					ConstraintsException constraintsException = createConstraintsException(getPatternMessageCode(), hasCustomPatternMessageCode(), document, context, ConstraintsException.Type.PATTERN, context, m_standardPatternAttr.getValue(), value);
					throw configureUnadjustableConstraintsException(document, context, constraintsException, m_standardPatternAttr.getBehaviorOnConstraintsViolation());
				}
			}
			
			super.checkValueConstraints(document, context, text);
			
			// Only nodes that are restricted and have an enum id are checked here, so a node
			// backed only by a source table gets no membership check in this method.
			if (isValueRestrictedToEnum() && getEnumId() != null)
			{
				try
				{
					// check enum consistency:
					String enumValue = getCurrentEnum(context).getValue(document, context, text);

					if (enumValue == null)
					{
						ConstraintsViolationBehavior behavior = (m_restrictedToEnumAttr != null) ? m_restrictedToEnumAttr.getBehaviorOnConstraintsViolation() : null;
                       
						// The error shows the localized entry text when a case-insensitive match
						// exists, and falls back to the raw value otherwise.
						Object origin = getEnumText(document, context, value, Locale.getDefault());
						if (origin == null)
						{
							origin = value;
						}
						
						ConstraintsException constraintsException = createConstraintsException(getEnumerationMessageCode(), hasCustomEnumMessageCode(), document, context, ConstraintsException.Type.ENUMERATION, origin, value);
						throw configureUnadjustableConstraintsException(document, context, constraintsException, behavior);
					}
					return enumValue;
				}
				catch (GroupException e)
				{
					getLogger().error("#checkValueConstraints: error for context:{} and value:{}", new Object[] { context, value, e });
					return value;
				}
			}
		}
		else
		{
			// A null value skips the pattern and enumeration checks, and only the inherited
			// constraints see it.
			super.checkValueConstraints(document, context, value);
		}
		return value;
	}

	// Scans every possible entry of the context's enumeration case-insensitively, and the first
	// match wins; for example, the value "abc" matches an entry "ABC". Returns null when there is
	// no enumeration, no entry matches, or the text lookup throws.
	protected String getEnumText(Document document, Context context, Object value, Locale locale)
	{
		IEnumerationNode enumeration = getCurrentEnum(context);

		if (value != null && enumeration != null)
		{
			String valueAsString = value.toString().toLowerCase();
			EnumerationEntry enumEntry = null;
			for (EnumerationEntry entry : enumeration.getAllPossibleEntries())
			{
				String entryValue = entry.getValue();
				if (entryValue != null && valueAsString.equals(entryValue.toLowerCase()))
				{
					enumEntry = entry;
					break;
				}
			}
			if (enumEntry != null)
			{
				try
				{
					return enumeration.getEntryText(locale, enumEntry.getTextKey(), enumEntry.getTextParams(document, context));
				}
				catch (MissingResourceException e)
				{
					getLogger().error("#getEnumText: error for context:{} - value:{} and locale:{}", new Object[] { context, value, locale, e });
				}
				catch (GroupException e)
				{
					getLogger().error("#getEnumText: error for context:{} - value:{} and locale:{}", new Object[] { context, value, locale, e });
				}
			}
		}

		return null;
	}

	// Without a pattern, the trimmed text is returned, so "  ab " becomes "ab" and "   " becomes
	// null. With a pattern, the untrimmed text must match and the result joins every captured
	// group; for example, pattern (\d{3})-(\d{4}) turns "555-1234" into "5551234". A value that
	// does not match is returned unchanged and untrimmed.
	@Override
	protected Object convertValue(Document document, Context context, Object value)
	{
		Object result;
		if (value == null)
		{
			return null;
		}
		else
		{
			String sourceText = value.toString();
			String targetText = sourceText.trim();
			
			Pattern pattern = (m_pattern != null) ? m_pattern : m_standardPattern;
			
			if (pattern != null)
			{
				Matcher matcher = pattern.matcher(value.toString());
				if (!matcher.matches())
				{
					return value;
				}
				else
				{
					// the converted value is the concatenation of all captured groups
					StringBuffer buffer = new StringBuffer();
					// Group 0 is the whole match, so the loop reads groups 1 to groupCount. Groups
					// that did not take part in the match are skipped, and a pattern with no
					// capturing groups turns every matching value into null.
					for (int i = 0; i < matcher.groupCount(); i++)
					{
						String group = matcher.group(i + 1);
						if (group != null)
						{
							buffer.append(group);
						}
					}
					targetText = buffer.toString();
				}
			}
			

			if (targetText.length() > 0)
			{
				result = targetText;
			}
			else
			{
				result = null;
			}
		}
		return result;
	}

	// Without a custom code, the code is derived from the violation kind and the STRING value
	// type. The companion flag tells the exception builder which kind of code it got.
	protected String getPatternMessageCode()
	{
		return m_patternMessageCode != null ? m_patternMessageCode : MessageCodes.getCode(MessageCodes.Kind.WRONG_PATTERN, getValueType());
	}

	protected boolean hasCustomPatternMessageCode()
	{
		return m_patternMessageCode != null;
	}

	protected String getEnumerationMessageCode()
	{
		return m_enumMessageCode != null ? m_enumMessageCode : MessageCodes.getCode(MessageCodes.Kind.ENUM_ERROR, getValueType());
	}

	protected boolean hasCustomEnumMessageCode()
	{
		return m_enumMessageCode != null;
	}

	@Override
	public Document.ValueType getValueType()
	{
		return Document.ValueType.STRING;
	}

	// Reports true when no enumeration was resolved.
	@Override
	public boolean isEnumStatic()
	{
		IEnumerationNode enumeration = getEnumeration();
		return enumeration != null ? enumeration.isStatic() : true;
	}

	@Override
	public List<EnumerationEntry> getEnumEntries(Document document, Context context) throws GroupException
	{
		return getEnumEntries(document, context, true);
	}

	// A configured source table takes precedence over any enumeration, and in that branch the
	// inclusive flag is not used. The method returns null rather than an empty list when there is
	// no source table and no enumeration for the context.
	@Override
	public List<EnumerationEntry> getEnumEntries(Document document, Context context, boolean inclusive) throws GroupException
	{
		List<EnumerationEntry> entryList = new ArrayList<EnumerationEntry>();
		
		if (getSourceTable() != null)
		{
			EntryModel sourceTable = getSourceTable().getSourceTableNode();
			for (Context entryContext :  getSourceTableContextList(sourceTable, context, document))
			{
				EnumerationEntry entry = wrapIntoDynamicEntry(sourceTable.getModel(), document, entryContext);
				if (entry != null)
				{
					entryList.add(entry);
				}
			}
		} 
		else
		{
			IEnumerationNode enumeration = getCurrentEnum(context);
			if (enumeration != null)
			{
				for (EnumerationEntry entry : enumeration.getEntries(document, context, inclusive))
				{
					EnumerationEntry wrappedEntry = wrapIntoStaticEntry(entry, document, context, Locale.getDefault());
					if (wrappedEntry != null)
					{
						entryList.add(wrappedEntry);
					}
				}
			} 
			else
			{
				return null;
			}
		}

		return entryList;
	}

	// Rows are always read in the GLOBAL context, so the passed context and document-level context
	// do not narrow the list.
	private List<Context> getSourceTableContextList(EntryModel sourceTable, Context context, Document document) throws GroupException
	{
		return sourceTable.getEntryContexts(document, MapContext.GLOBAL);
	}

	// Builds one entry from a table row: the value of the key node is the entry value, and the
	// compiled expression gives the display text. For example, key 42 with an expression that
	// evaluates to null gives the entry "42" shown as "42". A row whose key cannot be read or is
	// null yields null, and the caller skips it.
	private EnumerationEntry wrapIntoDynamicEntry(ModelConfiguration model, Document document, Context context) throws GroupException
	{
		ModelNode keyNode = model.getNode(getSourceTable().getKey());
		Object key = null;
		
		try
		{
			key = model.getValue(document, context, keyNode.getId());
		}
		catch (ContextException e)
		{
			getLogger().error("#wrapIntoDynamicEntry: error for key:{} and context:{}", new Object[] { keyNode.getId(), context, e });
		}
		
		if (key == null)
		{
			return null;
		}
		
		Object displayValue = getSourceTable().getValueExpression().evaluate(document, context);
		if (displayValue == null)
		{
			displayValue = key;
		}
		return new DynamicEntry(String.valueOf(key), null,null, String.valueOf(displayValue), false);
		
	}

	// Display text is taken from the entry's own text first, then from the enumeration's localized
	// text for its text key, and finally from the raw entry value. Text parameters, the inclusion
	// flag and the null-entry flag are copied for the given context.
	private EnumerationEntry wrapIntoStaticEntry(EnumerationEntry entry, Document document, Context context, Locale currentLocale) throws GroupException
	{
		String key = entry.getValue();
		IEnumerationNode enumeration = getCurrentEnum(context);
		String displayText = entry.getDisplayText() != null ? entry.getDisplayText() : enumeration.getEntryText(currentLocale, entry.getTextKey(), entry.getTextParams(document, context));
		if (displayText == null)
		{
			displayText = key;
		}
		StaticEntry staticEntry = new StaticEntry(entry.getTextKey(), entry.getShortTextKey(), key, displayText, entry.isFavorite());

		staticEntry.setTextParams(entry.getTextParams(document, context));
		staticEntry.setIncluded(entry.isIncluded(document, context));
		staticEntry.setNullEntry(entry.isNullEntry());
		return staticEntry;
	}

	// A context registered through addEnumeration gets its own enumeration, and any other context
	// falls back to the GLOBAL one. The containsKey test lets an explicitly registered null value
	// win over the fallback. The method returns null without logging when no enum id is set.
	@Override
	public IEnumerationNode getCurrentEnum(Context context) 
	{
		IEnumerationNode result = null;
		if (getEnumId() != null)
		{
			if (m_enumerationsByContext.keySet().contains(context)) {
				result = m_enumerationsByContext.get(context);
			} else {
				result = m_enumerationsByContext.get(MapContext.GLOBAL);
			}
			
			if (result == null)
			{
				getLogger().error("Could not find enumeration '{}'", m_enumId);
			}
		}

		return result;
	}

	@Override
	public IEnumerationNode getEnumeration()
	{
		return m_enumeration;
	}

	// Acts only when the change comes from the enumeration this context currently uses. The node
	// is added to the event. When the node is restricted and the stored text no longer maps to
	// itself, the mapped value is written back: "x" mapping to "X" becomes "X", and a text that
	// maps to null is cleared. The change then propagates.
	@Override
	public void sourceChanged(ChangeSource source, Document document, Context context, ChangeEvent event)
	{
		super.sourceChanged(source, document, context, event);

		IEnumerationNode enumeration = getCurrentEnum(context);

		try
		{
			if (source == enumeration)
			{
				boolean mustPropagate = false;

				// A null container skips the value rewrite, but the event is still recorded and
				// propagated.
				FlaggedValueElement vde = (FlaggedValueElement) getContainer(document, context);

				if (event != null)
				{
					event.add(new ContextKey(context, getId()));
					mustPropagate = true;
				}

				if (vde != null)
				{
					Object value = vde.getValue();
					if (value != null)
					{
						String oldText = (String) value;
						String newText = enumeration.getValue(document, context, oldText);
						if (isValueRestrictedToEnum() && ((newText == null) || !oldText.equals(newText)))
						{
							vde.updateValue(newText);
							mustPropagate = true;
						}
					}
				}

				if (mustPropagate)
				{
					propagate(document, context, event);
				}
			}
		}
		catch (GroupException e)
		{
			getLogger().error("Missing group for context:{}",context, e);
		}
	}

	// The base class is built first, and the enum id is trimmed before the registry lookup. The
	// GLOBAL slot is filled only when it is still empty, and contexts added through addEnumeration
	// keep their own entries.
	@Override
	public void buildDependencies(BuildContext buildContext, ModelConfiguration model, ExpressionParser parser)
	{
		super.buildDependencies(buildContext, model, parser);

		if (m_enumId != null)
		{
			try
			{
				m_enumId = StringUtils.safeTrim(m_enumId);
				m_enumeration = buildContext.getEnumerations().getEnumeration(m_enumId);
				if (m_enumeration != null)
				{
					if (!m_enumerationsByContext.containsKey(MapContext.GLOBAL)) {
						m_enumerationsByContext.put(MapContext.GLOBAL, m_enumeration);
					}
					
					// Only non-static enumerations get this node registered as a dependent.
					if (!m_enumeration.isStatic())
					{
						m_enumeration.addDependent(this);
					}
				}
				else
				{
					getLogger().error("Could not find enumeration '{}'", m_enumId);
				}
			}
			catch (Exception e)
			{
				getLogger().error("Exception getting enumeration {}", m_enumId, e);
			}
		}

		// With neither an enumeration nor a source table, values are never restricted, whatever
		// the attribute says. Otherwise the attribute overrides the default only when it carries a
		// value.
		if (m_enumeration == null && m_sourceTable == null)
		{
			m_restrictedToEnum = false;
		}
		else if (m_restrictedToEnumAttr != null && m_restrictedToEnumAttr.getValue() != null)
		{
			m_restrictedToEnum = m_restrictedToEnumAttr.getValue();
		}

		if (m_patternAttr != null && m_patternAttr.getValue() != null)
		{
			try
			{
				// An invalid regular expression is logged and leaves m_pattern null, so the
				// standard pattern, if configured, is used instead.
				m_pattern = Pattern.compile(m_patternAttr.getValue());
			}
			catch (PatternSyntaxException ex)
			{
				getLogger().error("Error compiling pattern for string node {}", getId(), ex);
			}
		}

		if (m_standardPatternAttr != null && m_standardPatternAttr.getValue() != null)
		{
			m_standardPattern = m_standardPatternAttr.getValue().compile();
		}

		// The source table is built after this node's own settings, so its resolved node and
		// expression are available to the entry methods afterwards.
		if (m_sourceTable != null)
		{
			m_sourceTable.buildDependencies(buildContext, model, parser);
		}
		
		
		// Trimmed here so the code getters and the "has custom code" checks see the configured
		// codes without surrounding whitespace.
		m_enumMessageCode = StringUtils.safeTrim(m_enumMessageCode);
		m_patternMessageCode = StringUtils.safeTrim(m_patternMessageCode);
	}

	// The enumeration text is preferred, and when the node is restricted it is returned even if
	// blank or null. An unrestricted node with a blank enumeration text falls through to the
	// source-table display text, and then to the raw value as a string.
	@Override
	public String getValueText(Document document, Context context, Locale locale) throws GroupException
	{
		Object value = getValue(document, context);
		if (value == null)
		{
			return null;
		}

		IEnumerationNode enumeration = getCurrentEnum(context);
		if (enumeration != null)
		{
			String text = enumeration.getTextForValue(locale, document, context, value);
			if (!StringUtils.isBlank(text) || isValueRestrictedToEnum())
			{
				return text;
			}
		}
		
		if (getSourceTable() != null) 
		{
			value = getDisplayTextFromEntryOfSourceTable(document, context, value);
		}
		return StringUtils.toStringOrNull(value);
	}

	// Linear search over the source-table entries using value.equals. The first entry whose value
	// matches gives its display text, or the value itself when that text is null, and no match
	// returns the value unchanged.
	private Object getDisplayTextFromEntryOfSourceTable(Document document, Context context, Object value) throws GroupException {
			List<EnumerationEntry> enumEntries = getEnumEntries(document, context);
			for (EnumerationEntry enumEntry : enumEntries) {
				if (value.equals(enumEntry.getValue())) {
					String entryDisplayText = enumEntry.getDisplayText();
					return entryDisplayText != null ? entryDisplayText : value;
				} 
			}
			return value;
		
	}

	// Follows the same rule as getValueText but uses the enumeration's short text, and it has no
	// source-table lookup.
	@Override
	public String getShortValueText(Document document, Context context, Locale locale) throws GroupException
	{
		Object value = getValue(document, context);

		if (value == null)
		{
			return null;
		}

		IEnumerationNode enumeration = getCurrentEnum(context);
		if (enumeration != null)
		{
			String text = enumeration.getShortTextForValue(locale, document, context, value);
			if (!StringUtils.isBlank(text) || isValueRestrictedToEnum())
			{
				return text;
			}
		}

		return StringUtils.toStringOrNull(value);
	}

	// Unlike getValueText, this matches the imported value case-insensitively through getEnumText
	// and does not return early on null. A null value gives null from getEnumText, and then null
	// from toStringOrNull.
	@Override
	public String getImportedValueText(Document document, Context context, Locale locale) throws GroupException
	{
		Object value = getImportedValue(document, context);
		IEnumerationNode enumeration = getCurrentEnum(context);
		if (enumeration != null)
		{
			String text = getEnumText(document, context, value, locale);
			if (!StringUtils.isBlank(text) || isValueRestrictedToEnum())
			{
				return text;
			}
		}
		return StringUtils.toStringOrNull(value);
	}

	@Override
	public String getPattern()
	{
		return m_patternAttr != null ? m_patternAttr.getValue() : null;
	}

	@Override
	public TextValueNode.StandardPattern getStandardPattern()
	{
		return m_standardPatternAttr != null ? m_standardPatternAttr.getValue() : null;
	}

	@Override
	protected String doParse(Object value) throws Exception
	{
		return value.toString();
	}

	// The "text" property returns the display text in the default locale, and any other property
	// goes to the base class.
	@Override
	public Object getProperty(Document document, Context context, String property) throws GroupException
	{
		if (PROP_TEXT.equals(property))
		{
			return getValueText(document, context, Locale.getDefault());
		}
		else
		{
			return super.getProperty(document, context, property);
		}
	}

	public SourceTableType getSourceTable() {
		return m_sourceTable;
	}

	public void setSourceTable(SourceTableType sourceTable) {
		m_sourceTable = sourceTable;
	}


}
