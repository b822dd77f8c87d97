/*
 * Base for transaction messages, holding a transaction code and a per-message timeout that
 * defaults to 10000.
 */
package com.obmerex.comm;

public abstract class MessageObj {
	protected String trxCode = null;
	protected long timeOut=10000;
	
	public long getTimeOut() {
		return timeOut;
	}

	public void setTimeOut(long timeOut) {
		this.timeOut = timeOut;
	}

	public String getTrxCode(){
		return trxCode;
	}
	
	public void setTrxCode(String trxCode){
		this.trxCode=trxCode;
	}
}
