/*
 * Implements an enumeration read from XML. It turns the entry nodes into entries, answers value
 * and text lookups against a document and context, and passes changes of its entries' expressions
 * on to its own dependents. Entries are built lazily without expressions on first use, or with
 * compiled expressions by buildDependencies. buildDependencies also records the build context that
 * supplies the titles; until then getEntryText returns null and every entry is included. Lookups
 * scan the list in declaration order, so the first matching entry wins.
 */
package com.calbetra.model.enumeration.jaxb;

import com.calbetra.adapter.AdapterBase;
import com.calbetra.core.BuildContext;
import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.data.GroupException;
import com.calbetra.event.ChangeEvent;
import com.calbetra.event.ChangeSource;
import com.calbetra.event.Dependent;
import com.calbetra.expression.ExpressionParser;
import com.calbetra.expression.IExpression;
import com.calbetra.model.ModelConfiguration;
import com.calbetra.model.enumeration.DynamicEntry;
import com.calbetra.model.enumeration.EnumerationEntry;
import com.calbetra.model.enumeration.IEnumerationNode;
import com.calbetra.text.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB-bound enumeration. The texts of its entries are the enumeration titles of the version,
 * under "&lt;id&gt;.&lt;textKey&gt;". An enumeration with conditions or text parameters is not
 * static: it follows its expressions and passes their changes on to its dependents.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "enumerationType", propOrder = { "m_entryNodes" })
public class EnumerationNode implements IEnumerationNode, Dependent, AdapterBase {

	@XmlAttribute(name = "id", required = true)
	private String m_id;

	@XmlElement(name = "entry", type = EntryNode.class)
	private List<EntryNode> m_entryNodes = new ArrayList<EntryNode>();

	/** Built from the entry nodes on first use, again with the expressions by buildDependencies. */
	@XmlTransient
	private List<EnumerationEntry> m_entries;

	// Cleared by buildDependencies when any entry has expressions. It stays true for lazily built
	// entries, which never have any.
	@XmlTransient
	private boolean m_static = true;

	// Null until buildDependencies runs, and getEntryText returns null while it is.
	@XmlTransient
	private BuildContext m_buildContext;

	// Insertion-ordered, so dependents are notified in the order they registered; a dependent
	// added twice is held once.
	@XmlTransient
	private Set<Dependent> m_dependents = new LinkedHashSet<Dependent>();

	public String getId() {
		return m_id;
	}

	/**
	 * Compiles the conditions and text parameters of the entries against the model and keeps the
	 * version, which supplies the entry texts.
	 */
	public void buildDependencies(BuildContext buildContext, ModelConfiguration model, ExpressionParser parser) {
		// Static is reset before rebuilding, so the flag reflects only the entries compiled now.
		m_buildContext = buildContext;
		m_static = true;
		List<EnumerationEntry> entries = new ArrayList<EnumerationEntry>(m_entryNodes.size());
		for (EntryNode node : m_entryNodes) {
			// Only logged: the entry is still created, without expressions, so it is included
			// everywhere and leaves the enumeration static.
			if (node.hasExpressions() && model == null) {
				getLogger().error("enumeration {}: entry {} has expressions but there is no model to compile them", m_id, node.getValue());
			}
			// With a null model or parser createEntry compiles nothing, so isDynamic is false for
			// that entry.
			DynamicEntry entry = node.createEntry(model, parser);
			if (entry.isDynamic()) {
				m_static = false;
				for (IExpression expression : entry.getExpressions()) {
					// Registers this enumeration with each expression, so its sourceChanged runs
					// when that expression changes.
					expression.addDependent(this);
				}
			}
			entries.add(entry);
		}
		// Replaces any lazily built list. Callers receive it unmodifiable and cannot alter the
		// entries.
		m_entries = Collections.unmodifiableList(entries);
	}

	private List<EnumerationEntry> getEntryList() {
		// Lazy path for lookups that come before buildDependencies. These entries get no
		// expressions, so each is included and has null text parameters.
		if (m_entries == null) {
			List<EnumerationEntry> entries = new ArrayList<EnumerationEntry>(m_entryNodes.size());
			for (EntryNode node : m_entryNodes) {
				entries.add(node.createEntry(null, null));
			}
			m_entries = Collections.unmodifiableList(entries);
		}
		return m_entries;
	}

	@Override
	public boolean isStatic() {
		return m_static;
	}

	@Override
	public List<EnumerationEntry> getAllPossibleEntries() {
		return getEntryList();
	}

	@Override
	public List<EnumerationEntry> getEntries(Document document, Context context) throws GroupException {
		return getEntries(document, context, false);
	}

	@Override
	public List<EnumerationEntry> getEntries(Document document, Context context, boolean inclusive) throws GroupException {
		if (inclusive) {
			// Returns the shared unmodifiable list; callers test isIncluded on each entry
			// themselves.
			return getEntryList();
		}
		// A fresh list for every call, kept in declaration order.
		List<EnumerationEntry> result = new ArrayList<EnumerationEntry>();
		for (EnumerationEntry entry : getEntryList()) {
			if (entry.isIncluded(document, context)) {
				result.add(entry);
			}
		}
		return result;
	}

	@Override
	public String getValue(Document document, Context context, String text) throws GroupException {
		if (text == null) {
			return null;
		}
		for (EnumerationEntry entry : getEntryList()) {
			// Matching ignores case but returns the entry's own value, so the text "a" finds entry
			// "A" and yields "A". The value is compared first, so isIncluded is evaluated only for
			// matching entries. An entry with a null value is never matched here.
			if (text.equalsIgnoreCase(entry.getValue()) && entry.isIncluded(document, context)) {
				return entry.getValue();
			}
		}
		return null;
	}

	@Override
	public String getEntryText(Locale locale, String textKey, Object[] params) {
		// Without a build context there are no titles to read.
		if (textKey == null || m_buildContext == null) {
			return null;
		}
		String text = m_buildContext.getEnumTitle(m_id, textKey, locale);
		// A missing title yields null; otherwise the title is formatted with the parameters, which
		// may themselves be null.
		return text == null ? null : StringUtils.formatMessage(locale, text, params, false);
	}

	@Override
	public String getTextForValue(Locale locale, Document document, Context context, Object value) throws GroupException {
		// Unforced: an entry that is excluded at the context yields a null text.
		return getText(locale, document, context, findEntry(value, document, context, false), false);
	}

	@Override
	public String getShortTextForValue(Locale locale, Document document, Context context, Object value) throws GroupException {
		return getText(locale, document, context, findEntry(value, document, context, false), true);
	}

	@Override
	public String getForcedTextForValue(Locale locale, Document document, Context context, String value) throws GroupException {
		// Forced: the entry is found whether or not it is included at the context.
		return getText(locale, document, context, findEntry(value, document, context, true), false);
	}

	@Override
	public String getForcedShortTextForValue(Locale locale, Document document, Context context, String value) throws GroupException {
		return getText(locale, document, context, findEntry(value, document, context, true), true);
	}

	/**
	 * The entry whose value equals the value's text (the null entry for a null value); unless
	 * forced, only an entry included at the context.
	 */
	private EnumerationEntry findEntry(Object value, Document document, Context context, boolean forced) throws GroupException {
		// Unlike getValue, matching here is case-sensitive. When the text is null, only an entry
		// with a null value matches.
		String text = StringUtils.toStringOrNull(value);
		for (EnumerationEntry entry : getEntryList()) {
			boolean match = text == null ? entry.getValue() == null : text.equals(entry.getValue());
			// In unforced lookups the first matching entry that is included wins, so a later entry
			// with the same value is still found where an earlier one is excluded.
			if (match && (forced || entry.isIncluded(document, context))) {
				return entry;
			}
		}
		return null;
	}

	/**
	 * The short text comes from the short text key and falls back to the text; the text is the
	 * entry's display text or the text of its key. A missing title is logged and gives null.
	 */
	private String getText(Locale locale, Document document, Context context, EnumerationEntry entry, boolean shortText) throws GroupException {
		if (entry == null) {
			return null;
		}
		try {
			// The short text never uses the display text: with a short key it always reads the
			// title. A short key whose title is missing gives null, not the long text.
			if (shortText && entry.getShortTextKey() != null) {
				return getEntryText(locale, entry.getShortTextKey(), entry.getTextParams(document, context));
			}
			// A display text is returned unformatted, and the text parameters are not evaluated at
			// all.
			if (entry.getDisplayText() != null) {
				return entry.getDisplayText();
			}
			return getEntryText(locale, entry.getTextKey(), entry.getTextParams(document, context));
		} catch (MissingResourceException e) {
			getLogger().error("enumeration {}: no text for entry {} in locale {}", m_id, entry.getValue(), locale, e);
			return null;
		}
	}

	@Override
	public void addDependent(Dependent dependent) {
		m_dependents.add(dependent);
	}

	@Override
	public void removeDependent(Dependent dependent) {
		m_dependents.remove(dependent);
	}

	/**
	 * A condition or text parameter changed: the entries at the context may have changed, which
	 * the dependents are told with this enumeration as source.
	 */
	@Override
	public void sourceChanged(ChangeSource source, Document document, Context context, ChangeEvent event) {
		// Iterates over a copy, so a dependent may add or remove dependents while being notified
		// without a ConcurrentModificationException.
		for (Dependent dependent : new ArrayList<Dependent>(m_dependents)) {
			// The source passed on is this enumeration, not the expression that changed.
			dependent.sourceChanged(this, document, context, event);
		}
	}

	@Override
	public boolean isRowDependent() {
		// True as soon as one dependent is row dependent; false when there are none.
		for (Dependent dependent : m_dependents) {
			if (dependent.isRowDependent()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String toString() {
		return "enumeration " + m_id;
	}
}
