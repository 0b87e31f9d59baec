package com.fh.crococryptmirror.datafile;

import com.fh.crococryptmirror.crypto.Crypto;
import com.fh.crococryptmirror.utils.FileTimestamp;
import com.fh.crococryptmirror.utils.Utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;

/**
 * An encrypted file of a container: a clear file, or a folder's ".x" inside its encrypted folder.
 * 
 * Layout: clear MAGIC and VERSION, a random 16-byte IV, then AES/CTR under the container's key of:
 * CHECK, dir flag, size, modified (ms), name (UTF), content.
 * 
 * Encrypted names are Crypto.nameHash of the clear name, in the encrypted folder of the clear
 * parent; on a hash conflict the next of getHash() is taken.
 */
public class DataFile {
	private final static byte[] MAGIC = { 'C', 'M', 'F' };
	private final static byte VERSION = 1;
	private final static int CHECK = 0x434d4f4b;
	private final static int CONFLICTS = 3;

	public CryptHeader h;
	public File f;

	private DataFile(CryptHeader h, File f) {
		this.h = h;
		this.f = f;
	}

	/**
	 * Reads the clear version part only, no key needed.
	 */
	public final static CryptHeader readHeader(File enc) {
		try (InputStream in = new FileInputStream(enc)) {
			return new CryptHeader(versionOk(in), false, 0, 0, null);
		} catch (IOException e) {
			return new CryptHeader(false, false, 0, 0, null);
		}
	}

	private final static boolean versionOk(InputStream in) throws IOException {
		byte[] b = in.readNBytes(MAGIC.length + 1);
		return b.length == MAGIC.length + 1 && Arrays.equals(Arrays.copyOf(b, MAGIC.length), MAGIC)
				&& b[MAGIC.length] == VERSION;
	}

	/**
	 * Opens an encrypted file and reads its header; the stream stands at the content.
	 */
	private final static DataInputStream open(Container c, File enc, CryptHeader[] h) throws IOException {
		InputStream in = new FileInputStream(enc);
		try {
			if (!versionOk(in))
				throw new IOException("Not supported: " + enc);
			byte[] iv = in.readNBytes(16);
			DataInputStream din = new DataInputStream(
					new CipherInputStream(in, c.crypt().stream(Cipher.DECRYPT_MODE, iv)));
			if (din.readInt() != CHECK)
				throw new IOException("Wrong key: " + enc);
			h[0] = new CryptHeader(true, din.readBoolean(), din.readLong(), din.readLong(), din.readUTF());
			return din;
		} catch (IOException e) {
			in.close();
			throw e;
		}
	}

	/**
	 * Reads the header of an encrypted file.
	 */
	public final static DataFile read2(Container c, File enc) throws IOException {
		CryptHeader[] h = new CryptHeader[1];
		open(c, enc, h).close();
		return new DataFile(h[0], enc);
	}

	/**
	 * @return the clear content; the caller closes it
	 */
	public final InputStream content(Container c) throws IOException {
		return open(c, f, new CryptHeader[1]);
	}

	/**
	 * Finds the mapping of a clear file or folder in the encrypted folder of its parent.
	 * 
	 * @return null when there is none
	 */
	public final static DataFile getRead(File clear, Container c) {
		return find(c.hm_clearToenc.get(clear.toPath().getParent()), clear.getName(), c);
	}

	/**
	 * Finds the clear name in an encrypted folder.
	 * 
	 * @return null when it is not there
	 */
	public final static DataFile find(Path encdir, String name, Container c) {
		if (encdir == null)
			return null;
		for (String hash : getHash(new File(name), c)) {
			try {
				DataFile df = readEntry(c, encdir.resolve(hash).toFile());
				if (df.h.getNameString().equals(name))
					return df;
			} catch (IOException e) {
				// absent or foreign: try the next name
			}
		}
		return null;
	}

	/**
	 * Reads an entry of an encrypted folder: a file, or a folder through its ".x".
	 */
	private final static DataFile readEntry(Container c, File enc) throws IOException {
		return read2(c, enc.isDirectory() ? new File(enc, ".x") : enc);
	}

	/**
	 * @return the readable entries of an encrypted folder
	 */
	public final static ArrayList<DataFile> list(Container c, Path encdir) {
		ArrayList<DataFile> l = new ArrayList<DataFile>();
		File[] fs = encdir.toFile().listFiles();
		for (int i = 0; fs != null && i < fs.length; i++) {
			if (fs[i].getName().equals(".x") || fs[i].getName().equalsIgnoreCase(".container"))
				continue;
			try {
				l.add(readEntry(c, fs[i]));
			} catch (IOException e) {
				System.err.println("Not readable: " + fs[i]);
			}
		}
		return l;
	}

	/**
	 * @return the candidate encrypted names: the usual one first, then those for hash conflicts
	 */
	public final static String[] getHash(File clear, Container c) {
		String hash = c.crypt().nameHash(clear.getName());
		String[] hs = new String[CONFLICTS];
		hs[0] = hash;
		for (int i = 1; i < CONFLICTS; i++)
			hs[i] = hash + "_" + i;
		return hs;
	}

	/**
	 * Writes a new mapping into the encrypted folder of the clear parent: for a folder its
	 * encrypted folder and ".x", for a file the encrypted file.
	 * 
	 * @return the ".x" of a folder, the encrypted file of a file, or null when all names are taken
	 */
	public final static File write(Container c, File clear, Utils utils, StatusUpdate status) throws IOException {
		Path encdir = c.hm_clearToenc.get(clear.toPath().getParent());
		for (String hash : getHash(clear, c)) {
			File enc = encdir.resolve(hash).toFile();
			if (enc.exists())
				continue;
			if (clear.isDirectory()) {
				if (!enc.mkdir())
					throw new IOException("Can't create " + enc);
				enc = new File(enc, ".x");
			}
			return encwrite(c, clear, enc, utils);
		}
		return null;
	}

	/**
	 * (Re-)encrypts a clear file or a folder's header into dest.
	 * 
	 * @return dest
	 */
	public final static File encwrite(Container c, File clear, File dest, Utils utils) throws IOException {
		boolean dir = clear.isDirectory();
		byte[] iv = Crypto.randIv(16);
		try (FileOutputStream fout = new FileOutputStream(dest)) {
			fout.write(MAGIC);
			fout.write(VERSION);
			fout.write(iv);
			DataOutputStream out = new DataOutputStream(
					new CipherOutputStream(fout, c.crypt().stream(Cipher.ENCRYPT_MODE, iv)));
			out.writeInt(CHECK);
			out.writeBoolean(dir);
			out.writeLong(dir ? 0 : clear.length());
			out.writeLong(FileTimestamp.lastModi(clear.toPath()));
			out.writeUTF(clear.getName());
			if (!dir) {
				try (InputStream in = new FileInputStream(clear)) {
					utils.copy(in, out);
				}
			}
			out.close();
		}
		return dest;
	}
}
