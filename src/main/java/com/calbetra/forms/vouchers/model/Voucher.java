/*
 * Holds one generated voucher as a pair of id and message arguments, both set once in the
 * constructor.
 */
package com.calbetra.forms.vouchers.model;

import com.calbetra.format.ToStringFormatter;

import java.util.Arrays;

/**
 * A voucher the document calls for: its id, which is its message key in the vouchers bundle, and
 * the arguments of that message.
 */
public class Voucher {

	private final String m_id;
	/**
	 * The array is stored and returned as passed, not copied, so its elements stay changeable
	 * through getArguments.
	 */
	private final Object[] m_arguments;

	public Voucher(String id, Object[] arguments) {
		m_id = id;
		m_arguments = arguments;
	}

	public String getId() {
		return m_id;
	}

	public Object[] getArguments() {
		return m_arguments;
	}

	@Override
	public String toString() {
		return ToStringFormatter.format(this, "id", m_id, "arguments", Arrays.toString(m_arguments));
	}
}
