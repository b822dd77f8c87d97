/*
 * Turns data into a "|"-joined string and back, following the field names of a FormatDefine in
 * order. Each field is read from, or written to, either a KeyedCollection by name or an object
 * through reflection on its get and set methods. Those methods are found by upper-casing the first
 * letter of the field name. unformat fills the given target, or, when none is given, creates the
 * define's object class with its no-argument constructor.
 */
package com.obmerex.format;

import com.obmerex.emp.data.KeyedCollection;
import com.obmerex.format.define.FormatDefine;
import com.obmerex.format.define.FormatField;

import java.lang.reflect.Method;
import java.util.List;
import java.util.regex.Pattern;

/**
 * 分隔符格式化器：报文由定义中的字段依次以 "|" 连接而成。<br>
 * Values come from a KeyedCollection by name, or from a message object through its getters, and
 * go back the same way (setters taking a String).
 */
public class DelimitedFormatter extends AbstractFormatter {
	private static final String SEPARATOR = "|";

	public Object format(Object data, FormatDefine define) throws FormatException {
		List fieldNames = define.getFormatField().getFieldNames();
		StringBuffer pkg = new StringBuffer();
		for (int i = 0; i < fieldNames.size(); i++) {
			String name = (String) fieldNames.get(i);
			Object value;
			if (data instanceof KeyedCollection) {
				value = ((KeyedCollection) data).getDataValue(name);
			} else {
				value = invoke(data, accessor("get", name, data.getClass(), null));
			}
			if (i > 0) {
				pkg.append(SEPARATOR);
			}
			// A null value gives an empty field: fields trxCode, account and name with account
			// unset give "Q01||li si".
			pkg.append(value == null ? "" : value);
		}
		return pkg.toString();
	}

	public UnformatResult unformat(String pkg, KeyedCollection target, FormatDefine define)
			throws FormatException {
		FormatField field = define.getFormatField();
		List fieldNames = field.getFieldNames();
		// Limit -1 keeps trailing empty fields, so "Q01|6222001|" still yields three values;
		// values beyond the define's fields are ignored.
		String[] values = pkg.split(Pattern.quote(SEPARATOR), -1);
		if (values.length < fieldNames.size()) {
			throw new FormatException("Package [" + pkg + "] has " + values.length
					+ " fields, the define needs " + fieldNames.size() + "!");
		}
		Object dataObject = target;
		if (target == null) {
			try {
				dataObject = Class.forName(field.getObjectClass()).newInstance();
			} catch (Exception e) {
				throw new FormatException("Cannot create " + field.getObjectClass(), e);
			}
		}
		for (int i = 0; i < fieldNames.size(); i++) {
			String name = (String) fieldNames.get(i);
			if (target != null) {
				// Into a KeyedCollection every value goes in as a String.
				target.setDataValue(name, values[i]);
			} else {
				invoke(dataObject, accessor("set", name, dataObject.getClass(), String.class), values[i]);
			}
		}
		return new UnformatResult(dataObject);
	}

	private Method accessor(String prefix, String name, Class cls, Class paramType) throws FormatException {
		// "account" becomes getAccount or setAccount, and a setter must take a String.
		String methodName = prefix + Character.toUpperCase(name.charAt(0)) + name.substring(1);
		try {
			return paramType == null ? cls.getMethod(methodName) : cls.getMethod(methodName, paramType);
		} catch (NoSuchMethodException e) {
			throw new FormatException(cls.getName() + " has no " + methodName + " for field [" + name + "]!", e);
		}
	}

	private Object invoke(Object target, Method method, Object... args) throws FormatException {
		try {
			return method.invoke(target, args);
		} catch (Exception e) {
			throw new FormatException(method.getName() + " failed", e);
		}
	}
}
