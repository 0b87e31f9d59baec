/*
 * Checks that Launcher.link runs actions and switches pages. An action link names the action,
 * followed after "###" by the container's URL-encoded base path. A page link sets Launcher.page to
 * the page it names.
 */
package com.fh.crococryptmirror;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fh.crococryptmirror.crypto.ContainerStore;
import com.fh.crococryptmirror.datafile.Container;
import com.fh.crococryptmirror.ui.T;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class LauncherTest {

	@Test
	public void linksRunActionsOrShowPages(@TempDir Path tmp) throws Exception {
		Fixture.unlocked();
		// A space, an umlaut and an ampersand in the base name check that the encoded base path in
		// the link decodes back to the registered container.
		File base = tmp.resolve("c ä&1").toFile();
		ContainerStore.registerNew(Fixture.container(Files.createDirectories(tmp.resolve("src")).toFile(), base));
		Container c = ContainerStore.getContainerFromBase(base);

		Launcher.link("?|?container_autosync###" + URLEncoder.encode(c.getBaseString(), "UTF-8"));
		assertTrue(c.isAutosync());
		// Loading the container again from disk checks that the autosync change was saved, not
		// only set in memory.
		assertTrue(ContainerStore.load(c.getBaseString()).isAutosync());

		Launcher.link("?|?about");
		assertEquals(T.MENU_about, Launcher.page);
		Launcher.link("?|?container");
		assertEquals(T.MENU_container, Launcher.page);
	}
}
