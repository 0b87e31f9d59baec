package com.fh.crococryptmirror.datafile;

import com.fh.crococryptmirror.crypto.Crypto;
import com.fh.crococryptmirror.ui.UIMaker;
import com.fh.crococryptmirror.ui.UIMaker.STATUS;

import java.io.File;
import java.nio.file.Path;
import java.util.HashMap;

/**
 * A container: the encrypted base folder, its clear source folder and its own key.
 */
public class Container {
	private final String base, src;
	private final long keyid;
	private final byte[] encsalt;
	private boolean autosync;
	private final Crypto crypto;
	private boolean sema = false;

	/**
	 * Clear folder -> its encrypted folder, filled by the mirror walk.
	 */
	public final HashMap<Path, Path> hm_clearToenc = new HashMap<Path, Path>();

	private Container(String base, String src, long keyid, byte[] encsalt, boolean autosync, Crypto crypto) {
		this.base = base;
		this.src = src;
		this.keyid = keyid;
		this.encsalt = encsalt;
		this.autosync = autosync;
		this.crypto = crypto;
	}

	/**
	 * The container's key is the HMAC, under the master key, of the salt that encsalt decrypts
	 * to. masterCrypto is deinint'ed here.
	 */
	public final static Container make(String base, String src, long keyid, byte[] encsalt, boolean autosync,
			Crypto masterCrypto) {
		Crypto own = new Crypto(masterCrypto.hmac(masterCrypto.ecbDec(encsalt)));
		masterCrypto.deinint();
		return new Container(base, src, keyid, encsalt, autosync, own);
	}

	public String getSourceString() {
		return src;
	}

	public File getSourceFile() {
		return new File(src);
	}

	public String getBaseString() {
		return base;
	}

	public File getBaseFile() {
		return new File(base);
	}

	public boolean isAutosync() {
		return autosync;
	}

	public void setAutosync(boolean autosync) {
		this.autosync = autosync;
	}

	public long keyid() {
		return keyid;
	}

	public byte[] getEncsalt() {
		return encsalt;
	}

	public Crypto crypt() {
		return crypto;
	}

	public void deinint() {
		crypto.deinint();
	}

	public boolean stat(STATUS s) {
		return UIMaker.status(this, s);
	}

	public synchronized boolean sema() {
		return sema;
	}

	/**
	 * Takes the lock.
	 * 
	 * @return false when it is held already
	 */
	public synchronized boolean semaSet() {
		if (sema)
			return false;
		sema = true;
		return true;
	}

	public synchronized void semaClear() {
		sema = false;
	}
}
