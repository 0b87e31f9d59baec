package com.fh.crococryptmirror.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class StringFileUtils {

	/**
	 * @return the file's UTF-8 text, or null when it can't be read
	 */
	public final static String readFile(File f) {
		try {
			return read(new FileInputStream(f));
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Reads the stream to its end and closes it.
	 * 
	 * @return its UTF-8 text, or null for a null stream or a failed read
	 */
	public final static String read(InputStream in) {
		if (in == null)
			return null;
		try (InputStream tmp = in) {
			return new String(tmp.readAllBytes(), StandardCharsets.UTF_8);
		} catch (Exception e) {
			U.p(e);
			return null;
		}
	}
}
