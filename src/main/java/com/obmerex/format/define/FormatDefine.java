/*
 * Holds the FormatField of one named format, fixed at construction.
 */
package com.obmerex.format.define;

/**
 * 一个报文格式定义，按名称（如 "T01_send"）由 FormatLoader 提供。
 */
public class FormatDefine {
	private FormatField formatField;

	public FormatDefine(FormatField formatField) {
		this.formatField = formatField;
	}

	public FormatField getFormatField() {
		return formatField;
	}
}
