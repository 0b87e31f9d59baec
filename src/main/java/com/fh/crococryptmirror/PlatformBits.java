package com.fh.crococryptmirror;

public class PlatformBits {

	/**
	 * @return the running JVM's bits, e.g. "64 bit"
	 */
	public final static String userString() {
		String bits = System.getProperty("sun.arch.data.model");
		if (bits == null)
			bits = System.getProperty("os.arch").contains("64") ? "64" : "32";
		return bits + " bit";
	}
}
