/*
 * Fails over across an ordered list of HttpCommService. Each service gets the same request and
 * timeout; a failure is logged at WARN and the next service is tried, and the first reply wins.
 * initialize only checks that at least one service is configured.
 */
package com.obmerex.comm.http;

import com.obmerex.comm.CommClientLogger;
import com.obmerex.comm.CommException;

import java.util.List;

import org.apache.log4j.Level;

/**
 * HTTP通讯资源：按顺序尝试其 HttpCommService，以第一个应答为准。
 */
public class HttpResource {
	private String name = null;

	/**
	 * 超时时间（毫秒）
	 */
	private int timeOut = 10000;

	protected List httpServices = null;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getTimeOut() {
		return timeOut;
	}

	public void setTimeOut(int timeOut) {
		this.timeOut = timeOut;
	}

	public void initialize() throws CommException {
		if (httpServices == null || httpServices.isEmpty()) {
			throw new CommException("HttpResource [" + name + "] has no HttpCommService!");
		}
	}

	public String sendAndWait(String request, int timeOut) throws CommException {
		for (int i = 0; i < httpServices.size(); i++) {
			HttpCommService service = (HttpCommService) httpServices.get(i);
			try {
				return service.sendAndWait(request, timeOut);
			} catch (CommException e) {
				CommClientLogger.log(Level.WARN, "HttpResource [" + name + "]: " + e.getMessage(), e);
			}
		}
		// Reached only when every service threw; for example, two services that both refuse give
		// "All 2 ... failed!".
		throw new CommException("All " + httpServices.size() + " HttpCommServices of HttpResource [" + name
				+ "] failed!");
	}
}
