/*
 * A checked exception that carries only a message, so callers must catch or declare it.
 */
package com.garbebex.hsm;

/**
 * 密码机业务异常
 */
public class HsmException extends Exception {
	private static final long serialVersionUID = 1L;

	public HsmException(String message) {
		super(message);
	}
}
