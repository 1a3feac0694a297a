package com.calbetra.data;

import java.io.IOException;

/**
 * A form of generic visitor that traverses the document hierarchy in pre-order
 * (each element before its children).
 *
 * @see Document#accept(DocumentVisitor)
 */
public interface DocumentVisitor {

	/**
	 * Called once before any group, and endDocument once after the last group.
	 */
	void beginDocument(Document document) throws IOException;

	/**
	 * Begins the definition of a new knowledge group.
	 *
	 * @param group
	 *            a knowledge group
	 * @throws IOException
	 *             in case of any I/O error
	 */
	void beginGroup(Group group) throws IOException;

	void endDocument(Document document) throws IOException;
	
	/**
	 * Closes the matching beginGroup after all of the group's elements have accepted the visitor.
	 */
	void endGroup(Group group) throws IOException;

	/**
	 * Begins the definition of a new data element.
	 */
	void beginValue(FlaggedValueElement value) throws IOException;

	void visitList(ListContainer list) throws IOException;
	
	void visitValueAttributes(FlaggedValueElement value) throws IOException;

	void visitValueFlags(FlaggedValueElement value) throws IOException;

	void endValue(FlaggedValueElement value) throws IOException;

	/**
	 * Visits a data element.
	 *
	 * @param value
	 *            a data element
	 */
	void visitValue(FlaggedValueElement value) throws IOException;

	void visitValueBody(FlaggedValueElement value) throws IOException;

	void visitMap(MapContainer map) throws IOException;

}
