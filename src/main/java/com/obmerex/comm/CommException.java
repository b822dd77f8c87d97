/*
 * Checked exception carrying either a message or a wrapped cause.
 */
package com.obmerex.comm;

/**
 * 通讯异常：通讯客户端和服务的所有失败都以此异常抛出。
 */
public class CommException extends Exception {

	public CommException(String msg) {
		super(msg);
	}

	public CommException(Throwable cause) {
		super(cause);
	}
}
