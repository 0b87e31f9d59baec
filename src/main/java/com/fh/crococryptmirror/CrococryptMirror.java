package com.fh.crococryptmirror;

public class CrococryptMirror {

	/**
	 * When on, MirrorNIOEnc shows a dialog for each file it failed to encrypt.
	 */
	public static boolean FHMODE = false;
}
