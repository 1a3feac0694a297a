/*
 * Holds the unmarshalled forms and answers enablement questions about them. initialize builds the
 * id index that getForm and both enablement queries read. buildDependencies compiles every form's
 * and page's condition against the build context's model. Both must have run before the queries
 * give meaningful answers. Unknown forms or pages are treated as disabled rather than raising.
 */
package com.calbetra.forms.forms.jaxb;

import com.calbetra.adapter.AdapterBase;
import com.calbetra.core.BuildContext;
import com.calbetra.core.ConfigTypes;
import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.expression.ParserProvider;
import com.calbetra.jaxb.IInitializable;
import com.calbetra.model.ModelConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * Root of forms.xml: the printed forms of a version with their pages and enabling conditions.
 */
@XmlRootElement(name = "forms")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "formsType")
public class FormsConfiguration implements IInitializable, ConfigTypes.Configuration, AdapterBase {

	@XmlElements(@XmlElement(name = "form", type = FormNode.class))
	private List<FormNode> m_forms = new ArrayList<FormNode>();

	/**
	 * Filled only by initialize and empty until then, so getForm returns null for every id before
	 * it runs.
	 */
	@XmlTransient
	private Map<String, FormNode> m_formsIndex = new HashMap<String, FormNode>();

	/**
	 * With a repeated id the last form wins the index entry.
	 */
	@Override
	public void initialize() {
		// Clearing first lets initialize run again without keeping forms from an earlier list.
		m_formsIndex.clear();
		for (FormNode form : m_forms) {
			// put returns the previous form for the id, so a non-null result means a duplicate:
			// forms a, b, a leave the second a indexed and log once.
			if (m_formsIndex.put(form.getId(), form) != null) {
				getLogger().error("form id '{}' is declared more than once", form.getId());
			}
		}
	}

	/**
	 * Compiles the enabling conditions against the version's model.
	 */
	@Override
	public void buildDependencies(BuildContext context, ParserProvider parserProvider) {
		ModelConfiguration model = context.getModel();
		for (FormNode form : m_forms) {
			// A parser is requested from the provider once per form and shared by that form's
			// pages.
			form.buildDependencies(model, parserProvider.getParser());
		}
	}

	/**
	 * Null for an unknown id.
	 */
	public FormNode getForm(String formId) {
		return m_formsIndex.get(formId);
	}

	/**
	 * False, with an error logged, for an unknown form.
	 */
	public boolean isFormEnabled(String formId, Document document, Context context) {
		FormNode form = getForm(formId);
		if (form == null) {
			getLogger().error("#isFormEnabled: no form '{}'", formId);
			return false;
		}
		return form.isEnabled(document, context);
	}

	/**
	 * A page is enabled when both its form and itself are. False, with an error logged, for an
	 * unknown form or page.
	 */
	public boolean isPageEnabled(String formId, String pageId, Document document, Context context) {
		FormNode form = getForm(formId);
		// A missing form and a missing page take the same error path, so the log line names both
		// ids.
		FormPageNode page = form == null ? null : form.getPage(pageId);
		if (page == null) {
			getLogger().error("#isPageEnabled: no page '{}' in form '{}'", pageId, formId);
			return false;
		}
		// The form's condition is evaluated first and short-circuits, so the page's condition is
		// not evaluated when the form is disabled.
		return form.isEnabled(document, context) && page.isEnabled(document, context);
	}
}
