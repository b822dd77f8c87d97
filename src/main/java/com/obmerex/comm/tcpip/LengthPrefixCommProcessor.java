/*
 * Frames packages on a byte stream with an 8-digit ASCII decimal length head: wrapping prepends
 * the head, and reading takes the head and then exactly that many bytes.
 */
package com.obmerex.comm.tcpip;

import com.obmerex.comm.CommException;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 默认的报文分割：每个报文前是 8 位十进制的字节数，例如 "00000005HELLO"。
 */
public class LengthPrefixCommProcessor implements CommProcessor {
	private static final int HEAD_LENGTH = 8;

	/**
	 * @return the next package, or null when the stream ends before one starts
	 */
	public byte[] readPackage(InputStream is) throws IOException, CommException {
		// Reading the first byte alone tells a clean end of stream (null) apart from a stream cut
		// inside a package, which readFully reports as EOFException.
		int first = is.read();
		if (first < 0) {
			return null;
		}
		byte[] head = new byte[HEAD_LENGTH];
		head[0] = (byte) first;
		DataInputStream in = new DataInputStream(is);
		in.readFully(head, 1, HEAD_LENGTH - 1);
		String length = new String(head, "US-ASCII");
		byte[] pkg;
		try {
			pkg = new byte[Integer.parseInt(length)];
		} catch (NumberFormatException | NegativeArraySizeException e) {
			throw new CommException("Bad package head [" + length + "]!");
		}
		in.readFully(pkg);
		return pkg;
	}

	public byte[] wrapMessagePackage(byte[] msgPackage) {
		byte[] head = String.format("%0" + HEAD_LENGTH + "d", msgPackage.length).getBytes();
		byte[] ret = new byte[HEAD_LENGTH + msgPackage.length];
		System.arraycopy(head, 0, ret, 0, HEAD_LENGTH);
		System.arraycopy(msgPackage, 0, ret, HEAD_LENGTH, msgPackage.length);
		return ret;
	}
}
