/*
 * Checks the registry of containers. Registered containers come back from the list file after
 * init, are found by base File or base string, and appear URL-encoded on the container page.
 * Removing one drops it from the saved list. Folders without a container file, listed paths that
 * no longer exist and containers whose source is gone are not loaded, and each leaves a message.
 */
package com.fh.crococryptmirror.crypto;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fh.crococryptmirror.Fixture;
import com.fh.crococryptmirror.datafile.Container;
import com.fh.crococryptmirror.ui.Resource;
import com.fh.crococryptmirror.ui.T;
import com.fh.crococryptmirror.utils.Utils;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ContainerStoreTest {
	@TempDir
	Path tmp;

	@Test
	public void registeredContainersReloadListAndGo() throws Exception {
		Fixture.unlocked();
		File src = Files.createDirectories(tmp.resolve("my src")).toFile();
		File base1 = tmp.resolve("c1").toFile(), base2 = tmp.resolve("c2").toFile();
		ContainerStore.registerNew(Fixture.container(src, base1));
		ContainerStore.registerNew(Fixture.container(src, base2));

		// the list file brings them back
		Resource.getContainer().load();
		// init rebuilds the registry from the list just reloaded from disk.
		ContainerStore.init();
		Container c1 = ContainerStore.getContainerFromBase(base1);
		Container c2 = ContainerStore.getContainerFromBase(base2);
		// Lookup by File and by base string must give the very same object, not an equal copy.
		assertSame(c1, ContainerStore.getContainerFromBase(c1.getBaseString()));
		String page = T.MENU_container.val();
		assertTrue(page.contains(URLEncoder.encode(c1.getBaseString(), "UTF-8")), page);
		assertTrue(page.contains(URLEncoder.encode(c2.getBaseString(), "UTF-8")), page);

		// as DeleteContainer does
		Utils.deltree(base2.toPath());
		ContainerStore.remove(c2);
		assertFalse(base2.exists());
		// The list is reloaded from disk so the asserts check what remove saved.
		Resource.getContainer().load();
		assertFalse(Resource.getContainer().contains(c2.getBaseString()));
		assertTrue(Resource.getContainer().contains(c1.getBaseString()));
	}

	@Test
	public void foldersThatDoNotLoad() throws Exception {
		Fixture.unlocked();
		File src = Files.createDirectories(tmp.resolve("src")).toFile();
		File base = tmp.resolve("c").toFile(), plain = tmp.resolve("plain").toFile();
		plain.mkdir();
		ContainerStore.registerNew(Fixture.container(src, base));
		// A folder without a container file loads as null.
		assertNull(ContainerStore.load(plain.getCanonicalPath()));

		String gone = tmp.resolve("gone").toString();
		// A listed path that doesn't exist should produce the no-container message during init.
		Resource.getContainer().add(gone);
		Resource.getContainer().save();
		// src is empty, so delete removes it, and the registered container at base then has no
		// source.
		src.delete();
		ContainerStore.init();
		assertNull(ContainerStore.getContainerFromBase(base));
		assertTrue(ContainerStore.notloaded_messages.contains(T.Load_nocontainer.msg(gone)));
		assertTrue(ContainerStore.notloaded_messages.contains(T.Load_nosource.msg(base.getCanonicalPath())));
	}
}
