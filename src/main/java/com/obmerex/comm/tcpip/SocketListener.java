package com.obmerex.comm.tcpip;

import java.net.Socket;

/**
 * Socket lifecycle hooks; only the two callbacks with an open connection receive the socket.
 */
public interface SocketListener
{
	/**
	 * 建立socket连接之前触发的操作函数。
	 */
	public void beforeSocketConnected();
	
	/**
	 * 建立好socket连接之后触发的操作函数。
	 * @param socket 已经建立好的socket连接。
	 */
	public void afterSocketConnected(Socket socket);
	
	/**
	 * 在socket关闭之前，触发的操作函数。
	 * @param socket 已经建立好的socket连接。
	 */
	public void beforeSocketClosed(Socket socket);

	/**
	 * socket关闭之后，触发的操作函数。
	 */
	public void afterSocketClosed();
}
