/*
 * Stands in for a real communication channel: outbound messages are formatted and only logged,
 * while replies are read from local text files named after the transaction code and parsed back. A
 * FormatLoader, a formatter name and two config paths are injected through setters, and
 * initialize() loads defines and formatters from those paths. Each message method asks the loader
 * again for the formatter and for the defines keyed trxCode_send or trxCode_receive. One set of
 * methods works on MessageObj instances, the other reads and fills the KeyedCollection held in a
 * Context, and format or lookup failures are logged and rethrown as CommException.
 */
package com.obmerex.comm.virtual;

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

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.log4j.Level;

public class VirtualCommClient implements CommClient{

	/**
	 * Directory holding canned reply files; the receive paths append "/" + trxCode + ".txt" to it,
	 * so a null value yields a path starting with "null/".
	 */
	private String virtualPackagePath;
	
	public String getVirtualPackagePath() {
		return virtualPackagePath;
	}

	public void setVirtualPackagePath(String virtualPackagePath) {
		this.virtualPackagePath = virtualPackagePath;
	}

	/**
	 * Instantiates the class named by the send define's field object class through its no-arg
	 * constructor, so a trxCode without a trxCode_send define fails before any reflection; any
	 * reflective failure, including a class that is not a MessageObj, is logged and wrapped in
	 * CommException.
	 */
	public MessageObj createMessageObj(String trxCode) throws CommException {
		FormatDefine fmtDefine = this.getSendFmtDefine(trxCode);
		if(fmtDefine==null) throw new CommException("FormatDefine["+trxCode+"_send] not defined!");
		try{
			String msgClassName = fmtDefine.getFormatField().getObjectClass();
			MessageObj ret = (MessageObj)Class.forName(msgClassName).newInstance();
			ret.setTrxCode(trxCode);
			return ret;
		}catch(Exception e){
			CommClientLogger.log(Level.ERROR,e.getMessage(),e);
			throw new CommException(e);
		}
	}
	
	/**
	 * Formats the request only so it can be logged; nothing is transmitted, and the returned
	 * MessageIdentity carries nothing from the request. The send define is not null-checked here
	 * and is passed to the formatter as it comes from the loader.
	 */
	public MessageIdentity send(MessageObj requestObj) throws CommException {
		// 格式化消息
		try {
			//1.首先获取格式
			FormatDefine requestDef = this.getSendFmtDefine(requestObj.getTrxCode());

			//2.检查Formatter是否存在
			AbstractFormatter formatter = this.getFormatter();
			//3.格式化发送信息
			Object pkg = formatter.format(requestObj,requestDef);
			String reqMsg = null;
			// A byte[] result is decoded with the formatter's encoding, or the platform default
			// when that is null; a result that is neither byte[] nor String leaves reqMsg null,
			// which logs as "VirtualCommClient Send:null".
			if(pkg instanceof byte[]){
				byte[] tmp = (byte[])pkg;
				if(formatter.getEncoding()==null){
					reqMsg = new String(tmp);
				}else{
					reqMsg = new String(tmp,formatter.getEncoding());
				}
			}else if(pkg instanceof String){
				reqMsg = (String)pkg;
			}
			CommClientLogger.log(Level.INFO,"VirtualCommClient Send:"+reqMsg);
			//4.返回MessageIdentity
			return new MessageIdentity();
		}catch(UnsupportedEncodingException e){
			CommClientLogger.log(Level.ERROR,e.getMessage(),e);
			throw new CommException(e);
		}catch(FormatException e){
			CommClientLogger.log(Level.ERROR,e.getMessage(),e);
			throw new CommException(e);
		}catch(CommException e){
			CommClientLogger.log(Level.ERROR,e.getMessage(),e);
			throw e;
		}
	}

	/**
	 * The identity argument is not read: the reply always comes from
	 * virtualPackagePath/trxCode.txt, so repeated receives for one code return the same content.
	 * The target passed to unformat is null, and the returned object is the dataObject of the
	 * unformat result.
	 */
	public MessageObj receive(MessageIdentity identity, String trxCode) throws CommException {
		try{
			
			//1.获取报文
			String fileName = this.virtualPackagePath+"/"+trxCode+".txt";
			//1.1检查文件
			String receivePackage = loadVirtualPackage(fileName);
			// loadVirtualPackage returns null for a missing or unreadable file, so the error is
			// raised here with the full path in the message.
			if (receivePackage==null){
				throw new CommException("Virtual package file "+fileName+" not found or not accessible!");
			}
			CommClientLogger.log(Level.INFO,"VirtualCommClient Receive:"+receivePackage);
			//2.解析报文
			AbstractFormatter formatter = this.getFormatter();
			FormatDefine responseDef = this.getReceiveFmtDefine(trxCode);
			return (MessageObj)formatter.unformat(receivePackage,null,responseDef).dataObject;
		}catch(FormatException e){
			CommClientLogger.log(Level.ERROR,e.getMessage(),e);
			throw new CommException(e);
		}catch(CommException e){
			CommClientLogger.log(Level.ERROR,e.getMessage(),e);
			throw e;
		}
	}

	/**
	 * Runs the send and receive steps in one call on a single formatter instance: the request is
	 * formatted and logged, then the reply file for the same trxCode is read and parsed; there is
	 * no waiting between the two.
	 */
	public MessageObj sendAndWait(MessageObj requestObj) throws CommException {
		try {
			String trxCode = requestObj.getTrxCode();
			//1.首先获取格式
			FormatDefine requestDef = this.getSendFmtDefine(trxCode);

			//2.检查Formatter是否存在
			AbstractFormatter formatter = this.getFormatter();
			//3.格式化发送信息
			Object pkg = formatter.format(requestObj,requestDef);
			String reqMsg = null;
			if(pkg instanceof byte[]){
				byte[] tmp = (byte[])pkg;
				if(formatter.getEncoding()==null){
					reqMsg = new String(tmp);
				}else{
					reqMsg = new String(tmp,formatter.getEncoding());
				}
			}else if(pkg instanceof String){
				reqMsg = (String)pkg;
			}
			CommClientLogger.log(Level.INFO,"VirtualCommClient Send:"+reqMsg);
			//3.获取返回报文
			//1.获取报文
			String fileName = this.virtualPackagePath+"/"+trxCode+".txt";
			//1.1检查文件
			String receivePackage = loadVirtualPackage(fileName);
			if (receivePackage==null){
				throw new CommException("Virtual package file "+fileName+" not found or not accessible!");
			}
			
			CommClientLogger.log(Level.INFO,"VirtualCommClient Receive:"+receivePackage);
			//4.解析报文
			//4.1.format receive package
			FormatDefine responseDef = this.getReceiveFmtDefine(trxCode);
			return (MessageObj)formatter.unformat(receivePackage,null,responseDef).dataObject;
		}catch(UnsupportedEncodingException e){
			CommClientLogger.log(Level.ERROR,e.getMessage(),e);
			throw new CommException(e);
		}catch(FormatException e){
			CommClientLogger.log(Level.ERROR,e.getMessage(),e);
			throw new CommException(e);
		}catch(CommException e){
			CommClientLogger.log(Level.ERROR,e.getMessage(),e);
			throw e;
		}
	}	
	
	/**
	 * Must be set before any message method runs, since getFormatter and both define lookups
	 * dereference it directly, while initialize only skips loading when it is null.
	 */
	private FormatLoader fmtLoader = null;

	public void setFormatLoader(FormatLoader fmtLoader) {
		this.fmtLoader = fmtLoader;
	}

	/**
	 * Key handed to the loader on every getFormatter call; the formatter is not cached in this
	 * class.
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
	 * Turns a null lookup result into CommException, so callers can use the returned formatter
	 * without their own null check.
	 */
	public AbstractFormatter getFormatter() throws CommException {
		AbstractFormatter formatter = this.fmtLoader.getFormatter(this.formatterName);
		if(formatter==null) throw new CommException("Formatter["+this.formatterName+"] cannot be found!");
		return formatter;
	}

	/**
	 * Send defines are registered under trxCode + "_send", so code 1001 looks up "1001_send"; the
	 * receive lookup below uses the "_receive" suffix.
	 */
	private FormatDefine getSendFmtDefine(String trxCode) {
		return this.fmtLoader.getFormatDefine(trxCode+"_send");
	}
	
	private FormatDefine getReceiveFmtDefine(String trxCode) {
		return this.fmtLoader.getFormatDefine(trxCode+"_receive");
	}
	
	/**
	 * Loads the format defines and formatters when a format loader is set.
	 */
	public void initialize() {
		// fmtDefPath and fmtConfigPath are read only here, so their setters have to run before
		// this call to take effect.
		if(fmtLoader!=null){
			this.fmtLoader.loadFormatDefines(this.fmtDefPath);
			this.fmtLoader.loadFormatters(this.fmtConfigPath);
		}
	}
	
	/**
	 * The context's data element is cast to KeyedCollection without a check and is formatted
	 * directly; like the MessageObj variant, the result is only logged.
	 */
	public MessageIdentity send(Context context, String trxCode)
			throws CommException {
		// 格式化消息
		try {
			//1.首先获取格式
			FormatDefine requestDef = this.getSendFmtDefine(trxCode);
			KeyedCollection data = (KeyedCollection) context.getDataElement();

			//2.检查Formatter是否存在
			AbstractFormatter formatter = this.getFormatter();
			//3.格式化发送信息
			Object pkg = formatter.format(data,requestDef);
			String reqMsg = null;
			if(pkg instanceof byte[]){
				byte[] tmp = (byte[])pkg;
				if(formatter.getEncoding()==null){
					reqMsg = new String(tmp);
				}else{
					reqMsg = new String(tmp,formatter.getEncoding());
				}
			}else if(pkg instanceof String){
				reqMsg = (String)pkg;
			}
			CommClientLogger.log(Level.INFO,"VirtualCommClient Send:"+reqMsg);
			//4.返回MessageIdentity
			return new MessageIdentity();
		}catch(UnsupportedEncodingException e){
			CommClientLogger.log(Level.ERROR,e.getMessage(),e);
			throw new CommException(e);
		}catch(FormatException e){
			CommClientLogger.log(Level.ERROR,e.getMessage(),e);
			throw new CommException(e);
		}catch(CommException e){
			CommClientLogger.log(Level.ERROR,e.getMessage(),e);
			throw e;
		}
	}

	/**
	 * Parses the reply file into the context's KeyedCollection in place and returns nothing;
	 * identity is not read.
	 */
	public void receive(Context context, MessageIdentity identity,
			String trxCode) throws CommException {
		try{
			KeyedCollection data = (KeyedCollection) context.getDataElement();
			//1.获取报文
			String fileName = this.virtualPackagePath+"/"+trxCode+".txt";
			//1.1检查文件
			String receivePackage = loadVirtualPackage(fileName);
			if (receivePackage==null){
				throw new CommException("Virtual package file "+fileName+" not found or not accessible!");
			}
			CommClientLogger.log(Level.INFO,"VirtualCommClient Receive:"+receivePackage);
			//2.解析报文
			AbstractFormatter formatter = this.getFormatter();
			FormatDefine responseDef = this.getReceiveFmtDefine(trxCode);
			formatter.unformat(receivePackage,data,responseDef);
		}catch(FormatException e){
			CommClientLogger.log(Level.ERROR,e.getMessage(),e);
			throw new CommException(e);
		}catch(CommException e){
			CommClientLogger.log(Level.ERROR,e.getMessage(),e);
			throw e;
		}
	}

	/**
	 * timeOut is not read. The same KeyedCollection is the source of the request and the target of
	 * the reply, so reply fields are written into the data that was just sent.
	 */
	public void sendAndWait(Context context, String trxCode,long timeOut)
			throws CommException {
		try {
			//1.首先获取格式
			FormatDefine requestDef = this.getSendFmtDefine(trxCode);
			KeyedCollection data = (KeyedCollection) context.getDataElement();
			//2.检查Formatter是否存在
			AbstractFormatter formatter = this.getFormatter();
			//3.格式化发送信息
			Object pkg = formatter.format(data,requestDef);
			String reqMsg = null;
			if(pkg instanceof byte[]){
				byte[] tmp = (byte[])pkg;
				if(formatter.getEncoding()==null){
					reqMsg = new String(tmp);
				}else{
					reqMsg = new String(tmp,formatter.getEncoding());
				}
			}else if(pkg instanceof String){
				reqMsg = (String)pkg;
			}
			CommClientLogger.log(Level.INFO,"VirtualCommClient Send:"+reqMsg);
			//3.获取返回报文
			//1.获取报文
			String fileName = this.virtualPackagePath+"/"+trxCode+".txt";
			//1.1检查文件
			String receivePackage = loadVirtualPackage(fileName);
			if (receivePackage==null){
				throw new CommException("Virtual package file "+fileName+" not found or not accessible!");
			}
			
			CommClientLogger.log(Level.INFO,"VirtualCommClient Receive:"+receivePackage);
			//4.解析报文
			//4.1.format receive package
			FormatDefine responseDef = this.getReceiveFmtDefine(trxCode);
			formatter.unformat(receivePackage,data,responseDef);
		}catch(UnsupportedEncodingException e){
			CommClientLogger.log(Level.ERROR,e.getMessage(),e);
			throw new CommException(e);
		}catch(FormatException e){
			CommClientLogger.log(Level.ERROR,e.getMessage(),e);
			throw new CommException(e);
		}catch(CommException e){
			CommClientLogger.log(Level.ERROR,e.getMessage(),e);
			throw e;
		}
	}
	

	/**
	 * Reads through FileReader, which uses the platform default charset, and joins lines with
	 * their line breaks dropped, so a file with lines "AB" and "CD" yields "ABCD". An empty file
	 * gives "" rather than null; open and read errors are logged and give null, and the reader is
	 * closed in finally either way.
	 */
	public String loadVirtualPackage(String fileName){
		BufferedReader br = null;
		try {
			FileReader read = new FileReader(fileName);
			br = new BufferedReader(read);
			String row;
			StringBuffer sb = new StringBuffer();
			while((row=br.readLine())!=null){
				sb.append(row);
			}
			return sb.toString();
		} catch (FileNotFoundException e) {
			CommClientLogger.log(Level.ERROR,e.getMessage(),e);
		} catch (IOException e) {
			CommClientLogger.log(Level.ERROR,e.getMessage(),e);
		} finally {
			if(br!=null){
				try {
					br.close();
				} catch (IOException e) {
					CommClientLogger.log(Level.ERROR,e.getMessage(),e);
				}
			}
		}
		return null;
	}

}
