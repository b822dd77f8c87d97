/*
 * Tests a comm client that answers each transaction from a file named after its transaction code
 * in the virtual package directory, instead of contacting a host. setUp writes format definitions
 * and a T01 reply file into a fresh temporary folder. It then points the client at them with the
 * delimited formatter and calls initialize last, after every setter. The tests cover message
 * creation, the send and receive paths for message objects and for contexts, logging of both
 * directions, and failures when the reply file or the formatter is missing.
 */
package com.obmerex.comm.virtual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import example.AccountQuery;
import com.obmerex.comm.CommClientLogger;
import com.obmerex.comm.CommException;
import com.obmerex.comm.MessageObj;
import com.obmerex.comm.TestFormats;
import com.obmerex.emp.core.Context;
import com.obmerex.emp.data.KeyedCollection;
import com.obmerex.format.loader.FormatLoader;

import java.io.File;
import java.io.StringWriter;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VirtualCommClientTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private VirtualCommClient client;

	@Before
	public void setUp() throws Exception {
		File dir = tmp.getRoot();
		TestFormats.write(dir);
		// This file's content is the reply to every T01 exchange; the tests read it back as
		// trxCode T01, account 1001 and name Alice Smith.
		TestFormats.write(new File(dir, "T01.txt"), "T01|1001|Alice Smith\n");
		client = new VirtualCommClient();
		client.setFormatLoader(new FormatLoader());
		client.setFmtDefPath(new File(dir, TestFormats.DEFINES).getPath());
		client.setFmtConfigPath(new File(dir, TestFormats.FORMATTERS).getPath());
		client.setFormatterName("delimited");
		client.setVirtualPackagePath(dir.getPath());
		client.initialize();
	}

	@Test
	public void createMessageObjNeedsASendDefine() throws Exception {
		MessageObj msg = client.createMessageObj("T01");
		assertTrue(msg instanceof AccountQuery);
		assertEquals("T01", msg.getTrxCode());
		try {
			// No define named T99_send exists, so creation throws and the exception message names
			// the missing define.
			client.createMessageObj("T99");
			fail();
		} catch (CommException e) {
			assertTrue(e.getMessage().contains("T99_send"));
		}
	}

	@Test
	public void messageReplyIsReadFromTheTrxFileAndLogged() throws Exception {
		StringWriter log = new StringWriter();
		// A writer appender on the CommClientLogger logger captures the Send and Receive lines so
		// the test can check them as text.
		Logger.getLogger(CommClientLogger.class).addAppender(new WriterAppender(new SimpleLayout(), log));
		AccountQuery reply = (AccountQuery) client.sendAndWait(TestFormats.message(client));
		assertEquals("Alice Smith", reply.getName());
		assertEquals("1001", reply.getAccount());
		assertTrue(log.toString().contains("VirtualCommClient Send:T01|1001|alice"));
		assertTrue(log.toString().contains("VirtualCommClient Receive:T01|1001|Alice Smith"));

		// send and receive split one exchange into two calls: the value send returns is passed to
		// receive together with the transaction code.
		reply = (AccountQuery) client.receive(client.send(TestFormats.message(client)), "T01");
		assertEquals("Alice Smith", reply.getName());
	}

	@Test
	public void contextGetsTheReplyFields() throws Exception {
		KeyedCollection data = new KeyedCollection();
		data.setDataValue("account", "1001");
		// The reply fields are written into the collection the context wraps, so name appears next
		// to the account that was put in.
		client.sendAndWait(new Context(data), "T01", 0);
		assertEquals("Alice Smith", data.getDataValue("name"));

		KeyedCollection other = new KeyedCollection();
		Context context = new Context(other);
		client.receive(context, client.send(context, "T01"), "T01");
		assertEquals("T01", other.getDataValue("trxCode"));
	}

	@Test
	public void missingReplyFileOrFormatterFails() throws Exception {
		AccountQuery msg = TestFormats.message(client);
		// The message is built before the file is deleted; the missing file only shows up when the
		// reply is read, and the error names the file.
		new File(tmp.getRoot(), "T01.txt").delete();
		try {
			client.sendAndWait(msg);
			fail();
		} catch (CommException e) {
			assertTrue(e.getMessage().contains("T01.txt"));
		}
		// The formatter name changes after initialize and still takes effect, so the client
		// resolves the formatter for each exchange.
		client.setFormatterName("none");
		try {
			client.sendAndWait(msg);
			fail();
		} catch (CommException e) {
			assertTrue(e.getMessage().contains("Formatter[none]"));
		}
	}
}
