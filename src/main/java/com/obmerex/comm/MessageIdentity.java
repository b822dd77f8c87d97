/*
 * Empty type whose instances send returns and receive accepts.
 */
package com.obmerex.comm;

public class MessageIdentity {
}
