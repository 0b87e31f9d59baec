package com.fh.crococryptmirror.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

public class Utils {

	/**
	 * The copy buffer of one mirror run, handed to DataFile.
	 */
	private final byte[] buf = new byte[64 * 1024];

	/**
	 * Copies in to out through the buffer; neither is closed.
	 */
	public final void copy(InputStream in, OutputStream out) throws IOException {
		for (int n; (n = in.read(buf)) > 0;)
			out.write(buf, 0, n);
	}

	/**
	 * @return the number of entries of a folder, 0 if none or not a folder
	 */
	public final static int noOfFiles(Path dir) {
		int i = 0;
		try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir)) {
			for (@SuppressWarnings("unused") Path p : ds)
				i++;
		} catch (Exception e) {
			return 0;
		}
		return i;
	}

	/**
	 * @return true for a link (symbolic link or junction)
	 */
	public final static boolean isJunction(Path p) {
		return Files.isSymbolicLink(p);
	}

	/**
	 * Deletes a file or a folder with all it holds; links are deleted, not followed.
	 */
	public final static void deltree(Path p) {
		try {
			Files.walkFileTree(p, new SimpleFileVisitor<Path>() {
				@Override
				public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
					Files.delete(file);
					return FileVisitResult.CONTINUE;
				}

				@Override
				public FileVisitResult postVisitDirectory(Path dir, IOException e) throws IOException {
					Files.delete(dir);
					return FileVisitResult.CONTINUE;
				}
			});
		} catch (Exception e) {
			U.p(e);
		}
	}
}
