/*
 * Runs transaction Q01 through a virtual, an HTTP and a TCP/IP client in turn, and prints each
 * reply. Every client is set up the same way before its first send: a fresh FormatLoader, the
 * defines and formatters files under DIR, the "delimited" formatter, then initialize. The HTTP and
 * TCP/IP clients talk to hosts started in this JVM on local ports. The HTTP host is stopped after
 * its calls, while the TCP/IP host runs on daemon threads that end with the JVM. withContext shows
 * the second calling style, in which the reply fields land back in the caller's KeyedCollection.
 */
package example;

import com.obmerex.comm.CommClient;
import com.obmerex.comm.CommException;
import com.obmerex.comm.http.HttpCommClient;
import com.obmerex.comm.http.HttpCommService;
import com.obmerex.comm.tcpip.TCPIPCommClient;
import com.obmerex.comm.tcpip.TCPIPService;
import com.obmerex.comm.virtual.VirtualCommClient;
import com.obmerex.emp.core.Context;
import com.obmerex.emp.data.KeyedCollection;
import com.obmerex.format.loader.FormatLoader;

import java.net.ServerSocket;
import java.util.Collections;

import org.apache.log4j.PropertyConfigurator;

import remotehost.UpperCaseHttpServer;
import remotehost.UpperCasePackageProcessor;

/**
 * Sends transaction Q01 through each of the three clients. The remote hosts are the stand-ins
 * from stubs/, which answer with the request upper-cased. Run from the project's root.
 */
public class CommExample {
	private static final String DIR = "example/";

	public static void main(String[] args) throws Exception {
		PropertyConfigurator.configure(DIR + "log4j.properties");

		VirtualCommClient virtual = new VirtualCommClient();
		virtual.setFormatLoader(new FormatLoader());
		virtual.setFmtDefPath(DIR + "formats.properties");
		virtual.setFmtConfigPath(DIR + "formatters.properties");
		virtual.setFormatterName("delimited");
		virtual.setVirtualPackagePath(DIR + "virtual");
		virtual.initialize();
		System.out.println("virtual reply: " + virtual.sendAndWait(query(virtual)));

		UpperCaseHttpServer httpHost = new UpperCaseHttpServer(0);
		HttpCommService service = new HttpCommService();
		service.setUrl("http://127.0.0.1:" + httpHost.getPort() + "/comm");
		HttpCommClient http = new HttpCommClient();
		http.setName("example-http");
		http.setHttpResource(Collections.singletonList(service));
		http.setFormatLoader(new FormatLoader());
		http.setFmtDefPath(DIR + "formats.properties");
		http.setFmtConfigPath(DIR + "formatters.properties");
		http.setFormatterName("delimited");
		http.initialize();
		System.out.println("http reply: " + http.sendAndWait(query(http)));
		System.out.println("http context: " + withContext(http));
		httpHost.stop();

		// Binding port 0 lets the OS pick an unused port; the socket is closed at once so the
		// TCPIPService below can listen on that number itself.
		ServerSocket free = new ServerSocket(0);
		free.close();
		TCPIPService tcpHost = new TCPIPService();
		tcpHost.setListenPort(Collections.singletonList(String.valueOf(free.getLocalPort())));
		// The host sets no PackageIdentity and opens no connections, so each package arriving on a
		// socket it accepted goes to this processor.
		tcpHost.setPackageProcessor(new UpperCasePackageProcessor());
		tcpHost.initialize();
		TCPIPCommClient tcp = new TCPIPCommClient();
		tcp.setName("example-tcpip");
		tcp.setConnectToHost(Collections.singletonList("127.0.0.1:" + free.getLocalPort()));
		tcp.setFormatLoader(new FormatLoader());
		tcp.setFmtDefPath(DIR + "formats.properties");
		tcp.setFmtConfigPath(DIR + "formatters.properties");
		tcp.setFormatterName("delimited");
		tcp.initialize();
		System.out.println("tcpip reply: " + tcp.sendAndWait(query(tcp)));
		System.out.println("tcpip context: " + withContext(tcp));
	}

	private static AccountQuery query(CommClient client) throws CommException {
		AccountQuery query = (AccountQuery) client.createMessageObj("Q01");
		query.setAccount("6222001");
		query.setName("li si");
		return query;
	}

	/**
	 * Fills a KeyedCollection with Q01's three fields and returns them as they read after the
	 * call, so the printout shows what the reply wrote back.
	 */
	private static String withContext(CommClient client) throws CommException {
		KeyedCollection data = new KeyedCollection();
		data.setDataValue("trxCode", "Q01");
		data.setDataValue("account", "6222002");
		data.setDataValue("name", "wang wu");
		client.sendAndWait(new Context(data), "Q01", 0);
		return "trxCode=" + data.getDataValue("trxCode") + ", account=" + data.getDataValue("account")
				+ ", name=" + data.getDataValue("name");
	}
}
