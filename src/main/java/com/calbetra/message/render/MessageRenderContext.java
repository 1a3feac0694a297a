/*
 * Bundles the inputs of one rendering. MessageRenderer.render pulls the parts from its iterator,
 * while each Part reads the document, context, version and locale back from it.
 */
package com.calbetra.message.render;

import com.calbetra.core.BuildContext;
import com.calbetra.data.Context;
import com.calbetra.data.Document;

import java.util.Iterator;
import java.util.Locale;

/**
 * What a message is rendered from: its parts, in order, and the document, context, version and
 * locale the parts resolve their texts and values in.
 */
public class MessageRenderContext {

	/**
	 * Shared and consumed by rendering. Once render has run, the iterator is exhausted, and a
	 * second render of this context yields empty text.
	 */
	private final Iterator<?> parts;
	private final Document document;
	private final Context context;
	private final BuildContext version;
	private final Locale locale;

	/**
	 * @param parts the parts of the message: texts (CharSequence) and {@link MessageRenderer.Part}s
	 */
	public MessageRenderContext(Iterator<?> parts, Document document, Context context, BuildContext version,
			Locale locale) {
		this.parts = parts;
		this.document = document;
		this.context = context;
		this.version = version;
		this.locale = locale;
	}

	public Iterator<?> getParts() {
		return parts;
	}

	public Document getDocument() {
		return document;
	}

	public Context getContext() {
		return context;
	}

	public BuildContext getVersion() {
		return version;
	}

	public Locale getLocale() {
		return locale;
	}
}
