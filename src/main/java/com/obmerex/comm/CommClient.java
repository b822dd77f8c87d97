/*
 * Declares a transaction-code-driven client contract. Messages are either MessageObj instances or
 * data taken from a Context. They go one-way through send and receive, or request-reply through
 * sendAndWait. Formats come from a FormatLoader.
 */
package com.obmerex.comm;

import com.obmerex.emp.core.Context;
import com.obmerex.format.loader.FormatLoader;

public interface CommClient {
	public MessageObj createMessageObj(String trxCode) throws CommException;

	public MessageIdentity send(MessageObj msgObj) throws CommException;

	public MessageObj receive(MessageIdentity reqId, String trxCode) throws CommException;

	public MessageObj sendAndWait(MessageObj msgObj) throws CommException;


	public MessageIdentity send(Context dataContext, String trxCode) throws CommException;

	public void receive(Context dataContext, MessageIdentity reqId, String trxCode) throws CommException;

	public void sendAndWait(Context dataContext, String trxCode, long timeOut) throws CommException;

	public void setFormatLoader(FormatLoader fmtLoader);

}
