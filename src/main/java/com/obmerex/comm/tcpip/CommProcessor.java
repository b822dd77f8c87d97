/*
 * Reads one package's bytes from a stream and wraps outgoing message bytes into a package.
 */
package com.obmerex.comm.tcpip;

import com.obmerex.comm.CommException;

import java.io.IOException;
import java.io.InputStream;

public interface CommProcessor {
	public byte[] readPackage(InputStream is) throws IOException, CommException;

	public byte[] wrapMessagePackage(byte[] msgPackage);

}
