/*
 * Holds one id's text as a key plus typed params, and evaluates the dynamic ones.
 * buildDependencies stores each compiled expression on its TextParamType, so the compiled state
 * lives on the param objects that getTextParams hands out. evalTextParam later reads it back from
 * them. Static params are never evaluated here: evalTextParam returns null for them, leaving their
 * value, a message key, to the caller.
 */
package com.calbetra.message.mappings.jaxb;

import com.calbetra.adapter.AdapterBase;
import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.data.GroupException;
import com.calbetra.data.MapContext;
import com.calbetra.expression.ExpressionCompiler;
import com.calbetra.expression.ExpressionParser;
import com.calbetra.format.ToStringFormatter;
import com.calbetra.model.ModelConfiguration;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The text of one id: a message key and its parameters, for example
 * {@code <message id="income" textKey="income.title"><textParam type="dynamic">year</textParam></message>}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "messageType")
public class Message implements AdapterBase {

	@XmlAttribute(name = "id", required = true)
	private String m_id;

	@XmlAttribute(name = "textKey", required = true)
	private String m_textKey;

	/**
	 * Empty when the element has no textParam children; the order is the order in the document.
	 */
	@XmlElement(name = "textParam", type = TextParamType.class, required = false)
	private List<TextParamType> m_textParams = new ArrayList<TextParamType>();

	public String getId() {
		return m_id;
	}

	public String getTextKey() {
		return m_textKey;
	}

	/**
	 * Returns the field itself, not a copy; callers pass its elements back to evalTextParam.
	 */
	public List<TextParamType> getTextParams() {
		return m_textParams;
	}

	/**
	 * Compiles the dynamic parameters against the model. A parameter that does not compile is
	 * logged and evaluates to null.
	 */
	public void buildDependencies(ModelConfiguration model, ExpressionParser parser) {
		for (TextParamType param : m_textParams) {
			// Static params keep a null expression.
			if (param.getType() == ParamType.DYNAMIC) {
				param.setExpression(ExpressionCompiler.compileExpressionChecked(model, parser, param.getValue(), true));
				if (param.getExpression() == null) {
					getLogger().error("Parameter {} of message {} does not compile", param.getValue(), m_id);
				}
			}
		}
	}

	/**
	 * The value of a dynamic parameter in the document at the context; null for a static
	 * parameter or one that did not compile.
	 *
	 * @throws GroupException when the context is a row or entry the document does not hold (a
	 *         deleted row, for example); the global context always evaluates
	 */
	public Object evalTextParam(TextParamType param, Document document, Context context) throws GroupException {
		// The group is fetched only for its exception. A row the document no longer holds throws
		// here, even for a static param, before anything is evaluated.
		if (!MapContext.GLOBAL.equals(context)) {
			document.getGroup(context);
		}
		if (param.getType() != ParamType.DYNAMIC || param.getExpression() == null) {
			return null;
		}
		return param.getExpression().evaluate(document, context);
	}

	@Override
	public String toString() {
		return ToStringFormatter.format(this, "id", m_id, "textKey", m_textKey);
	}
}
