/*
 * Tests the TCP/IP client and TCPIPService over loopback. Each test gets a host on a freshly found
 * port whose UpperCasePackageProcessor answers with the request upper-cased. It also gets a client
 * configured from format files in a temporary folder. The tests cover sendAndWait and
 * send-then-receive in both calling styles, a host that never answers, and how the service sorts
 * incoming packages and reports connection events to its SocketListener.
 */
package com.obmerex.comm.tcpip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import example.AccountQuery;
import com.obmerex.comm.CommException;
import com.obmerex.comm.TestFormats;
import com.obmerex.emp.core.Context;
import com.obmerex.emp.data.KeyedCollection;
import com.obmerex.format.loader.FormatLoader;

import java.io.DataInputStream;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import remotehost.UpperCasePackageProcessor;

public class TCPIPCommClientTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Binding port 0 gets an unused port from the OS; closing it leaves that number free for a
	 * TCPIPService to listen on.
	 */
	private static int freePort() throws Exception {
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		return socket.getLocalPort();
	}

	private static TCPIPService host(int port, PackageProcessor processor) {
		TCPIPService host = new TCPIPService();
		host.setListenPort(Collections.singletonList(String.valueOf(port)));
		host.setPackageProcessor(processor);
		host.initialize();
		return host;
	}

	private TCPIPCommClient client(int port) throws Exception {
		TestFormats.write(tmp.getRoot());
		TCPIPCommClient client = new TCPIPCommClient();
		client.setName("test");
		client.setConnectToHost(Collections.singletonList("127.0.0.1:" + port));
		client.setTimeOut(5000);
		client.setFormatLoader(new FormatLoader());
		client.setFmtDefPath(new File(tmp.getRoot(), TestFormats.DEFINES).getPath());
		client.setFmtConfigPath(new File(tmp.getRoot(), TestFormats.FORMATTERS).getPath());
		client.setFormatterName("delimited");
		client.initialize();
		return client;
	}

	private TCPIPCommClient client;

	@Before
	public void setUp() throws Exception {
		int port = freePort();
		host(port, new UpperCasePackageProcessor());
		client = client(port);
	}

	@Test
	public void sendAndWaitGetsTheHostsReply() throws Exception {
		AccountQuery reply = (AccountQuery) client.sendAndWait(TestFormats.message(client));
		assertEquals("ALICE", reply.getName());

		KeyedCollection data = new KeyedCollection();
		data.setDataValue("trxCode", "T01");
		data.setDataValue("name", "bob");
		client.sendAndWait(new Context(data), "T01", 0);
		assertEquals("BOB", data.getDataValue("name"));
	}

	@Test
	public void sendThenReceive() throws Exception {
		// The value send returns is passed straight to receive together with the transaction code.
		AccountQuery reply = (AccountQuery) client.receive(client.send(TestFormats.message(client)), "T01");
		assertEquals("ALICE", reply.getName());

		KeyedCollection data = new KeyedCollection();
		data.setDataValue("name", "bob");
		Context context = new Context(data);
		client.receive(context, client.send(context, "T01"), "T01");
		assertEquals("BOB", data.getDataValue("name"));
	}

	@Test
	public void noReplyInTimeFails() throws Exception {
		int port = freePort();
		// This processor never answers: it returns null and treats nothing as a request, so the
		// service writes nothing back.
		host(port, new PackageProcessor() {
			public byte[] processNewPackage(byte[] pkg, TCPIPService service, Socket host) {
				return null;
			}

			public boolean isRequestPackage(byte[] pkg) {
				return false;
			}
		});
		AccountQuery msg = TestFormats.message(client);
		msg.setTimeOut(300);
		long begin = System.currentTimeMillis();
		try {
			client(port).sendAndWait(msg);
			fail();
		} catch (CommException e) {
			// 3000 ms is below the client's 5000 ms timeout, so this passes only if the message's
			// 300 ms limit ended the wait.
			assertTrue(System.currentTimeMillis() - begin < 3000);
		}
	}

	@Test
	public void serviceTellsPackagesApartAndReportsConnections() throws Exception {
		final List events = new CopyOnWriteArrayList();
		final CountDownLatch closed = new CountDownLatch(1);
		int port = freePort();
		TCPIPService service = new TCPIPService();
		service.setListenPort(Collections.singletonList(String.valueOf(port)));
		service.setPackageProcessor(new UpperCasePackageProcessor());
		// Packages starting with "reply" count as replies and are queued; anything else goes to
		// the processor.
		service.setPackageIdentity(new PackageIdentity() {
			public boolean isTargetPackage(Object sourceHost, byte[] pkg) {
				events.add("identify " + new String(pkg));
				return new String(pkg).startsWith("reply");
			}
		});
		service.setSocketListener(new SocketListener() {
			// Left empty so that waits for accept add no events and the list holds only what the
			// assertion expects.
			public void beforeSocketConnected() {
			}

			public void afterSocketConnected(Socket socket) {
				events.add("connected");
			}

			public void beforeSocketClosed(Socket socket) {
				events.add("closing");
			}

			// The latch lets the test wait until the reader thread has closed the socket and
			// called every listener hook.
			public void afterSocketClosed() {
				closed.countDown();
			}
		});
		service.initialize();

		CommProcessor framing = new LengthPrefixCommProcessor();
		Socket peer = new Socket("127.0.0.1", port);
		// Both frames go out on one connection, so the service's single reader thread handles them
		// in order: first "reply 1", then "ping".
		peer.getOutputStream().write(framing.wrapMessagePackage("reply 1".getBytes()));
		peer.getOutputStream().write(framing.wrapMessagePackage("ping".getBytes()));
		DataInputStream in = new DataInputStream(peer.getInputStream());
		assertEquals("PING", new String(framing.readPackage(in)));
		// receive reads only its timeout, so a null identity is fine; "reply 1" was queued rather
		// than answered.
		assertEquals("reply 1", new String(service.receive(null, 1000)));
		peer.close();
		assertTrue(closed.await(5, TimeUnit.SECONDS));
		// "connected" comes from opened before the reader starts, and "closing" follows the peer's
		// close, which ends the reader's loop.
		assertEquals("[connected, identify reply 1, identify ping, closing]", events.toString());
	}
}
