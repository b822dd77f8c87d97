package com.obmerex.comm.tcpip;

import com.obmerex.comm.CommException;

import java.net.Socket;

/**
 * 报文处理引擎，定义如何处理报文。一般来说有两种处理方法：一、响应请求方，第二：发送响应自己的请求。
 */
public interface PackageProcessor
{
    /**
     * 处理新来的报文。如果处理后有需要应答，则将应答报文返回。
     * 
     * @param pkg 二层报文
     * @param service 通讯服务对象
     * @param host 接收到的报文来自于哪个主机，如果不知道换成null即可。
     * @throws CommException
     */
    public byte[] processNewPackage(byte[] pkg, TCPIPService service, Socket host) throws CommException;

    /**
     * 判断当前来的报文是否是要求自己发送应答报文的请求报文。
     * 
     * @return 报文是请求报文，返回true，否则返回false。
     */
    public boolean isRequestPackage(byte[] pkg);
}
