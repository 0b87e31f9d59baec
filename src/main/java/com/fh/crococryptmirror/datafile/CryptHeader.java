package com.fh.crococryptmirror.datafile;

/**
 * The header of an encrypted file: the clear version part, and when read with the key, what the
 * encrypted part tells of the clear file or folder.
 */
public class CryptHeader {
	private final boolean supported, dir;
	private final long size, modified;
	private final String name;

	public CryptHeader(boolean supported, boolean dir, long size, long modified, String name) {
		this.supported = supported;
		this.dir = dir;
		this.size = size;
		this.modified = modified;
		this.name = name;
	}

	/**
	 * @return true when magic and version are this program's
	 */
	public boolean isSupported() {
		return supported;
	}

	public boolean isDir() {
		return dir;
	}

	public long getModified() {
		return modified;
	}

	public long getSize() {
		return size;
	}

	public String getNameString() {
		return name;
	}
}
