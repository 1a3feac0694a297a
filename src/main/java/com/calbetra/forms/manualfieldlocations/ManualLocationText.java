/*
 * Assembles the location description from up to three kinds of parts joined by SEPARATOR: the
 * titles of leading dialogs, the location text, and table row labels. All inputs are fixed at
 * construction. render reads them through the version, which supplies the field locations map, the
 * model, titles, labels and message texts. Each call of render rebuilds the parts from scratch, so
 * it can be called repeatedly with the same result for unchanged data.
 */
package com.calbetra.forms.manualfieldlocations;

import com.calbetra.adapter.AdapterBase;
import com.calbetra.core.AbstractVersion;
import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.forms.fieldlocations.DialogLocation;
import com.calbetra.forms.fieldlocations.LocationPurpose;
import com.calbetra.forms.fieldlocations.LocationRef;
import com.calbetra.forms.fieldlocations.LocationType;
import com.calbetra.forms.fieldlocations.jaxb.FieldLocationsMap;
import com.calbetra.forms.manualfieldlocations.jaxb.LocationTextConfig;
import com.calbetra.model.EntryModel;
import com.calbetra.model.ModelConfiguration;
import com.calbetra.model.ModelNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

/**
 * The text that tells the user where an item (a note, a form page) is found, for example
 * "Income &gt; Employment &gt; Employers, row 2": the dialogs leading to the location when
 * dependencies are marked, the location itself (a hand-written text of field-locations-manual.xml
 * when there is one for the item and purpose, otherwise the location title), and the table rows
 * the context points at when tables are highlighted.
 */
public class ManualLocationText implements AdapterBase {

	/**
	 * Placed between parts by render, so parts A, B and C render as "A > B > C".
	 */
	public static final String SEPARATOR = " > ";

	/**
	 * Message key of a table row; {0} is the table's label, {1} the 1-based row number.
	 */
	public static final String ROW_MESSAGE_KEY = "locationtext.row";

	private final AbstractVersion m_version;
	private final Document m_document;
	private final Context m_context;
	private final String m_id;
	private final LocationRef m_location;
	private final boolean m_markDependencies;
	private final boolean m_highlightTable;
	private final LocationPurpose m_purpose;
	private final Locale m_locale;

	/**
	 * @param id
	 *            the item located: a note id or a form page id
	 */
	public ManualLocationText(AbstractVersion version, Document document, Context context, String id,
			LocationRef location, boolean markDependencies, boolean highlightTable, LocationPurpose purpose,
			Locale locale) {
		m_version = version;
		m_document = document;
		m_context = context;
		m_id = id;
		m_location = location;
		m_markDependencies = markDependencies;
		m_highlightTable = highlightTable;
		m_purpose = purpose;
		m_locale = locale;
	}

	/**
	 * The order of the steps fixes the order of the parts: dialogs first, then the location, then
	 * rows.
	 */
	public String render() {
		List<String> parts = new ArrayList<String>();
		if (m_markDependencies) {
			addLeadingDialogs(parts);
		}
		parts.add(renderLocation());
		if (m_highlightTable) {
			addTableRows(parts);
		}
		return String.join(SEPARATOR, parts);
	}

	/**
	 * The titles of the dialogs opened before the location's dialog, from the field locations map.
	 */
	protected void addLeadingDialogs(List<String> parts) {
		FieldLocationsMap map = m_version.getFieldLocationsMap();
		// Only dialog locations with a dialog id have a path to walk; page locations, and a
		// version without a field locations map, add nothing.
		if (m_location.getType() != LocationType.DIALOG || m_location.getDialogId() == null || map == null) {
			return;
		}
		DialogLocation path = map.getDialogLocation(m_location.getDialogId());
		if (path != null) {
			List<String> dialogIds = path.getDialogPath();
			// The path ends at the location's own dialog, whose title renderLocation supplies, so
			// the last element is dropped: a path [a, b, c] adds only the titles of a and b.
			for (String dialogId : dialogIds.subList(0, dialogIds.size() - 1)) {
				parts.add(m_version.getDialogTitle(dialogId, m_locale, m_document, m_context));
			}
		}
	}

	/**
	 * The hand-written text receives the location title as {0}.
	 */
	protected String renderLocation() {
		String title = m_version.getLocationTitle(m_location, m_locale, m_document, m_context);
		// The item id, not the location's dialog id, selects the hand-written text, and no field
		// id is passed.
		LocationTextConfig config = m_version.getLocationConfig(m_location.getType(), m_id, null, m_purpose);
		if (config != null) {
			// The title is computed even when a text exists because the text receives it as its
			// argument.
			return m_version.getMessageText(m_locale, config.getTextKey(), title);
		}
		return title;
	}

	/**
	 * One part per attribute of the context that names a table of the model, in attribute name
	 * order. A row that cannot be found is logged and left out.
	 */
	protected void addTableRows(List<String> parts) {
		ModelConfiguration model = m_version.getModel();
		// Without a model or a context there is nothing to resolve rows against, so no row parts
		// are added.
		if (model == null || m_context == null) {
			return;
		}
		// Copying the keys into a TreeSet sorts them, so with attributes income and employer the
		// employer row comes first, whatever order the context keeps.
		for (String attribute : new TreeSet<String>(m_context.getAttributes().keySet())) {
			ModelNode node = model.getNode(attribute);
			if (node instanceof EntryModel) {
				try {
					// indexOf receives the context with this table's attribute removed together
					// with the whole context; a negative result adds no part.
					int index = ((EntryModel) node).indexOf(m_document, m_context.withoutAttribute(attribute), m_context);
					if (index >= 0) {
						String label = m_version.getEntityLabel(attribute, m_document, m_context, m_locale);
						// The index is 0-based, so the message gets index + 1: index 1 renders as
						// row 2.
						parts.add(m_version.getMessageText(m_locale, ROW_MESSAGE_KEY, label, index + 1));
					}
				} catch (Exception e) {
					getLogger().error("#addTableRows: table:{} - context:{}", attribute, m_context, e);
				}
			}
		}
	}
}
