/*
 * Checks that mirroring and then decrypting gives back the source tree, with the same names,
 * modified times and contents, both after a first run and after changes. Between the runs it
 * checks that the container shows no clear names or text and that each data file has a supported
 * header.
 */
package com.fh.crococryptmirror.datafile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fh.crococryptmirror.Fixture;
import com.fh.crococryptmirror.crypto.ContainerStore;
import com.fh.crococryptmirror.crypto.CryptoCentral;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class MirrorTest {
	@TempDir
	Path tmp;

	/**
	 * Mirrors src, decrypts the container into a new folder and compares it with src.
	 */
	private void mirrorAndCompare(Container c, Path src, String into) throws Exception {
		// Each call mirrors the current source state into the same container, so the second call
		// has to carry changes over from the first.
		new MirrorNIOEnc(true).main(c, null, false);
		Path out = tmp.resolve(into);
		Container dec = Container.make(c.getBaseString(), out.toString(), c.keyid(), c.getEncsalt(), false,
				CryptoCentral.getCrypto());
		new MirrorNIODec(false).main(dec, null);
		// tree maps paths to modified time plus content, so a wrong timestamp fails the compare as
		// surely as wrong content.
		assertEquals(Fixture.tree(src), Fixture.tree(out));
	}

	@Test
	public void mirrorThenDecryptGivesTheSourceBackAfterEachChange() throws Exception {
		Fixture.unlocked();
		Path src = tmp.resolve("src"), base = tmp.resolve("base");
		Fixture.write(src.resolve("top.txt"), "top secret");
		Fixture.write(src.resolve("a/b/deep.txt"), "deep");
		Fixture.write(src.resolve("a/gone.txt"), "gone");
		Fixture.write(src.resolve("old/x.txt"), "x");
		Fixture.container(src.toFile(), base.toFile());
		Container c = ContainerStore.load(base.toFile().getCanonicalPath());
		mirrorAndCompare(c, src, "out1");

		// no clear name or content shows in the container, and each entry's header is supported
		try (Stream<Path> all = Files.walk(base).skip(1)) {
			for (Path p : (Iterable<Path>) all::iterator) {
				String n = p.getFileName().toString();
				// Encrypted names must not leak the source names: no "txt" suffix and none of the
				// folder names a, b or old.
				assertFalse(n.contains("txt") || n.equals("a") || n.equals("b") || n.equals("old"), n);
				if (Files.isRegularFile(p) && !n.equals(".container")) {
					// ISO-8859-1 maps each byte to one char, so any byte sequence decodes and the
					// search for "secret" sees the raw bytes.
					assertFalse(new String(Files.readAllBytes(p), StandardCharsets.ISO_8859_1).contains("secret"));
					assertTrue(DataFile.readHeader(p.toFile()).isSupported(), n);
				}
			}
		}

		// change, add and delete in the source
		Fixture.write(src.resolve("top.txt"), "changed");
		// The decrypted top.txt must carry this exact modified time to match the source tree.
		Files.setLastModifiedTime(src.resolve("top.txt"), FileTime.fromMillis(1000000000000L));
		Fixture.write(src.resolve("a/new.txt"), "new");
		Fixture.write(src.resolve("newdir/n.txt"), "n");
		// After the second run, deleted files and folders must be gone from the decrypted output
		// too.
		Files.delete(src.resolve("a/gone.txt"));
		Files.delete(src.resolve("old/x.txt"));
		// Files.delete removes only an empty folder, so "old" is deleted after its only file.
		Files.delete(src.resolve("old"));
		mirrorAndCompare(c, src, "out2");
	}
}
