/*
 * Holds a message key and its arguments, plus a text slot. The slot starts null and is filled once
 * the text has been rendered, so later readers can reuse the text instead of rendering again.
 */
package com.calbetra.model.validation;

import com.calbetra.format.ToStringFormatter;

import java.util.Arrays;

/**
 * A problem found by validation: a message key with its arguments. The text rendered for it is
 * kept on the problem, so it is rendered once (see BuildContext.getValidationProblemText).
 */
public class ValidationProblem {

	private final String m_key;
	private final Object[] m_args;
	/**
	 * The only field that can change after construction; key and args are final.
	 */
	private String m_text;

	public ValidationProblem(String key, Object[] args) {
		m_key = key;
		m_args = args;
	}

	public String getKey() {
		return m_key;
	}

	/**
	 * May be null when the message takes no arguments.
	 */
	public Object[] getArgs() {
		return m_args;
	}

	/**
	 * The text set earlier, or null while none has been rendered.
	 */
	public String getPresetText() {
		return m_text;
	}

	/**
	 * Overwrites any text set before. Passing null makes getPresetText report again that nothing
	 * has been rendered.
	 */
	public void setText(String text) {
		m_text = text;
	}

	@Override
	public String toString() {
		return ToStringFormatter.format(this, "key", m_key, "args", m_args == null ? null : Arrays.asList(m_args), "text", m_text);
	}
}
