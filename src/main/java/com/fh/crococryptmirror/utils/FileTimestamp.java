package com.fh.crococryptmirror.utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class FileTimestamp {

	/**
	 * @return the modified time in ms
	 */
	public final static long lastModi(Path p) throws IOException {
		return Files.getLastModifiedTime(p).toMillis();
	}
}
