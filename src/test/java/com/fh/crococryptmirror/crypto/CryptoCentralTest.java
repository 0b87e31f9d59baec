/*
 * Checks the master-key password. Unlock succeeds only with the current password, and setting a
 * new password keeps the key id. A container mirrored before the change still decrypts under the
 * new password to the original content.
 */
package com.fh.crococryptmirror.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fh.crococryptmirror.Fixture;
import com.fh.crococryptmirror.datafile.Container;
import com.fh.crococryptmirror.datafile.MirrorNIODec;
import com.fh.crococryptmirror.datafile.MirrorNIOEnc;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class CryptoCentralTest {

	@Test
	public void passwordUnlocksAndChangesWhileContainersStayReadable(@TempDir Path tmp) throws Exception {
		assertTrue(CryptoCentral.createpwsilent("first password".toCharArray()));
		assertTrue(CryptoCentral.unlock("first password".toCharArray()));
		// A wrong password must give false.
		assertFalse(CryptoCentral.unlock("wrong password".toCharArray()));
		long keyid = CryptoCentral.KEYID;

		Path src = tmp.resolve("src"), base = tmp.resolve("base");
		Fixture.write(src.resolve("f.txt"), "content");
		Fixture.container(src.toFile(), base.toFile());
		// The container is encrypted while the first password is in force.
		new MirrorNIOEnc(true).main(ContainerStore.load(base.toString()), null, false);

		// change password, as UIMaker's keyfile_changepw does once PWTriggerChange checked the old one
		assertTrue(CryptoCentral.createpwsilent("second password".toCharArray()));
		assertFalse(CryptoCentral.unlock("first password".toCharArray()));
		assertTrue(CryptoCentral.unlock("second password".toCharArray()));
		assertEquals(keyid, CryptoCentral.KEYID);

		Container c = ContainerStore.load(base.toString());
		// A decrypting container is made over the same base, key id and salt, writing into "out".
		Container dec = Container.make(c.getBaseString(), tmp.resolve("out").toString(), c.keyid(), c.getEncsalt(),
				false, CryptoCentral.getCrypto());
		new MirrorNIODec(false).main(dec, null);
		assertEquals("content", Files.readString(tmp.resolve("out/f.txt")));
	}
}
