/*
 * Reads facts about the platform from system properties: whether it is Windows XP, and the user's
 * home folder.
 */
package com.fh.crococryptmirror;

import java.io.File;

public class Platforms {

	public final static boolean isXP() {
		return "Windows XP".equals(System.getProperty("os.name"));
	}

	public final static File getUserfolder() {
		return new File(System.getProperty("user.home"));
	}
}
