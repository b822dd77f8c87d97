/*
 * Tests the HTTP client against a local UpperCaseHttpServer, started fresh for every test on a
 * port the OS picks and stopped afterwards. Each client reads format files written into a
 * temporary folder and uses the delimited formatter, so requests and replies cross the wire as
 * "|"-joined UTF-8 text. The tests cover both calling styles, failover to the next service and the
 * rejection of one-way calls.
 */
package com.obmerex.comm.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import example.AccountQuery;
import com.obmerex.comm.CommException;
import com.obmerex.comm.TestFormats;
import com.obmerex.emp.core.Context;
import com.obmerex.emp.data.KeyedCollection;
import com.obmerex.format.loader.FormatLoader;

import java.io.File;
import java.net.ServerSocket;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import remotehost.UpperCaseHttpServer;

public class HttpCommClientTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private UpperCaseHttpServer server;

	private HttpCommService live;

	@Before
	public void setUp() throws Exception {
		TestFormats.write(tmp.getRoot());
		server = new UpperCaseHttpServer(0);
		live = service(server.getPort());
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private static HttpCommService service(int port) {
		HttpCommService service = new HttpCommService();
		service.setUrl("http://127.0.0.1:" + port + "/comm");
		// UTF-8 is the same encoding TestFormats gives the delimited formatter.
		service.setEncoding("UTF-8");
		return service;
	}

	private HttpCommClient client(HttpCommService... services) throws Exception {
		HttpCommClient client = new HttpCommClient();
		client.setName("test");
		client.setTimeOut(5000);
		client.setHttpResource(Arrays.asList(services));
		client.setFormatLoader(new FormatLoader());
		client.setFmtDefPath(new File(tmp.getRoot(), TestFormats.DEFINES).getPath());
		client.setFmtConfigPath(new File(tmp.getRoot(), TestFormats.FORMATTERS).getPath());
		client.setFormatterName("delimited");
		client.initialize();
		return client;
	}

	@Test
	public void sendAndWaitPostsToTheService() throws Exception {
		HttpCommClient client = client(live);
		AccountQuery reply = (AccountQuery) client.sendAndWait(TestFormats.message(client));
		assertEquals("ALICE", reply.getName());

		KeyedCollection data = new KeyedCollection();
		// Only name is set; the assertion checks that the upper-cased reply is written back into
		// this same collection.
		data.setDataValue("name", "bob");
		client.sendAndWait(new Context(data), "T01", 0);
		assertEquals("BOB", data.getDataValue("name"));
	}

	@Test
	public void nextServiceAnswersWhenOneFails() throws Exception {
		// A port just released has no listener, so the first service fails to connect and the
		// reply must come from the second.
		ServerSocket unused = new ServerSocket(0);
		unused.close();
		HttpCommService dead = service(unused.getLocalPort());
		HttpCommClient client = client(dead, live);
		assertEquals("ALICE", ((AccountQuery) client.sendAndWait(TestFormats.message(client))).getName());
		try {
			client(dead).sendAndWait(TestFormats.message(client));
			fail();
		} catch (CommException e) {
			// "failed" is the word HttpResource.sendAndWait puts in its message once every service
			// has failed.
			assertTrue(e.getMessage().contains("failed"));
		}
	}

	@Test
	public void simplexCallsFail() throws Exception {
		HttpCommClient client = client(live);
		Context context = new Context(new KeyedCollection());
		int failures = 0;
		try {
			client.send(TestFormats.message(client));
		} catch (CommException e) {
			failures++;
		}
		try {
			client.receive(null, "T01");
		} catch (CommException e) {
			failures++;
		}
		try {
			client.send(context, "T01");
		} catch (CommException e) {
			failures++;
		}
		try {
			client.receive(context, null, "T01");
		} catch (CommException e) {
			failures++;
		}
		// Counting the catches shows that each of the four one-way calls threw CommException
		// instead of returning.
		assertEquals(4, failures);
	}
}
