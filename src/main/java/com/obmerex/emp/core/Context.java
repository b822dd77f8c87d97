/*
 * Holds one data element, fixed at construction, for a client call.
 */
package com.obmerex.emp.core;

/**
 * 数据上下文：持有调用者的数据元素，客户端从中读取请求字段，并把应答字段写回其中。
 */
public class Context {
	private Object dataElement;

	public Context(Object dataElement) {
		this.dataElement = dataElement;
	}

	public Object getDataElement() {
		return dataElement;
	}
}
