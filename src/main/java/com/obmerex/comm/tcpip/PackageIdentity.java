package com.obmerex.comm.tcpip;

/**
 * 
 * 用来区分报文是应答报文，还是新来的请求报文。
 */
public interface PackageIdentity
{
    /**
     * 判断报文是否是应答报文。
     * 
     * @param sourceHost 报文的来源地址。
     * @param pkg 报文
     * 
     * @return 报文是应答报文，返回true，否则返回false。
     */
    public boolean isTargetPackage(Object sourceHost, byte[] pkg);
}
