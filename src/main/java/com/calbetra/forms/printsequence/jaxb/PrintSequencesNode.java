/*
 * Reads print-sequences.xml through JAXB into a list of sequence nodes, then initialize turns them
 * into an index from sequence id to an unmodifiable list of trimmed form ids. getPrintSequence
 * only reads that index, so it answers null for every id until initialize has run.
 * buildDependencies does nothing, since sequences refer to forms by id alone.
 */
package com.calbetra.forms.printsequence.jaxb;

import com.calbetra.adapter.AdapterBase;
import com.calbetra.core.BuildContext;
import com.calbetra.core.ConfigTypes;
import com.calbetra.expression.ParserProvider;
import com.calbetra.jaxb.IInitializable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * Root of print-sequences.xml: named orders in which forms are printed.
 */
@XmlRootElement(name = "printSequences")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "printSequencesType")
public class PrintSequencesNode implements IInitializable, ConfigTypes.Configuration, AdapterBase {

	/**
	 * Filled by JAXB in document order; initialize walks it in that order, which is why the later
	 * of two equal ids wins.
	 */
	@XmlElements(@XmlElement(name = "printSequence", type = PrintSequenceNode.class))
	private List<PrintSequenceNode> m_sequences = new ArrayList<PrintSequenceNode>();

	/**
	 * Built only by initialize; cleared first so a second run rebuilds the index instead of mixing
	 * old and new entries.
	 */
	@XmlTransient
	private Map<String, List<String>> m_sequencesIndex = new HashMap<String, List<String>>();

	/**
	 * Trims the form ids; with a repeated sequence id the last sequence wins.
	 */
	@Override
	public void initialize() {
		m_sequencesIndex.clear();
		for (PrintSequenceNode sequence : m_sequences) {
			List<String> formIds = new ArrayList<String>();
			for (String formId : sequence.m_formIds) {
				// Trimming lets the XML put whitespace or line breaks around a form id, e.g. '
				// main \n' is stored as 'main'.
				formIds.add(formId.trim());
			}
			// put returns the list an earlier sequence had under this id; the new list has already
			// replaced it, so the duplicate is only logged.
			if (m_sequencesIndex.put(sequence.m_id, Collections.unmodifiableList(formIds)) != null) {
				getLogger().error("print sequence '{}' is declared more than once", sequence.m_id);
			}
		}
	}

	@Override
	public void buildDependencies(BuildContext context, ParserProvider parserProvider) {
		// Forms are named by id only; nothing is bound to the model.
	}

	/**
	 * The form ids in print order; null for an unknown sequence.
	 */
	public List<String> getPrintSequence(String sequenceId) {
		// Returns the shared unmodifiable list, so callers cannot reorder or extend a sequence.
		return m_sequencesIndex.get(sequenceId);
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "printSequenceType")
	public static class PrintSequenceNode {

		@XmlAttribute(name = "id", required = true)
		private String m_id;

		@XmlElements(@XmlElement(name = "form", type = String.class))
		private List<String> m_formIds = new ArrayList<String>();
	}
}
