/*
 * Maps one entry element of the XML onto fields and turns it into a DynamicEntry. The owning
 * EnumerationNode calls createEntry without model and parser to build a plain list. From
 * buildDependencies it calls createEntry again with them, and the condition and param texts are
 * then compiled into expressions. hasExpressions tells beforehand whether there is anything to
 * compile.
 */
package com.calbetra.model.enumeration.jaxb;

import com.calbetra.expression.ExpressionCompiler;
import com.calbetra.expression.ExpressionParser;
import com.calbetra.expression.IExpression;
import com.calbetra.model.ModelConfiguration;
import com.calbetra.model.enumeration.DynamicEntry;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB-bound entry of an enumeration. Without a textKey the value is the key of the entry's text;
 * the optional condition and param elements are expressions for where the entry is offered and
 * for the parameters of its text.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "enumerationEntryType", propOrder = { "m_condition", "m_params" })
public class EntryNode {

	@XmlAttribute(name = "value")
	private String m_value;

	@XmlAttribute(name = "textKey")
	private String m_textKey;

	@XmlAttribute(name = "shortTextKey")
	private String m_shortTextKey;

	@XmlAttribute(name = "text")
	private String m_text;

	// Boxed so a missing attribute stays null; createEntry treats null as false.
	@XmlAttribute(name = "favorite")
	private Boolean m_favorite;

	// Null when the attribute is absent, which lets createEntry derive the flag from the value
	// instead.
	@XmlAttribute(name = "nullEntry")
	private Boolean m_nullEntry;

	@XmlElement(name = "condition")
	private String m_condition;

	// Initialized so that hasExpressions and createEntry never meet null when no param element
	// exists. The order of the param elements gives the parameter positions.
	@XmlElement(name = "param")
	private List<String> m_params = new ArrayList<String>();

	/**
	 * @return true if the entry has a condition or text parameters, which depend on the document
	 */
	public boolean hasExpressions() {
		return m_condition != null || !m_params.isEmpty();
	}

	/**
	 * Creates the entry; its expressions are compiled only when a model and a parser are given.
	 */
	public DynamicEntry createEntry(ModelConfiguration model, ExpressionParser parser) {
		// Falling back to the value means that an entry with value "A" and no textKey has its
		// title looked up under key "A".
		String textKey = m_textKey != null ? m_textKey : m_value;
		DynamicEntry entry = new DynamicEntry(m_value, textKey, m_shortTextKey, m_text, Boolean.TRUE.equals(m_favorite));
		// An explicit nullEntry attribute wins; otherwise only an entry without a value becomes
		// the null entry.
		entry.setNullEntry(m_nullEntry != null ? m_nullEntry : m_value == null);
		// Without both model and parser the entry gets no condition and no parameters, so it is
		// included everywhere and its text parameters are null.
		if (model != null && parser != null) {
			// Also called when m_condition is null. The result is stored as it is, and a null
			// result leaves the entry included everywhere.
			entry.setCondition(ExpressionCompiler.compileExpressionChecked(model, parser, m_condition, true));
			if (!m_params.isEmpty()) {
				IExpression[] params = new IExpression[m_params.size()];
				for (int i = 0; i < params.length; i++) {
					// A parameter that compiles to null keeps its slot, so the later parameters
					// keep their positions in the text.
					params[i] = ExpressionCompiler.compileExpressionChecked(model, parser, m_params.get(i), true);
				}
				entry.setTextParams(params);
			}
		}
		return entry;
	}

	public String getValue() {
		return m_value;
	}
}
