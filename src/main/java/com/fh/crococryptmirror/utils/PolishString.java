package com.fh.crococryptmirror.utils;

public class PolishString {

	/**
	 * Drops the characters a folder name can't hold.
	 */
	public final static String main(String name) {
		return name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "");
	}
}
