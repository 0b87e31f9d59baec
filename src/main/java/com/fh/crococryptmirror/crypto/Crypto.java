package com.fh.crococryptmirror.crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * One AES key, with the operations the key file, the containers and the data files need. Safe to
 * use from several threads.
 */
public class Crypto {
	private final static SecureRandom rand = new SecureRandom();

	private final byte[] key;

	/**
	 * Clear name -> its name hash
	 */
	private final ConcurrentHashMap<String, String> namecache = new ConcurrentHashMap<String, String>();

	public Crypto(byte[] key) {
		this.key = key;
	}

	public final static byte[] randIv(int len) {
		byte[] b = new byte[len];
		rand.nextBytes(b);
		return b;
	}

	/**
	 * AES/ECB of whole 16-byte blocks, no padding.
	 */
	public final byte[] ecbEnc(byte[] in) {
		return ecb(Cipher.ENCRYPT_MODE, in);
	}

	public final byte[] ecbDec(byte[] in) {
		return ecb(Cipher.DECRYPT_MODE, in);
	}

	private final byte[] ecb(int mode, byte[] in) {
		try {
			Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
			c.init(mode, new SecretKeySpec(key, "AES"));
			return c.doFinal(in);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * HMAC-SHA256 under this key.
	 */
	public final byte[] hmac(byte[] in) {
		try {
			Mac m = Mac.getInstance("HmacSHA256");
			m.init(new SecretKeySpec(key, "HmacSHA256"));
			return m.doFinal(in);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The encrypted form of a clear file name: lower case hex of its HMAC, cached until
	 * deinitCacheOnly().
	 */
	public final String nameHash(String name) {
		String hash = namecache.get(name);
		if (hash == null) {
			hash = HexFormat.of().formatHex(hmac(name.getBytes(StandardCharsets.UTF_8)), 0, 16);
			namecache.put(name, hash);
		}
		return hash;
	}

	/**
	 * AES/CTR stream cipher for one file, with its random 16-byte IV.
	 */
	public final Cipher stream(int mode, byte[] iv) {
		try {
			Cipher c = Cipher.getInstance("AES/CTR/NoPadding");
			c.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
			return c;
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Wipes the key; this Crypto is of no use afterwards.
	 */
	public final void deinint() {
		Arrays.fill(key, (byte) 0);
		namecache.clear();
	}

	public final void deinitCacheOnly() {
		namecache.clear();
	}
}
