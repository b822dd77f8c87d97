/*
 * Tests DelimitedFormatter edge cases against AccountQuery defines: packages with too few fields,
 * values left unset, and fields that make format or unformat throw.
 */
package com.obmerex.format;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import example.AccountQuery;
import com.obmerex.emp.data.KeyedCollection;
import com.obmerex.format.define.FormatDefine;
import com.obmerex.format.define.FormatField;

import java.util.Arrays;

import org.junit.Test;

public class DelimitedFormatterTest {
	private final DelimitedFormatter formatter = new DelimitedFormatter();

	private static FormatDefine define(String... fields) {
		return new FormatDefine(new FormatField(AccountQuery.class.getName(), Arrays.asList(fields)));
	}

	@Test
	public void packageWithTooFewFieldsFails() throws Exception {
		KeyedCollection data = new KeyedCollection();
		// One separator is enough for two fields, and the empty text after it becomes an empty
		// name; a package with no separator for the second field throws.
		formatter.unformat("1001|", data, define("account", "name"));
		assertEquals("", data.getDataValue("name"));
		try {
			formatter.unformat("1001", data, define("account", "name"));
			fail();
		} catch (FormatException e) {
		}
	}

	@Test
	public void messageWithoutGetterOrSetterFails() throws Exception {
		AccountQuery msg = new AccountQuery();
		msg.setAccount("1001");
		// A name that was never set is written as empty text after the separator.
		assertEquals("1001|", formatter.format(msg, define("account", "name")));
		try {
			formatter.format(msg, define("account", "balance"));
			fail();
		} catch (FormatException e) {
		}
		try {
			// Unpacking into timeOut throws even though the package carries a value for it.
			formatter.unformat("1001|0", null, define("account", "timeOut"));
			fail();
		} catch (FormatException e) {
		}
	}
}
