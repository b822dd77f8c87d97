/*
 * Reads the two properties files into in-memory maps keyed by entry name, which getFormatDefine
 * and getFormatter then look up. An entry exists only for keys ending in ".class", and its other
 * properties are read under the same name prefix. Loading again adds to the maps, and a name seen
 * twice keeps the last value. A lookup of a name that was never loaded returns null.
 */
package com.obmerex.format.loader;

import com.obmerex.comm.CommClientLogger;
import com.obmerex.format.AbstractFormatter;
import com.obmerex.format.define.FormatDefine;
import com.obmerex.format.define.FormatField;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Level;

/**
 * 格式加载器：从 properties 文件中加载报文格式定义和格式化器。<br>
 * Defines file: <code>&lt;name&gt;.class</code> (the message class) and <code>&lt;name&gt;.fields</code>
 * (field names in package order, comma separated). Formatters file: <code>&lt;name&gt;.class</code>
 * (an AbstractFormatter) and an optional <code>&lt;name&gt;.encoding</code>. A file that cannot be
 * read is logged and loads nothing.
 */
public class FormatLoader {
	private Map formatDefines = new HashMap();
	private Map formatters = new HashMap();

	public void loadFormatDefines(String path) {
		Properties props = load(path);
		for (Iterator it = names(props); it.hasNext();) {
			String name = (String) it.next();
			String fields = props.getProperty(name + ".fields", "");
			FormatField field = new FormatField(props.getProperty(name + ".class"),
					Arrays.asList(fields.trim().split("\\s*,\\s*")));
			formatDefines.put(name, new FormatDefine(field));
		}
	}

	public void loadFormatters(String path) {
		Properties props = load(path);
		for (Iterator it = names(props); it.hasNext();) {
			String name = (String) it.next();
			try {
				AbstractFormatter formatter = (AbstractFormatter) Class.forName(
						props.getProperty(name + ".class")).newInstance();
				// An absent encoding sets null, which the formatter treats as the platform
				// default.
				formatter.setEncoding(props.getProperty(name + ".encoding"));
				formatters.put(name, formatter);
			} catch (Exception e) {
				CommClientLogger.log(Level.ERROR, "Formatter[" + name + "] cannot be created!", e);
			}
		}
	}

	public FormatDefine getFormatDefine(String name) {
		return (FormatDefine) formatDefines.get(name);
	}

	public AbstractFormatter getFormatter(String name) {
		return (AbstractFormatter) formatters.get(name);
	}

	private Properties load(String path) {
		Properties props = new Properties();
		try {
			InputStream is = new FileInputStream(path);
			try {
				props.load(is);
			} finally {
				is.close();
			}
		} catch (IOException e) {
			CommClientLogger.log(Level.ERROR, "Format file " + path + " cannot be read!", e);
		}
		// On a read failure the empty Properties yields no entries.
		return props;
	}

	/**
	 * The entry names: every key's part before ".class".
	 */
	private Iterator names(Properties props) {
		List names = new ArrayList();
		for (Iterator it = props.stringPropertyNames().iterator(); it.hasNext();) {
			String key = (String) it.next();
			if (key.endsWith(".class")) {
				// "T01_send.class" gives "T01_send".
				names.add(key.substring(0, key.length() - ".class".length()));
			}
		}
		return names.iterator();
	}
}
