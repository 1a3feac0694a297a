/*
 * Binds one ignoreNode element of a state: buildDependencies checks that the model node exists and
 * compiles the optional condition, and mustIgnore decides for each document and context whether
 * the node's value is left out.
 */
package com.calbetra.wizard.jaxb;

import com.calbetra.adapter.AdapterBase;
import com.calbetra.core.BuildContext;
import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.expression.ExpressionCompiler;
import com.calbetra.expression.ExpressionParser;
import com.calbetra.expression.IExpression;
import com.calbetra.format.ToStringFormatter;
import com.calbetra.model.ModelConfiguration;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * A model node whose value does not count as content of a state with visit flags. Without a
 * condition it is always ignored (and the wizard does not even link it to the state); with one,
 * only where the condition gives TRUE.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ignoreNodeType")
public class IgnoreNode implements AdapterBase {

	@XmlAttribute(name = "id", required = true)
	private String m_nodeId;

	@XmlElement(name = "condition", required = false)
	private String m_conditionAttr;

	@XmlTransient
	private IExpression m_condition;

	public String getNodeId() {
		return m_nodeId;
	}

	public void buildDependencies(StateNode state, BuildContext version, ModelConfiguration model, ExpressionParser parser) {
		// An unknown node is only logged; the condition is still compiled and the element stays in
		// use.
		if (model.getNode(m_nodeId, true) == null) {
			getLogger().error("ignoreNode '{}' of state '{}' does not correspond to a model node in model {}",
					m_nodeId, state.getId(), model.getMajorVersion());
		}
		m_condition = ExpressionCompiler.compileExpression(model, parser, m_conditionAttr);
	}

	public boolean mustIgnore(Document doc, Context context) {
		// A condition giving null or anything other than Boolean.TRUE means the node counts;
		// before buildDependencies every node is ignored.
		return m_condition == null || Boolean.TRUE.equals(m_condition.evaluate(doc, context));
	}

	public boolean mustUnconditionallyIgnore() {
		// Looks at the raw text rather than the compiled expression, so it gives the same answer
		// before and after buildDependencies.
		return m_conditionAttr == null;
	}

	@Override
	public String toString() {
		return ToStringFormatter.format(this, "nodeId", m_nodeId, "condition", m_conditionAttr);
	}
}
