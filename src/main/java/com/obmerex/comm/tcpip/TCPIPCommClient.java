/*
 * Turns business data into byte packages and back, on top of the TCP/IP transport inherited from
 * TCPIPService. Each outgoing call looks up the "<trxCode>_send" format definition and has the
 * named formatter render either a MessageObj or a Context's KeyedCollection. A String result
 * becomes bytes in the formatter's encoding, and the bytes go to the inherited byte-level send or
 * sendAndWait. Replies come back as bytes, are decoded with the same encoding and unformatted
 * against "<trxCode>_receive". The loader, formatter name and paths are set through the setters
 * before initialize, since every lookup goes through the loader.
 */
package com.obmerex.comm.tcpip;

import com.obmerex.comm.CommClient;
import com.obmerex.comm.CommClientLogger;
import com.obmerex.comm.CommException;
import com.obmerex.comm.MessageIdentity;
import com.obmerex.comm.MessageObj;
import com.obmerex.emp.core.Context;
import com.obmerex.emp.data.KeyedCollection;
import com.obmerex.format.AbstractFormatter;
import com.obmerex.format.FormatException;
import com.obmerex.format.define.FormatDefine;
import com.obmerex.format.loader.FormatLoader;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.log4j.Level;

/**
 * TCPIP客户端<br>
 */
public class TCPIPCommClient extends TCPIPService implements CommClient {

	/**
	 * 创建报文
	 * 
	 * MessageObj 报文数据对象
	 */
	public MessageObj createMessageObj(String trxCode) throws CommException {
		// The send definition's format field names the class to create, so that class must have an
		// accessible no-argument constructor for newInstance to succeed.
		FormatDefine fmtDefine = getSendFmtDefine(trxCode);
		if (fmtDefine == null) {
			throw new CommException("FormatDefine[" + trxCode
					+ "_send] not defined!");
		}
		// A missing class, failed instantiation or failed cast is logged and rethrown wrapped in a
		// CommException.
		try {
			String msgClassName = fmtDefine.getFormatField().getObjectClass();
			MessageObj ret = (MessageObj) Class.forName(msgClassName)
					.newInstance();
			ret.setTrxCode(trxCode);
			return ret;
		} catch (Exception e) {
			CommClientLogger.log(Level.ERROR, e.getMessage(), e);
			throw new CommException(e);
		}
	}

	/**
	 * 发送报文
	 * 
	 * MessageIdentity 消息标识
	 */
	public MessageIdentity send(MessageObj requestObj) throws CommException {
		// The returned MessageIdentity is a fresh object that carries nothing about this package;
		// the reply is fetched later with receive.
		try {
			FormatDefine requestDef = getSendFmtDefine(requestObj.getTrxCode());
			AbstractFormatter formatter = getFormatter();
			Object pkg = formatter.format(requestObj, requestDef);
			byte reqMsg[] = null;
			if (pkg instanceof byte[]) {
				reqMsg = (byte[]) pkg;
			} else if (pkg instanceof String) {
				String tmp = (String) pkg;
				// A null encoding means String.getBytes uses the platform default charset; the
				// reply side decodes under the same rule.
				if (formatter.getEncoding() == null) {
					reqMsg = tmp.getBytes();
				} else {
					reqMsg = tmp.getBytes(formatter.getEncoding());
				}
			}
			send(reqMsg);
			return new MessageIdentity();
		} catch (UnsupportedEncodingException e) {
			CommClientLogger.log(Level.ERROR, e.getMessage(), e);
			throw new CommException(e);
		} catch (FormatException e) {
			CommClientLogger.log(Level.ERROR, e.getMessage(), e);
			throw new CommException(e);
		} catch (CommException e) {
			CommClientLogger.log(Level.ERROR, e.getMessage(), e);
			throw e;
		}
	}

	/**
	 * 接收报文
	 * 
	 * @param identity
	 *            消息标识
	 * @return MessageObj 报文数据对象
	 */
	public MessageObj receive(MessageIdentity identity, String trxCode)
			throws CommException {
		try {
			// Only the blocking byte-level receive is timed, always with the service-wide timeout,
			// and the elapsed milliseconds are logged at INFO.
			long beg = System.currentTimeMillis();
			byte repMsg[] = receive(identity, this.getTimeOut());
			long curTime = System.currentTimeMillis();
			long intvl = curTime - beg;
			CommClientLogger.log(Level.INFO, "TCPIP Communication [" + getName()
					+ "] takes " + intvl + "(ms)");
			AbstractFormatter formatter = getFormatter();
			FormatDefine responseDef = getReceiveFmtDefine(trxCode);
			String receivePackage = null;
			if (formatter.getEncoding() == null) {
				receivePackage = new String(repMsg);
			} else {
				receivePackage = new String(repMsg, formatter.getEncoding());
			}
			// Passing null as the target leaves the formatter to build the data object, and its
			// dataObject is cast to MessageObj.
			return (MessageObj) formatter.unformat(receivePackage, null,
					responseDef).dataObject;
		} catch (UnsupportedEncodingException e) {
			CommClientLogger.log(Level.ERROR, e.getMessage(), e);
			throw new CommException(e);
		} catch (FormatException e) {
			CommClientLogger.log(Level.ERROR, e.getMessage(), e);
			throw new CommException(e);
		} catch (CommException e) {
			CommClientLogger.log(Level.ERROR, e.getMessage(), e);
			throw e;
		}
	}

	/**
	 * 发送报文，并且等待接收报文
	 * 
	 * MessageObj 报文数据对象
	 */
	public MessageObj sendAndWait(MessageObj requestObj) throws CommException {
		try {
			FormatDefine requestDef = getSendFmtDefine(requestObj.getTrxCode());
			AbstractFormatter formatter = getFormatter();
			Object pkg = formatter.format(requestObj, requestDef);
			byte reqMsg[] = null;
			if (pkg instanceof byte[]) {
				reqMsg = (byte[]) pkg;
			} else if (pkg instanceof String) {
				String tmp = (String) pkg;
				if (formatter.getEncoding() == null) {
					reqMsg = tmp.getBytes();
				} else {
					reqMsg = tmp.getBytes(formatter.getEncoding());
				}
			}
			byte repMsg[] = null;
			long beg = System.currentTimeMillis();
			// A positive per-message timeout wins; zero or negative falls back to the service
			// timeout, e.g. 5000 uses 5000 ms and 0 uses getTimeOut().
			if (requestObj.getTimeOut() > 0) {
				repMsg = sendAndWait(null, reqMsg, (int) requestObj.getTimeOut());
			} else {
				repMsg = sendAndWait(null, reqMsg, (int) this.getTimeOut());
			}
			long curTime = System.currentTimeMillis();
			long intvl = curTime - beg;
			CommClientLogger.log(Level.INFO, "TCPIP Communication [" + getName()
					+ "] takes " + intvl + "(ms)");
			// The response definition is looked up only after the reply arrives, by the request's
			// trxCode, so both directions share one transaction code.
			FormatDefine responseDef = getReceiveFmtDefine(requestObj
					.getTrxCode());
			String receivePackage = null;
			if (formatter.getEncoding() == null) {
				receivePackage = new String(repMsg);
			} else {
				receivePackage = new String(repMsg, formatter.getEncoding());
			}
			return (MessageObj) formatter.unformat(receivePackage, null,
					responseDef).dataObject;
		} catch (UnsupportedEncodingException e) {
			CommClientLogger.log(Level.ERROR, e.getMessage(), e);
			throw new CommException(e);
		} catch (FormatException e) {
			CommClientLogger.log(Level.ERROR, e.getMessage(), e);
			throw new CommException(e);
		} catch (CommException e) {
			CommClientLogger.log(Level.ERROR, e.getMessage(), e);
			throw e;
		}
	}

	/**
	 * Source of both formatters and format definitions; when null, initialize skips loading.
	 */
	private FormatLoader fmtLoader = null;

	public void setFormatLoader(FormatLoader fmtLoader) {
		this.fmtLoader = fmtLoader;
	}

	/**
	 * Key passed to the loader on every getFormatter call.
	 */
	private String formatterName = null;

	public void setFormatterName(String formatterName) {
		this.formatterName = formatterName;
	}

	private String fmtDefPath = null;

	public void setFmtDefPath(String fmtDefPath) {
		this.fmtDefPath = fmtDefPath;
	}

	private String fmtConfigPath = null;

	public void setFmtConfigPath(String fmtConfigPath) {
		this.fmtConfigPath = fmtConfigPath;
	}

	/**
	 * The formatter is resolved from the loader on each call rather than cached, and a missing one
	 * becomes a CommException naming it.
	 */
	public AbstractFormatter getFormatter() throws CommException {
		AbstractFormatter formatter = fmtLoader.getFormatter(formatterName);
		if (formatter == null) {
			throw new CommException("Formatter[" + formatterName
					+ "] cannot be found!");
		}
		return formatter;
	}

	/**
	 * Definitions are keyed by suffix, e.g. trxCode "1001" resolves "1001_send"; createMessageObj
	 * turns a missing definition into a CommException.
	 */
	private FormatDefine getSendFmtDefine(String trxCode) {
		return fmtLoader.getFormatDefine(trxCode + "_send");
	}

	/**
	 * Same scheme for replies, e.g. "1001" resolves "1001_receive".
	 */
	private FormatDefine getReceiveFmtDefine(String trxCode) {
		return fmtLoader.getFormatDefine(trxCode + "_receive");
	}

	@Override
	public void initialize() {
		// The base service is initialized first, then definitions are loaded before formatters.
		super.initialize();
		if (fmtLoader != null) {
			fmtLoader.loadFormatDefines(fmtDefPath);
			fmtLoader.loadFormatters(fmtConfigPath);
		}
	}

	/**
	 * Stores the raw list into the inherited connectToHosts field as given.
	 */
	public void setConnectToHost(List connectToHosts) {
		this.connectToHosts = connectToHosts;
	}

	/**
	 * Stores the raw list into the inherited listenPorts field as given.
	 */
	public void setListenPort(List listenPorts) {
		this.listenPorts = listenPorts;
	}

	public MessageIdentity send(Context context, String trxCode)
			throws CommException {
		try {
			FormatDefine requestDef = getSendFmtDefine(trxCode);
			// The context's data element must be a KeyedCollection; any other type throws
			// ClassCastException, which none of the catch blocks intercept, so it is neither
			// logged nor wrapped.
			KeyedCollection data = (KeyedCollection) context.getDataElement();
			AbstractFormatter formatter = getFormatter();
			Object pkg = formatter.format(data, requestDef);
			byte reqMsg[] = null;
			if (pkg instanceof byte[]) {
				reqMsg = (byte[]) pkg;
			} else if (pkg instanceof String) {
				String tmp = (String) pkg;
				if (formatter.getEncoding() == null) {
					reqMsg = tmp.getBytes();
				} else {
					reqMsg = tmp.getBytes(formatter.getEncoding());
				}
			}
			send(reqMsg);
			return new MessageIdentity();
		} catch (UnsupportedEncodingException e) {
			CommClientLogger.log(Level.ERROR, e.getMessage(), e);
			throw new CommException(e);
		} catch (FormatException e) {
			CommClientLogger.log(Level.ERROR, e.getMessage(), e);
			throw new CommException(e);
		} catch (CommException e) {
			CommClientLogger.log(Level.ERROR, e.getMessage(), e);
			throw e;
		}
	}

	/**
	 * Unlike the MessageObj variant, the reply is unformatted into the context's own
	 * KeyedCollection and nothing is returned.
	 */
	public void receive(Context context, MessageIdentity identity,
			String trxCode) throws CommException {
		try {
			long beg = System.currentTimeMillis();
			byte repMsg[] = receive(identity, this.getTimeOut());
			long curTime = System.currentTimeMillis();
			long intvl = curTime - beg;
			CommClientLogger.log(Level.INFO, "TCPIP Communication [" + getName()
					+ "] takes " + intvl + "(ms)");
			AbstractFormatter formatter = getFormatter();
			FormatDefine responseDef = getReceiveFmtDefine(trxCode);
			KeyedCollection data = (KeyedCollection) context.getDataElement();
			String receivePackage = null;
			if (formatter.getEncoding() == null) {
				receivePackage = new String(repMsg);
			} else {
				receivePackage = new String(repMsg, formatter.getEncoding());
			}
			// The return value of unformat is ignored because the fields are written into data.
			formatter.unformat(receivePackage, data, responseDef);
		} catch (UnsupportedEncodingException e) {
			CommClientLogger.log(Level.ERROR, e.getMessage(), e);
			throw new CommException(e);
		} catch (FormatException e) {
			CommClientLogger.log(Level.ERROR, e.getMessage(), e);
			throw new CommException(e);
		} catch (CommException e) {
			CommClientLogger.log(Level.ERROR, e.getMessage(), e);
			throw e;
		}
	}

	/**
	 * 发送报文，并且等待接收报文
	 */
	public void sendAndWait(Context context, String trxCode, long timeOut)
			throws CommException {
		// The caller's timeOut argument is used instead of a per-message timeout, with the same
		// fallback: zero or negative means the service timeout.
		try {
			FormatDefine requestDef = getSendFmtDefine(trxCode);
			KeyedCollection data = (KeyedCollection) context.getDataElement();
			AbstractFormatter formatter = getFormatter();
			Object pkg = formatter.format(data, requestDef);
			byte reqMsg[] = null;
			if (pkg instanceof byte[]) {
				reqMsg = (byte[]) pkg;
			} else if (pkg instanceof String) {
				String tmp = (String) pkg;
				if (formatter.getEncoding() == null) {
					reqMsg = tmp.getBytes();
				} else {
					reqMsg = tmp.getBytes(formatter.getEncoding());
				}
			}
			byte repMsg[] = null;
			long beg = System.currentTimeMillis();
			if (timeOut > 0) {
				repMsg = sendAndWait(null, reqMsg, (int) timeOut);
			} else {
				repMsg = sendAndWait(null, reqMsg, (int) this.getTimeOut());
			}
			long curTime = System.currentTimeMillis();
			long intvl = curTime - beg;
			CommClientLogger.log(Level.INFO, "TCPIP Communication [" + getName()
					+ "] takes " + intvl + "(ms)");
			FormatDefine responseDef = getReceiveFmtDefine(trxCode);
			String receivePackage = null;
			if (formatter.getEncoding() == null) {
				receivePackage = new String(repMsg);
			} else {
				receivePackage = new String(repMsg, formatter.getEncoding());
			}
			// Reply fields are written into the same KeyedCollection the request was formatted
			// from, so response values can overwrite request values under the same keys.
			formatter.unformat(receivePackage, data, responseDef);
		} catch (UnsupportedEncodingException e) {
			CommClientLogger.log(Level.ERROR, e.getMessage(), e);
			throw new CommException(e);
		} catch (FormatException e) {
			CommClientLogger.log(Level.ERROR, e.getMessage(), e);
			throw new CommException(e);
		} catch (CommException e) {
			CommClientLogger.log(Level.ERROR, e.getMessage(), e);
			throw e;
		}
	}
}
