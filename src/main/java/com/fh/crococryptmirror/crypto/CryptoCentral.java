package com.fh.crococryptmirror.crypto;

import com.fh.crococryptmirror.ui.Resource;
import com.fh.crococryptmirror.utils.Ini;
import com.fh.crococryptmirror.utils.P;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Holds the master key, unlocked at start. The key file keeps P.keyid, a salt, and the master key
 * encrypted with AES/GCM (P.iv, P.mk) under a PBKDF2 key of the password; a wrong password fails
 * GCM's tag.
 */
public class CryptoCentral {
	public static long KEYID = 0;

	private static byte[] master = null;

	private final static int ITERATIONS = 100000;

	/**
	 * @return a new Crypto on the master key; the caller deinints it
	 */
	public final static Crypto getCrypto() {
		return new Crypto(master.clone());
	}

	/**
	 * Unlocks the master key of the key file.
	 * 
	 * @return false for a wrong password
	 */
	public final static boolean unlock(char[] pw) {
		Ini kf = Resource.getKeyfile();
		try {
			master = gcm(Cipher.DECRYPT_MODE, pw, kf.getB64(P.salt), kf.getB64(P.iv), kf.getB64(P.mk));
			KEYID = kf.getLong(P.keyid);
			return true;
		} catch (GeneralSecurityException e) {
			return false;
		}
	}

	/**
	 * Writes the key file for a password. On first start this makes the master key and KEYID;
	 * later the unlocked ones are kept.
	 * 
	 * @return true when saved
	 */
	public final static boolean createpwsilent(char[] pw) {
		Ini kf = Resource.getKeyfile();
		if (master == null) {
			master = Crypto.randIv(32);
			KEYID = new SecureRandom().nextLong();
			kf.set(P.keyid, KEYID);
		}
		byte[] salt = Crypto.randIv(16), iv = Crypto.randIv(12);
		try {
			kf.setB64(P.mk, gcm(Cipher.ENCRYPT_MODE, pw, salt, iv, master));
		} catch (GeneralSecurityException e) {
			e.printStackTrace();
			return false;
		}
		kf.setB64(P.salt, salt);
		kf.setB64(P.iv, iv);
		return kf.save();
	}

	private final static byte[] gcm(int mode, char[] pw, byte[] salt, byte[] iv, byte[] in)
			throws GeneralSecurityException {
		byte[] k = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
				.generateSecret(new PBEKeySpec(pw, salt, ITERATIONS, 256)).getEncoded();
		Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
		c.init(mode, new SecretKeySpec(k, "AES"), new GCMParameterSpec(128, iv));
		return c.doFinal(in);
	}
}
