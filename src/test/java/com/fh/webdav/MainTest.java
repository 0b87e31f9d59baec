/*
 * Mirrors a small tree with one subfolder into a container, starts the WebDAV server on it and
 * checks three requests. A Depth 1 PROPFIND of the root lists a.txt and sub by clear name. A GET
 * of a nested file returns its clear content, and an unknown name gives 404.
 */
package com.fh.webdav;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fh.crococryptmirror.Fixture;
import com.fh.crococryptmirror.crypto.ContainerStore;
import com.fh.crococryptmirror.datafile.Container;
import com.fh.crococryptmirror.datafile.MirrorNIOEnc;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Mirrors a small tree into a container and reads it back over WebDAV.
 */
class MainTest {
	@TempDir
	File tmp;

	private final HttpClient hc = HttpClient.newHttpClient();

	@Test
	void servesContainer() throws Exception {
		Fixture.unlocked();
		File src = new File(tmp, "src"), sub = new File(src, "sub"), dest = new File(tmp, "dest");
		// Both calls must create their folders, so a leftover folder fails the test early.
		assertTrue(sub.mkdirs() && dest.mkdir());
		Files.writeString(new File(src, "a.txt").toPath(), "a");
		Files.writeString(new File(sub, "b.txt").toPath(), "clear b");
		Fixture.container(src, dest);
		Container c = ContainerStore.load(dest.getCanonicalPath());
		new MirrorNIOEnc(true).main(c, null, false);

		// start returns the port the system picked, which becomes the base URL.
		String url = "http://localhost:" + new Main().start(c);
		// Depth 1 asks for the root and its direct children.
		String list = send(HttpRequest.newBuilder(URI.create(url + "/")).header("Depth", "1")
				.method("PROPFIND", BodyPublishers.noBody())).body();
		assertTrue(list.contains("<D:displayname>a.txt<") && list.contains("<D:displayname>sub<"), list);
		// Resolving the nested path goes through the sub folder's entry before decrypting b.txt.
		assertEquals("clear b", send(HttpRequest.newBuilder(URI.create(url + "/sub/b.txt"))).body());
		// An unknown name must give 404, not an empty listing.
		assertEquals(404, send(HttpRequest.newBuilder(URI.create(url + "/nothere"))).statusCode());
	}

	private final HttpResponse<String> send(HttpRequest.Builder b) throws Exception {
		return hc.send(b.build(), BodyHandlers.ofString());
	}
}
