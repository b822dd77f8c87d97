/*
 * Carries length-framed packages over TCP for both sides of a conversation. Outgoing sends reuse
 * one socket per "host:port", kept in hostSockets. Each socket, whether opened or accepted, gets a
 * daemon reader thread that hands its packages to newPackageReceived. That method decides whether
 * a package is a reply, by PackageIdentity when one is set and otherwise by whether it arrived on
 * a socket this service opened. Replies feed one queue shared by sendAndWait and receive; other
 * packages are handled on the reader thread, and the answer to a request is written back on its
 * own socket.
 */
package com.obmerex.comm.tcpip;

import com.obmerex.comm.CommClientLogger;
import com.obmerex.comm.CommException;
import com.obmerex.comm.MessageIdentity;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Level;

/**
 * TCPIP通讯服务<br>
 * Listens on listenPorts and connects to connectToHosts ("host:port"); every connection is read on
 * its own thread and each package cut by the CommProcessor goes to newPackageReceived. Replies wait
 * for receive; other packages go to the PackageProcessor, whose answer to a request package goes
 * back on the same connection.
 */
public class TCPIPService implements PackageReceiver {
	private String name = null;

	/**
	 * 超时时间（毫秒）
	 */
	private long timeOut = 10000;

	protected List connectToHosts = null;

	protected List listenPorts = null;

	private CommProcessor commProcessor = new LengthPrefixCommProcessor();

	private PackageIdentity packageIdentity = null;

	private PackageProcessor packageProcessor = null;

	private SocketListener socketListener = null;

	/**
	 * Connections this service opened, by "host:port".
	 */
	private Map hostSockets = new HashMap();

	/**
	 * Replies from every connection, in arrival order, waiting for receive to take them.
	 */
	private BlockingQueue replies = new LinkedBlockingQueue();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getTimeOut() {
		return timeOut;
	}

	public void setTimeOut(long timeOut) {
		this.timeOut = timeOut;
	}

	public void setListenPort(List listenPorts) {
		this.listenPorts = listenPorts;
	}

	public void setCommProcessor(CommProcessor commProcessor) {
		this.commProcessor = commProcessor;
	}

	public void setPackageIdentity(PackageIdentity packageIdentity) {
		this.packageIdentity = packageIdentity;
	}

	public void setPackageProcessor(PackageProcessor packageProcessor) {
		this.packageProcessor = packageProcessor;
	}

	public void setSocketListener(SocketListener socketListener) {
		this.socketListener = socketListener;
	}

	/**
	 * Opens a listening socket on each listen port; a port that cannot be opened is logged.
	 */
	public void initialize() {
		if (listenPorts == null) {
			return;
		}
		for (int i = 0; i < listenPorts.size(); i++) {
			try {
				// String.valueOf lets the list hold port numbers as Strings or as Integers, for
				// example "9000" or 9000.
				final ServerSocket serverSocket = new ServerSocket(Integer.parseInt(String.valueOf(listenPorts.get(i))));
				start(new Runnable() {
					public void run() {
						accept(serverSocket);
					}
				});
			} catch (IOException e) {
				CommClientLogger.log(Level.ERROR, "TCPIPService [" + name + "] cannot listen on port "
						+ listenPorts.get(i), e);
			}
		}
	}

	public void send(byte[] pkg) throws CommException {
		send(null, pkg);
	}

	/**
	 * @param host "host:port", or null for the first of connectToHosts
	 */
	public byte[] sendAndWait(String host, byte[] pkg, int timeOut) throws CommException {
		// Dropping queued replies first keeps a late reply to an earlier call from being taken as
		// the answer to this one.
		replies.clear();
		send(host, pkg);
		return receive(new MessageIdentity(), timeOut);
	}

	public byte[] receive(MessageIdentity identity, long timeOut) throws CommException {
		try {
			byte[] pkg = (byte[]) replies.poll(timeOut, TimeUnit.MILLISECONDS);
			if (pkg == null) {
				throw new CommException("TCPIPService [" + name + "] got no reply within " + timeOut + "(ms)!");
			}
			return pkg;
		} catch (InterruptedException e) {
			throw new CommException(e);
		}
	}

	public void newPackageReceived(byte[] pkg, Socket host) {
		boolean reply;
		// Without a PackageIdentity, a package on a socket this service connected out on counts as
		// a reply, and one on an accepted socket counts as a new package for the PackageProcessor.
		if (packageIdentity != null) {
			reply = packageIdentity.isTargetPackage(host, pkg);
		} else {
			synchronized (hostSockets) {
				reply = hostSockets.containsValue(host);
			}
		}
		if (reply) {
			replies.offer(pkg);
			return;
		}
		if (packageProcessor == null) {
			CommClientLogger.log(Level.WARN, "TCPIPService [" + name + "] has no PackageProcessor, package dropped");
			return;
		}
		try {
			byte[] answer = packageProcessor.processNewPackage(pkg, this, host);
			// Only requests are answered, and the answer goes back on the socket the package came
			// in on, written from this reader thread.
			if (packageProcessor.isRequestPackage(pkg) && answer != null) {
				write(host, answer);
			}
		} catch (Exception e) {
			CommClientLogger.log(Level.ERROR, "TCPIPService [" + name + "] cannot process a package", e);
		}
	}

	private void send(String host, byte[] pkg) throws CommException {
		if (host == null) {
			host = String.valueOf(connectToHosts.get(0));
		}
		try {
			write(connect(host), pkg);
		} catch (IOException e) {
			throw new CommException(e);
		}
	}

	/**
	 * The open connection to host, made anew when there is none.
	 */
	private Socket connect(String host) throws IOException {
		// The lock makes check, connect and put one step, so two concurrent sends to the same host
		// share one socket.
		synchronized (hostSockets) {
			Socket socket = (Socket) hostSockets.get(host);
			// A closed socket still in the map, for example after its reader saw end of stream, is
			// replaced by a new connection.
			if (socket != null && !socket.isClosed()) {
				return socket;
			}
			int colon = host.lastIndexOf(':');
			if (socketListener != null) {
				socketListener.beforeSocketConnected();
			}
			socket = new Socket(host.substring(0, colon), Integer.parseInt(host.substring(colon + 1)));
			hostSockets.put(host, socket);
			opened(socket);
			return socket;
		}
	}

	private void accept(ServerSocket serverSocket) {
		while (true) {
			try {
				// The listener hears beforeSocketConnected once for each wait for a new
				// connection, before accept blocks.
				if (socketListener != null) {
					socketListener.beforeSocketConnected();
				}
				opened(serverSocket.accept());
			} catch (IOException e) {
				CommClientLogger.log(Level.ERROR, "TCPIPService [" + name + "] stops accepting", e);
				return;
			}
		}
	}

	private void opened(final Socket socket) {
		if (socketListener != null) {
			socketListener.afterSocketConnected(socket);
		}
		start(new Runnable() {
			public void run() {
				read(socket);
			}
		});
	}

	/**
	 * Reads packages until the peer closes the connection or it fails, then closes it.
	 */
	private void read(Socket socket) {
		try {
			byte[] pkg;
			// readPackage returns null at a clean end of stream, which ends the loop without a
			// warning.
			while ((pkg = commProcessor.readPackage(socket.getInputStream())) != null) {
				newPackageReceived(pkg, socket);
			}
		} catch (Exception e) {
			if (!socket.isClosed()) {
				CommClientLogger.log(Level.WARN, "TCPIPService [" + name + "] connection failed", e);
			}
		}
		// The listener sees beforeSocketClosed and afterSocketClosed around the close on every
		// exit from the loop.
		if (socketListener != null) {
			socketListener.beforeSocketClosed(socket);
		}
		try {
			socket.close();
		} catch (IOException e) {
			CommClientLogger.log(Level.WARN, e.getMessage(), e);
		}
		if (socketListener != null) {
			socketListener.afterSocketClosed();
		}
	}

	private void write(Socket socket, byte[] pkg) throws IOException {
		byte[] wrapped = commProcessor.wrapMessagePackage(pkg);
		// Locking the socket keeps frames whole when a caller's send and this reader's answer
		// write to the same connection at once.
		synchronized (socket) {
			OutputStream os = socket.getOutputStream();
			os.write(wrapped);
			os.flush();
		}
	}

	private static void start(Runnable task) {
		Thread thread = new Thread(task);
		// Daemon threads do not keep the JVM running once main returns.
		thread.setDaemon(true);
		thread.start();
	}
}
