/*
 * Exports a list of form exporters, once per entry of a source model when source is set and a
 * single time otherwise. export pushes a copy of the current context so that entry context changes
 * stay local, and the finally block pops it and carries its form counter back to the enclosing
 * context. With a source, the copy gets each entry context in turn and every child gets the
 * running counter as its group before exporting. open writes nothing of its own.
 */
package com.calbetra.exports.scantax.jaxb;

import com.calbetra.data.Context;
import com.calbetra.data.GroupException;
import com.calbetra.exports.scantax.FormExporter;
import com.calbetra.exports.scantax.ScantaxContext;
import com.calbetra.expression.ExpressionParser;
import com.calbetra.adapter.AdapterBase;
import com.calbetra.model.EntryModel;
import com.calbetra.model.ModelConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlType;
import javax.xml.stream.XMLStreamWriter;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "formInfoListType")
public class FormInfoListNode implements FormExporter, AdapterBase {

	@XmlElements( {
		@XmlElement(name = "formInfo", type = FormInfoNode.class) })
	private List<FormExporter> m_children = new ArrayList<FormExporter>();
	
	@XmlAttribute(name = "source", required=false)
	protected String m_source;
	
	/**
	 * When set, group numbering starts here instead of at the context's form counter.
	 */
	@XmlAttribute(name = "formCounterStart", required=false)
	protected Integer m_formCounterStart;
	
	@Override
	public void buildDependencies(ModelConfiguration model, ExpressionParser parser) {
		for (FormExporter child : m_children) {
			child.buildDependencies(model, parser);
		}
	}

	@Override
	public boolean export(Stack<ScantaxContext> taxContextStack,
			boolean formOpen, XMLStreamWriter out) {
		
		ScantaxContext context = pushFormState(taxContextStack);
		try {
			if (m_source == null || m_source.isEmpty()) {
				for (FormExporter child : m_children) {
					child.export(taxContextStack, formOpen, out);
				}
				// Every path returns false and the children's results are ignored, so callers
				// cannot tell from the result whether any form was written.
				return false;
			}
			EntryModel source = (EntryModel) context.getModel().getNode(m_source);
			if (source == null) {
				getLogger().error("Source can not found!");
				return false;
			}
			int counter = context.getFormCounter();
			if(m_formCounterStart != null){
				counter = m_formCounterStart.intValue();
			}			
			// For example, formCounterStart 5 and three entry contexts give the groups 5, 6 and 7,
			// each shared by all children for that entry.
			for (Context entryContext : source.getEntryContexts(context.getDocument(), context.getEntryContext())) {
				for (FormExporter child : m_children) {
					context.setEntryContext(entryContext);
					((FormInfoNode)child).setGroup(String.valueOf(counter));
					child.export(taxContextStack, formOpen, out);
				}
				counter++;
			}
		} catch (GroupException gex) {
			getLogger().error("Export FormInfoList falied:", gex);
			return false;
		} finally {
			popFormState(taxContextStack);
		}
		
		return false;
	}

	@Override
	public void open(ScantaxContext context, XMLStreamWriter out) {
		return;
	}
	
    private ScantaxContext pushFormState(Stack<ScantaxContext> taxContextStack) {
        // The stack must not be empty: lastElement throws on an empty Stack, and this runs before
        // the try, so in that case nothing is pushed or popped.
        ScantaxContext taxContextOld = taxContextStack.lastElement();
        ScantaxContext taxContext = new ScantaxContext(taxContextOld);
        taxContextStack.push(taxContext);
        return taxContext;
    }
    
    private void popFormState(Stack<ScantaxContext> taxContextStack) {
        // the forms written by the list count on in the enclosing context
        int formCounter = taxContextStack.pop().getFormCounter();
        taxContextStack.lastElement().setFormCounter(formCounter);
    }

}
