/*
 * Serves one container read-only over WebDAV on the loopback address, mapping each URL path
 * segment to a clear name and streaming decrypted content. Each request walks the path from the
 * container's base folder with DataFile.find, one segment at a time. GET on a file streams its
 * content. GET on a folder returns an HTML list of links. PROPFIND returns a multistatus XML
 * document for the resource and, unless Depth is 0, for its children. OPTIONS advertises the three
 * methods, and any other method gets 405.
 */
package com.fh.webdav;

import com.fh.crococryptmirror.datafile.Container;
import com.fh.crococryptmirror.datafile.CryptHeader;
import com.fh.crococryptmirror.datafile.DataFile;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * A read-only WebDAV server on localhost that serves the clear names and contents of a container.
 */
public class Main {
	private final static DateTimeFormatter DATE = DateTimeFormatter.RFC_1123_DATE_TIME.withZone(ZoneOffset.UTC);

	/**
	 * Starts the server on a free port; its daemon threads run until the program quits.
	 * 
	 * @return the port
	 */
	public int start(final Container c) throws IOException {
		// Port 0 has the system pick a free port, which is read back once the server is running
		// and returned to the caller.
		final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", new HttpHandler() {
			// The exchange is closed in finally, so a request still ends when serve throws partway
			// through.
			public void handle(HttpExchange ex) throws IOException {
				try {
					serve(c, ex);
				} finally {
					ex.close();
				}
			}
		});
		// Daemon threads keep the pool from holding the JVM open once the rest of the program has
		// ended.
		ThreadFactory daemon = new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r);
				t.setDaemon(true);
				return t;
			}
		};
		server.setExecutor(Executors.newCachedThreadPool(daemon));
		// the dispatcher thread takes the daemon flag of the thread that starts the server
		daemon.newThread(new Runnable() {
			public void run() {
				server.start();
			}
		}).start();
		return server.getAddress().getPort();
	}

	private final static void serve(Container c, HttpExchange ex) throws IOException {
		String m = ex.getRequestMethod();
		boolean pf = m.equals("PROPFIND");
		if (m.equals("OPTIONS")) {
			ex.getResponseHeaders().set("DAV", "1");
			ex.getResponseHeaders().set("Allow", "OPTIONS, PROPFIND, GET");
			ex.sendResponseHeaders(200, -1);
			return;
		}
		if (!pf && !m.equals("GET")) {
			ex.sendResponseHeaders(405, -1);
			return;
		}
		File base = c.getBaseFile();
		Path encdir = base.toPath();
		// A request for "/" keeps this header, built from the base folder's modification time and
		// name, and keeps the base folder as the folder to list.
		CryptHeader h = new CryptHeader(true, true, 0, base.lastModified(), base.getName());
		DataFile df = null;
		String href = "/";
		// getPath() is the URL-decoded path; clear names hold no "/"
		for (String s : ex.getRequestURI().getPath().split("/")) {
			if (s.length() == 0)
				continue;
			// Each segment is looked up in the current encrypted folder; an unknown name ends the
			// request with 404.
			df = DataFile.find(encdir, s, c);
			if (df == null) {
				ex.sendResponseHeaders(404, -1);
				return;
			}
			h = df.h;
			// A found folder's children are looked up in the parent folder of its data file.
			// Example: for /sub/b.txt, "sub" is found in the base folder, href becomes "/sub/",
			// and "b.txt" is then looked up in sub's folder, giving href "/sub/b.txt".
			encdir = h.isDir() ? df.f.getParentFile().toPath() : null;
			href += enc(s) + (h.isDir() ? "/" : "");
		}
		if (!pf && !h.isDir()) {
			// In sendResponseHeaders a length of -1 means no body, while 0 would mean a chunked
			// body, so an empty file is sent as -1.
			ex.sendResponseHeaders(200, h.getSize() == 0 ? -1 : h.getSize());
			try (InputStream in = df.content(c)) {
				in.transferTo(ex.getResponseBody());
			}
			return;
		}
		StringBuilder sb = new StringBuilder();
		if (pf)
			prop(sb, href, h);
		// PROPFIND with Depth 0 describes only the resource itself; any other Depth, or a GET on a
		// folder, also covers each child.
		if (h.isDir() && !(pf && "0".equals(ex.getRequestHeaders().getFirst("Depth"))))
			for (DataFile k : DataFile.list(c, encdir)) {
				String kh = href + enc(k.h.getNameString()) + (k.h.isDir() ? "/" : "");
				if (pf)
					prop(sb, kh, k.h);
				else
					sb.append("<a href=\"" + kh + "\">" + esc(k.h.getNameString()) + "</a><br>\n");
			}
		byte[] b = (pf ? "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<D:multistatus xmlns:D=\"DAV:\">" + sb
				+ "</D:multistatus>" : "<html><body>\n" + sb + "</body></html>").getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", pf ? "application/xml; charset=utf-8" : "text/html; charset=utf-8");
		// 207 is WebDAV's Multi-Status code for a multistatus body.
		ex.sendResponseHeaders(pf ? 207 : 200, b.length);
		ex.getResponseBody().write(b);
	}

	private final static void prop(StringBuilder sb, String href, CryptHeader h) {
		sb.append("<D:response><D:href>" + href + "</D:href><D:propstat><D:prop><D:displayname>"
				+ esc(h.getNameString()) + "</D:displayname><D:resourcetype>"
				+ (h.isDir() ? "<D:collection/>" : "") + "</D:resourcetype>");
		// Folders get no content length, only the collection resource type.
		if (!h.isDir())
			sb.append("<D:getcontentlength>" + h.getSize() + "</D:getcontentlength>");
		sb.append("<D:getlastmodified>" + DATE.format(Instant.ofEpochMilli(h.getModified()))
				+ "</D:getlastmodified></D:prop><D:status>HTTP/1.1 200 OK</D:status></D:propstat></D:response>\n");
	}

	private final static String enc(String s) {
		// URLEncoder writes a space as "+", which a URL path reads as a literal plus, so "a b.txt"
		// becomes "a%20b.txt".
		return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
	}

	private final static String esc(String s) {
		// "&" is replaced first; otherwise the "&" in "&lt;" would be escaped again, giving
		// "&amp;lt;".
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
