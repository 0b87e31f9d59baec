/*
 * Holds key=value entries in Properties, loaded from and saved to one file. Keys are the names of
 * P constants and values are strings, with helpers for Base64 bytes and numbers. Nothing is read
 * until load() and nothing is written until save(), which rewrites the whole file.
 */
package com.fh.crococryptmirror.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Base64;
import java.util.Properties;

/**
 * A file of key=value entries, keyed by P.
 */
public class Ini {
	private final File file;
	private final Properties props = new Properties();

	public Ini(File file) {
		this.file = file;
	}

	public String getPath() {
		return file.getPath();
	}

	public void load() {
		// A missing file leaves the entries empty, so the getters give null or 0.
		if (!file.isFile())
			return;
		try (InputStream in = new FileInputStream(file)) {
			props.load(in);
		} catch (Exception e) {
			// Read errors are printed and not passed on.
			U.p(e);
		}
	}

	/**
	 * @return true when the file was written
	 */
	public boolean save() {
		try (OutputStream out = new FileOutputStream(file)) {
			props.store(out, null);
			return true;
		} catch (Exception e) {
			U.p(e);
			return false;
		}
	}

	public void set(P key, Object value) {
		props.setProperty(key.name(), String.valueOf(value));
	}

	public void setB64(P key, byte[] value) {
		set(key, Base64.getEncoder().encodeToString(value));
	}

	/**
	 * @return null when absent
	 */
	public String getString(P key) {
		return props.getProperty(key.name());
	}

	public byte[] getB64(P key) {
		String tmp = getString(key);
		// Absent gives null, while text that is not Base64 makes the decoder throw
		// IllegalArgumentException to the caller.
		return tmp == null ? null : Base64.getDecoder().decode(tmp);
	}

	/**
	 * @return 0 when absent or not a number
	 */
	public long getLong(P key) {
		try {
			// Long.parseLong(null) throws, so an absent key gives 0, and so does text such as
			// "12x".
			return Long.parseLong(getString(key));
		} catch (Exception e) {
			return 0;
		}
	}

	public int getInt(P key) {
		// The cast keeps only the low 32 bits, so 4294967297 gives 1.
		return (int) getLong(key);
	}
}
