package com.fh.crococryptmirror;

import com.fh.crococryptmirror.crypto.ContainerStore;
import com.fh.crococryptmirror.crypto.Crypto;
import com.fh.crococryptmirror.crypto.CryptoCentral;
import com.fh.crococryptmirror.ui.Resource;
import com.fh.crococryptmirror.utils.Ini;
import com.fh.crococryptmirror.utils.P;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.TreeMap;

/**
 * Test helper: a master key, a container made as CreateContainer makes it, and trees of files.
 */
public class Fixture {

	/**
	 * Unlocks a master key: makes one on first use.
	 */
	public static void unlocked() {
		if (Resource.getKeyfile().getString(P.mk) == null || !CryptoCentral.unlock("test password".toCharArray()))
			CryptoCentral.createpwsilent("test password".toCharArray());
	}

	/**
	 * Writes dest/.container for src as CreateContainer does.
	 */
	public static Ini container(File src, File dest) throws IOException {
		dest.mkdirs();
		Ini container = new Ini(ContainerStore.containerFile(dest));
		Crypto cryo = CryptoCentral.getCrypto();
		container.setB64(P.s, cryo.ecbEnc(Crypto.randIv(16)));
		container.set(P.src, src.getCanonicalPath());
		container.set(P.keyid, CryptoCentral.KEYID);
		container.set(P.autosync, 0);
		container.save();
		cryo.deinint();
		return container;
	}

	public static void write(Path f, String text) throws IOException {
		Files.createDirectories(f.getParent());
		Files.write(f, text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * @return relative path below root -> a file's modified time and content, or "dir"
	 */
	public static TreeMap<String, String> tree(Path root) throws IOException {
		TreeMap<String, String> m = new TreeMap<String, String>();
		for (Path p : (Iterable<Path>) Files.walk(root).skip(1)::iterator) {
			String v = "dir";
			if (!Files.isDirectory(p))
				v = Files.getLastModifiedTime(p).toMillis() + new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
			m.put(root.relativize(p).toString(), v);
		}
		return m;
	}
}
