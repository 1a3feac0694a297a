/*
 * Binds a form element with its optional enable expression and its ordered pages.
 * buildDependencies must run before isEnabled, because it compiles the enable text into m_enable
 * for the form and for each page. getPageDescriptors then expands the pages into printable
 * instances by asking the model for each sequence's master table and reading that table's entry
 * contexts from the document. Lookups by page id scan the list, so the first page with a matching
 * id is returned.
 */
package com.calbetra.forms.forms.jaxb;

import com.calbetra.adapter.AdapterBase;
import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.data.GroupException;
import com.calbetra.data.MapContext;
import com.calbetra.expression.ExpressionCompiler;
import com.calbetra.expression.ExpressionParser;
import com.calbetra.expression.IExpression;
import com.calbetra.format.ToStringFormatter;
import com.calbetra.forms.forms.PageDescriptor;
import com.calbetra.model.EntryModel;
import com.calbetra.model.ModelConfiguration;
import com.calbetra.model.ModelNode;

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
 * A printed form: its enabling condition and its pages in print order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "formType")
public class FormNode implements AdapterBase {

	@XmlAttribute(name = "id", required = true)
	private String m_id;

	/**
	 * Read from an enable child element; null when the form has none.
	 */
	@XmlElement(name = "enable", required = false)
	private String m_enableAttr;

	@XmlElements(@XmlElement(name = "page", type = FormPageNode.class))
	private List<FormPageNode> m_pages = new ArrayList<FormPageNode>();

	/**
	 * Compiled form of m_enableAttr; null before buildDependencies and when there is no condition,
	 * and isEnabled treats null as enabled.
	 */
	@XmlTransient
	private IExpression m_enable;

	public String getId() {
		return m_id;
	}

	/**
	 * Null for an unknown page id.
	 */
	public FormPageNode getPage(String pageId) {
		for (FormPageNode page : m_pages) {
			if (page.getId().equals(pageId)) {
				return page;
			}
		}
		return null;
	}

	public void buildDependencies(ModelConfiguration model, ExpressionParser parser) {
		m_enable = ExpressionCompiler.compileExpressionChecked(model, parser, m_enableAttr, true);
		for (FormPageNode page : m_pages) {
			// Each page is compiled with the same model and parser the form used.
			page.buildDependencies(model, parser);
		}
	}

	/**
	 * Enabled without a condition, otherwise only when the condition gives TRUE.
	 */
	public boolean isEnabled(Document document, Context context) {
		// Any result other than Boolean.TRUE, such as null or FALSE, disables the form.
		return m_enable == null || Boolean.TRUE.equals(m_enable.evaluate(document, context));
	}

	/**
	 * Every printed instance of the form's pages, in page order: one at the global context for a
	 * plain page, one per row of the master table for a page sequence. A master table that is not a
	 * table of the model, or whose rows cannot be read, is logged and gives no instance.
	 */
	public List<PageDescriptor> getPageDescriptors(ModelConfiguration model, Document document) {
		// Neither the form's nor the pages' enable conditions are evaluated here, so disabled
		// pages still produce descriptors.
		List<PageDescriptor> descriptors = new ArrayList<PageDescriptor>();
		for (FormPageNode page : m_pages) {
			FormPageSequenceNode sequence = page.getPageSequence();
			if (sequence == null) {
				descriptors.add(new PageDescriptor(page.getId(), MapContext.GLOBAL));
				continue;
			}
			// A null or non-table node for the id falls through to the else branch.
			ModelNode master = model.getNode(sequence.getMasterTableId());
			if (master instanceof EntryModel) {
				try {
					// Rows are read relative to the global context, and each row context becomes
					// one descriptor: a master table with three entries yields three descriptors
					// for this page, in the order getEntryContexts returns them.
					for (Context row : ((EntryModel) master).getEntryContexts(document, MapContext.GLOBAL)) {
						descriptors.add(new PageDescriptor(page.getId(), row));
					}
				} catch (GroupException e) {
					getLogger().error("the rows of master table '{}' of page '{}.{}' cannot be read",
							sequence.getMasterTableId(), m_id, page.getId(), e);
				}
			} else {
				getLogger().error("master table '{}' of page '{}.{}' is not a table of model {}",
						sequence.getMasterTableId(), m_id, page.getId(), model.getMajorVersion());
			}
		}
		return descriptors;
	}

	@Override
	public String toString() {
		return ToStringFormatter.format(this, "id", m_id);
	}
}
