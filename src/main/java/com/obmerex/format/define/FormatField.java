/*
 * Pairs the message class name with the field names in package order; the list passed in is stored
 * as is.
 */
package com.obmerex.format.define;

import java.util.List;

/**
 * 报文的字段定义：报文对应的消息类，以及报文中依次出现的字段名。
 */
public class FormatField {
	private String objectClass;
	private List fieldNames;

	public FormatField(String objectClass, List fieldNames) {
		this.objectClass = objectClass;
		this.fieldNames = fieldNames;
	}

	public String getObjectClass() {
		return objectClass;
	}

	public List getFieldNames() {
		return fieldNames;
	}
}
