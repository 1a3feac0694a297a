/*
 * JAXB binds the attachment elements into a list, and initialize then indexes them into an
 * id-to-path map that getAttachmentPath reads. Lookups see only what the last initialize call saw
 * and return null before it has run. The node is itself the stored configuration and binds nothing
 * to the model.
 */
package com.calbetra.attachments.jaxb;

import com.calbetra.adapter.AdapterBase;
import com.calbetra.core.BuildContext;
import com.calbetra.core.ConfigTypes;
import com.calbetra.expression.ParserProvider;
import com.calbetra.jaxb.IInitializable;

import java.util.ArrayList;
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
 * Root of attachments.xml: the files a version ships to be attached (instructions, blank forms),
 * each under an id.
 */
@XmlRootElement(name = "attachments")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "attachmentsType")
public class AttachmentsConfigNode implements IInitializable, ConfigTypes.Configuration, AdapterBase {

	/**
	 * JAXB fills this list in document order, and that order decides which duplicate wins.
	 */
	@XmlElements(@XmlElement(name = "attachment", type = AttachmentNode.class))
	private List<AttachmentNode> m_attachments = new ArrayList<AttachmentNode>();

	/**
	 * Transient, so JAXB neither reads nor writes it; only initialize fills it.
	 */
	@XmlTransient
	private Map<String, String> m_paths = new HashMap<String, String>();

	/**
	 * With a repeated id the last path wins.
	 */
	@Override
	public void initialize() {
		// Cleared first, so calling initialize again rebuilds from the list instead of keeping ids
		// that were removed.
		m_paths.clear();
		for (AttachmentNode attachment : m_attachments) {
			// put returns the previous path, so a non-null result marks a duplicate. For example,
			// ids a, b, a keep the second path for a and log one error. An earlier entry whose
			// path was null is not reported.
			if (m_paths.put(attachment.m_id, attachment.m_path) != null) {
				getLogger().error("attachment '{}' is declared more than once", attachment.m_id);
			}
		}
	}

	@Override
	public void buildDependencies(BuildContext context, ParserProvider parserProvider) {
		// Attachments are plain paths; nothing is bound to the model.
	}

	/**
	 * The path of the attachment's file; null for an unknown id.
	 */
	public String getAttachmentPath(String attachmentId) {
		return m_paths.get(attachmentId);
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "attachmentType")
	public static class AttachmentNode {

		@XmlAttribute(name = "id", required = true)
		private String m_id;

		@XmlAttribute(name = "path", required = true)
		private String m_path;
	}
}
