/*
 * An IOException that also records whether a password was missing or wrong.
 */
package com.calbetra.core.protection;

import java.io.IOException;

public class PasswordException extends IOException {
	private static final long serialVersionUID = -6382488887093415463L;

	public enum PasswordErrorType {
		MISSING, WRONG
	};

	/**
	 * Set only by the constructor, which does not check it for null.
	 */
	private PasswordErrorType type;

	public PasswordException(PasswordErrorType type, String exMessage) {
		super(exMessage);
		this.type = type;
	}

	public PasswordErrorType getType() {
		return type;
	}
}
