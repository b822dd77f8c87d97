package com.obmerex.format;

import com.obmerex.emp.data.KeyedCollection;
import com.obmerex.format.define.FormatDefine;

/**
 * 报文格式化器：把数据格式化成报文，把报文解析回数据。
 */
public abstract class AbstractFormatter {
	/**
	 * Charset name of the package; null means the platform default.
	 */
	private String encoding = null;

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	/**
	 * @return the package, as a String or a byte[]
	 */
	public abstract Object format(Object data, FormatDefine define) throws FormatException;

	/**
	 * Fills target when one is given, else a new instance of the define's object class.
	 */
	public abstract UnformatResult unformat(String pkg, KeyedCollection target, FormatDefine define)
			throws FormatException;

	public static class UnformatResult {
		public Object dataObject;

		public UnformatResult(Object dataObject) {
			this.dataObject = dataObject;
		}
	}
}
