/*
 * Keeps a configured message as a bundle key plus its param expressions, read from XML as strings.
 * buildDependencies compiles those strings once into m_textParams. getTextParams evaluates that
 * list against a document and context, giving one value per placeholder position. render passes
 * those values, the locale and the key to the version's getMessageText. If getTextParams is called
 * before buildDependencies, it logs an error and returns nulls, so the text still renders with
 * empty placeholders.
 */
package com.calbetra.message.jaxb;

import com.calbetra.adapter.AdapterBase;
import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.data.GroupException;
import com.calbetra.expression.ExpressionCompiler;
import com.calbetra.expression.ExpressionParser;
import com.calbetra.expression.IExpression;
import com.calbetra.format.ToStringFormatter;
import com.calbetra.message.render.MessageRenderContext;
import com.calbetra.message.render.MessageRenderer;
import com.calbetra.model.ModelConfiguration;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * A configured message: the key of its text in the message bundle and, in order, the expressions
 * whose values fill the text's placeholders {0}, {1}, ... buildDependencies must run before the
 * params are evaluated. As a part of a rendered message (an alert) it gives its formatted text.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "messageType")
public class Message implements MessageRenderer.Part, AdapterBase {

	public String getTextKey() {
		return m_textKey;
	}

	/**
	 * Compiles the param expressions. A param that does not compile is logged and then evaluates
	 * to null, so the other params keep their positions.
	 */
	public void buildDependencies(ModelConfiguration modelConfiguration, ExpressionParser parser) {
		// Sized from the attrs so the compiled list lines up with them index for index.
		List<IExpression> params = new ArrayList<IExpression>(m_textParamAttrs.size());
		for (String paramAttr : m_textParamAttrs) {
			IExpression param = ExpressionCompiler.compileExpressionChecked(modelConfiguration, parser, paramAttr, true);
			if (param == null) {
				getLogger().error("Error processing message '{}': the param '{}' is not a valid expression", m_textKey,
						paramAttr);
			}
			// Adding the null too keeps the indexes aligned. With params "year" and an invalid
			// second one, {0} still gets the year and {1} gets null.
			params.add(param);
		}
		// Replaces any earlier list, so a second call recompiles everything from the attrs.
		m_textParams = params;
	}

	/**
	 * The param values in the given context; an empty array when the message has no params.
	 *
	 * @throws GroupException when the document holds no data for the context
	 */
	public Object[] getTextParams(Document document, Context context) throws GroupException {
		// Checked first, even for a message without params, so a missing group always fails the
		// render rather than giving text.
		if (!document.hasGroup(context)) {
			throw new GroupException("no group for context " + context + " to evaluate the params of message "
					+ m_textKey);
		}
		if (m_textParams == null) {
			getLogger().error("#getTextParams: params of message '{}' requested before buildDependencies", m_textKey);
			// Nulls, one per configured param, keep the placeholder count right.
			return new Object[m_textParamAttrs.size()];
		}
		Object[] values = new Object[m_textParams.size()];
		for (int i = 0; i < values.length; i++) {
			IExpression param = m_textParams.get(i);
			// A param that failed to compile yields null here instead of throwing.
			values[i] = (param != null) ? param.evaluate(document, context) : null;
		}
		return values;
	}

	/**
	 * The text of the key in the version's messages, its params evaluated in the document and
	 * context being rendered.
	 */
	@Override
	public String render(MessageRenderContext context) throws Exception {
		// A GroupException from getTextParams propagates out of render to MessageRenderer.render.
		return context.getVersion().getMessageText(context.getLocale(), m_textKey,
				getTextParams(context.getDocument(), context.getContext()));
	}

	@Override
	public String toString() {
		return ToStringFormatter.format(this, "textKey", m_textKey, "textParams", m_textParamAttrs);
	}

	@XmlAttribute(name = "textKey", required = true)
	private String m_textKey;

	@XmlElements({ @XmlElement(name = "param", type = String.class) })
	private List<String> m_textParamAttrs = new ArrayList<String>();

	@XmlTransient
	private List<IExpression> m_textParams;
}
