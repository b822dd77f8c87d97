/*
 * Name-to-value map kept in insertion order; setting an existing name replaces its value, and
 * unknown names read as null.
 */
package com.obmerex.emp.data;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 按名称存放的数据字段集合。
 */
public class KeyedCollection {
	private Map dataValues = new LinkedHashMap();

	public Object getDataValue(String name) {
		return dataValues.get(name);
	}

	public void setDataValue(String name, Object value) {
		dataValues.put(name, value);
	}
}
