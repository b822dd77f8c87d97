/*
 * Writes UTF-8 properties files into a given directory for FormatLoader. T01_send and T01_receive
 * both map to AccountQuery with the same three fields, and "delimited" is a DelimitedFormatter
 * with UTF-8 encoding.
 */
package com.obmerex.comm;

import example.AccountQuery;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Writes the format files the tests load: transaction T01 carries trxCode, account and name.
 */
public class TestFormats {
	public static final String DEFINES = "defines.properties";
	public static final String FORMATTERS = "formatters.properties";

	public static void write(File dir) throws IOException {
		String define = "example.AccountQuery\n";
		write(new File(dir, DEFINES), "T01_send.class=" + define + "T01_send.fields=trxCode,account,name\n"
				+ "T01_receive.class=" + define + "T01_receive.fields=trxCode,account,name\n");
		write(new File(dir, FORMATTERS), "delimited.class=com.obmerex.format.DelimitedFormatter\n"
				+ "delimited.encoding=UTF-8\n");
	}

	public static void write(File file, String text) throws IOException {
		Files.write(file.toPath(), text.getBytes("UTF-8"));
	}

	public static AccountQuery message(CommClient client) throws CommException {
		// The cast holds only if the client builds T01 messages from the class named in the T01
		// defines.
		AccountQuery msg = (AccountQuery) client.createMessageObj("T01");
		msg.setAccount("1001");
		msg.setName("alice");
		return msg;
	}
}
