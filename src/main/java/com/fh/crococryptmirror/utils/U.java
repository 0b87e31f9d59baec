package com.fh.crococryptmirror.utils;

public class U {

	/**
	 * Prints o; a Throwable prints its stack trace.
	 */
	public final static void p(Object o) {
		if (o instanceof Throwable)
			((Throwable) o).printStackTrace();
		else
			System.out.println(o);
	}
}
