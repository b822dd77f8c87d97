package com.obmerex.comm.tcpip;

import java.net.Socket;

/**
 * 二层报文处理引擎。
 */
public interface PackageReceiver
{
	
	/**
	 * 新的二层报文来到。
	 * @param pkg 新的二层报文
	 * @param host 接收到的报文来自于哪个主机，如果不知道换成null即可。
	 */
	public void newPackageReceived(byte[] pkg,Socket host);
}
