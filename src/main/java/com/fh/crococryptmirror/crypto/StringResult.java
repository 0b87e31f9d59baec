package com.fh.crococryptmirror.crypto;

/**
 * Receives a password, or null on cancel.
 */
public interface StringResult {
	public void receive(char[] ret);
}
