/*
 * Joins message parts into text by walking the iterator of a MessageRenderContext. It passes that
 * same context to each Part, so the parts see the document and locale of the call.
 */
package com.calbetra.message.render;

/**
 * Renders a message made of parts into its text.
 */
public final class MessageRenderer {

	/**
	 * A part of a message that makes its text itself, for example from a message key of the
	 * version or from an expression evaluated against the document.
	 */
	public interface Part {

		String render(MessageRenderContext context) throws Exception;
	}

	private MessageRenderer() {
	}

	/**
	 * The texts of the parts joined in order: a CharSequence part is taken as it is, a
	 * {@link Part} renders itself, null parts and null texts add nothing.
	 *
	 * @throws IllegalArgumentException for a part of any other type
	 * @throws Exception what a part throws while rendering
	 */
	public static String render(MessageRenderContext context) throws Exception {
		StringBuilder text = new StringBuilder();
		// Parts render in iterator order. An exception from a part stops the loop and discards the
		// text built so far.
		while (context.getParts().hasNext()) {
			Object part = context.getParts().next();
			if (part instanceof CharSequence) {
				text.append((CharSequence) part);
			} else if (part instanceof Part) {
				String partText = ((Part) part).render(context);
				if (partText != null) {
					text.append(partText);
				}
			} else if (part != null) {
				throw new IllegalArgumentException("Cannot render message part " + part + " of "
						+ part.getClass().getName());
			}
		}
		return text.toString();
	}
}
