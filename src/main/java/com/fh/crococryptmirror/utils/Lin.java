/*
 * Keeps a file's non-empty lines as a list: load replaces the entries with the file's lines, split
 * on LF or CRLF, and save writes them back as UTF-8 text, one a line, giving false on failure.
 */
package com.fh.crococryptmirror.utils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

/**
 * A file of lines, one entry a line; empty lines are dropped on load.
 */
public class Lin extends ArrayList<String> {
	private static final long serialVersionUID = 1L;
	private final File file;

	public Lin(File file) {
		this.file = file;
	}

	public void load() {
		clear();
		String tmp = StringFileUtils.readFile(file);
		// A file that is missing or can't be read leaves the list empty.
		if (tmp == null)
			return;
		for (String line : tmp.split("\\r?\\n")) {
			if (line.length() > 0)
				add(line);
		}
	}

	public boolean save() {
		try {
			Files.write(file.toPath(), this, StandardCharsets.UTF_8);
			return true;
		} catch (Exception e) {
			U.p(e);
			return false;
		}
	}
}
