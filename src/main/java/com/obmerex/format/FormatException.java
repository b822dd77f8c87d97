/*
 * Checked exception carrying a message and, optionally, the underlying cause.
 */
package com.obmerex.format;

/**
 * 报文格式化或解析失败时抛出的异常。
 */
public class FormatException extends Exception {

	public FormatException(String msg) {
		super(msg);
	}

	public FormatException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
