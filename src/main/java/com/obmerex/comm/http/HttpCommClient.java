/*
 * Implements the client contract over HTTP for request-reply only, and every one-way send or
 * receive throws CommException. A FormatLoader, a formatter name and two config paths are set
 * first, then initialize loads format defines and formatters into the loader. Each exchange looks
 * up the define keyed by the transaction code plus "_send" and formats the message or Context
 * data. It turns bytes into text and sends it through the inherited sendAndWait with a timeout. It
 * then unformats the reply with the define keyed by the code plus "_receive".
 */
package com.obmerex.comm.http;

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

public class HttpCommClient extends HttpResource implements CommClient {

	/**
	 * Instantiates the class named by the send define's format field through its no-arg
	 * constructor and stamps it with trxCode; for example "T01" looks up "T01_send". A missing
	 * define throws, and any reflection, cast or null failure is logged and wrapped in
	 * CommException.
	 */
	public MessageObj createMessageObj(String trxCode) throws CommException {
		FormatDefine fmtDefine = getSendFmtDefine(trxCode);

		if (fmtDefine == null) {
			throw new CommException("FormatDefine[" + trxCode + "_send] not defined!");
		}

		try {
			String msgClassName = fmtDefine.getFormatField().getObjectClass();
			MessageObj ret = (MessageObj) Class.forName(msgClassName).newInstance();
			ret.setTrxCode(trxCode);
			return ret;
		} catch (Exception e) {
			CommClientLogger.log(Level.ERROR, e.getMessage(), e);
			throw new CommException(e);
		}
	}

	public MessageObj receive(MessageIdentity reqId, String trxCode) throws CommException {
		throw new CommException("Simplex communication is not supported by "
				+ HttpCommClient.class.getName() + "!");
	}

	public MessageIdentity send(MessageObj msgObj) throws CommException {
		throw new CommException("Simplex communication is not supported by "
				+ HttpCommClient.class.getName() + "!");
	}

	/**
	 * Returns a new object built from the reply rather than updating msgObj. Only encoding, format
	 * and comm exceptions are logged and wrapped; runtime exceptions pass through unlogged.
	 */
	public MessageObj sendAndWait(MessageObj msgObj) throws CommException {
		try {
			FormatDefine requestDef = getSendFmtDefine(msgObj.getTrxCode());
			AbstractFormatter formatter = this.getFormatter();

			Object pkg = formatter.format(msgObj, requestDef);
			// A byte[] package becomes text in the formatter's encoding, or the platform default
			// when none is set; any type other than byte[] or String leaves reqMsg null.
			String reqMsg = null;
			if (pkg instanceof byte[]) {
				byte[] tmp = (byte[]) pkg;
				if (formatter.getEncoding() == null) {
					reqMsg = new String(tmp);
				}else{
					reqMsg = new String(tmp,formatter.getEncoding());
				}
			} else if (pkg instanceof String) {
				reqMsg = (String) pkg;
			}

			String repMsg=null;

			CommClientLogger.log(Level.INFO, "SendMessage: " + reqMsg);
			// The logged elapsed time covers only the network exchange, not formatting or
			// unformatting.
			long beg = System.currentTimeMillis();
			// A positive message timeout wins, so the default 10000 is passed as 10000; zero or
			// negative falls back to the resource-level getTimeOut().
			if(msgObj.getTimeOut()>0){
				repMsg=sendAndWait(reqMsg, (int) msgObj.getTimeOut());
			}else{
				repMsg=sendAndWait(reqMsg,getTimeOut());			
			}
			long curTime = System.currentTimeMillis();
			CommClientLogger.log(Level.INFO, "ReceiveMessage: "+repMsg);
			CommClientLogger.log(Level.INFO, "HttpCommAction named ["+ getName() + "] takes "
					+ String.valueOf(curTime - beg) + "(ms)!");

			FormatDefine responseDef = getReceiveFmtDefine(msgObj.getTrxCode());

			// No target object is given, so the reply's dataObject, which must be a MessageObj,
			// becomes the result.
			return (MessageObj) formatter.unformat(repMsg, null, responseDef).dataObject;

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

	private FormatLoader fmtLoader = null;

	public void setFormatLoader(FormatLoader fmtLoader) {
		this.fmtLoader = fmtLoader;
	}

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
	 * fmtLoader must be set before this is called, and a name the loader cannot resolve throws
	 * CommException.
	 */
	public AbstractFormatter getFormatter() throws CommException {
		AbstractFormatter formatter = fmtLoader.getFormatter(formatterName);
		if (formatter == null) {
			throw new CommException("Formatter[" + formatterName + "] cannot be found!");
		}
		return formatter;
	}

	/**
	 * Keys are trxCode plus a suffix, so a null trxCode yields "null_send".
	 */
	private FormatDefine getSendFmtDefine(String trxCode) {
		return fmtLoader.getFormatDefine(trxCode + "_send");
	}

	private FormatDefine getReceiveFmtDefine(String trxCode) {
		return fmtLoader.getFormatDefine(trxCode + "_receive");
	}

	/**
	 * Superclass setup runs first. Defines, then formatters, are loaded only when a loader is set,
	 * using the paths from the setters, so those setters must be called beforehand.
	 */
	public void initialize() throws CommException {
		super.initialize();

		if (fmtLoader != null) {
			fmtLoader.loadFormatDefines(fmtDefPath);
			fmtLoader.loadFormatters(fmtConfigPath);
		}
		
	}

	/**
	 * Each element must be an HttpCommService or the cast throws; each one is pointed back at this
	 * client.
	 */
	public void setHttpResource(List resources) {
		this.httpServices = resources;
		for (int i = 0; i < resources.size(); i++) {
			HttpCommService svc = (HttpCommService) resources.get(i);
			svc.setHttpResource(this);
		}
	}

	public MessageIdentity send(Context context, String trxCode) throws CommException {
		throw new CommException("Simplex communication is not supported by "
				+ HttpCommClient.class.getName() + "!");
	}
	public void receive(Context context, MessageIdentity reqId, String trxCode) throws CommException {
		throw new CommException("Simplex communication is not supported by "
				+ HttpCommClient.class.getName() + "!");
	}
	/**
	 * The Context's data element must be a KeyedCollection; it is both the format source and the
	 * unformat target, and unformat's return value is ignored. timeOut comes from the parameter,
	 * with the same positive-or-fallback rule as the MessageObj variant.
	 */
	public void sendAndWait(Context context, String trxCode, long timeOut)	throws CommException {		
			try {
				FormatDefine requestDef = getSendFmtDefine(trxCode);
				KeyedCollection reqkc=(KeyedCollection)context.getDataElement();
				AbstractFormatter formatter = this.getFormatter();

				Object pkg = formatter.format(reqkc, requestDef);
				String reqMsg = null;
				if (pkg instanceof byte[]) {
					byte[] tmp = (byte[]) pkg;
					if (formatter.getEncoding() == null) {
						reqMsg = new String(tmp);
					}else{
						reqMsg = new String(tmp,formatter.getEncoding());
					}
				} else if (pkg instanceof String) {
					reqMsg = (String) pkg;
				}

				String repMsg=null;

				CommClientLogger.log(Level.INFO, "SendMessage: " + reqMsg);
				long beg = System.currentTimeMillis();
				if(timeOut>0){
					repMsg=sendAndWait(reqMsg, (int) timeOut);
				}else{
					repMsg=sendAndWait(reqMsg,getTimeOut());			
				}
				long curTime = System.currentTimeMillis();
				CommClientLogger.log(Level.INFO, "ReceiveMessage: "+repMsg);
				CommClientLogger.log(Level.INFO, "HttpCommAction named ["+ getName() + "] takes "
						+ String.valueOf(curTime - beg) + "(ms)!");

				FormatDefine responseDef = getReceiveFmtDefine(trxCode);

				formatter.unformat(repMsg, reqkc, responseDef);
				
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
