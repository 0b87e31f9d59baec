package com.fh.crococryptmirror.datafile;

import com.fh.crococryptmirror.utils.U;
import com.fh.crococryptmirror.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;

/**
 * Decrypts a container: rebuilds its folders and files by their clear names, with their modified
 * times, under the container's source folder.
 */
public class MirrorNIODec {

	final private Utils utils = new Utils();

	/**
	 * @param sync
	 *            DecryptContainer passes false: entries of the target that the container lacks are
	 *            left alone.
	 */
	public MirrorNIODec(boolean sync) {
		super();
	}

	/**
	 * @return the elapsed time in milliseconds
	 */
	public final long main(Container c, StatusUpdate status) throws Exception {
		long l = System.currentTimeMillis();
		File dst = c.getSourceFile();
		dst.mkdirs();
		decList(c, c.getBaseFile().toPath(), dst);
		c.crypt().deinitCacheOnly();
		return System.currentTimeMillis() - l;
	}

	private final void decList(Container c, Path encdir, File clrdir) throws Exception {
		try (DirectoryStream<Path> ds = Files.newDirectoryStream(encdir)) {
			for (Path path : ds) {
				String n = path.getFileName().toString();
				if (n.equals(".x") || n.equalsIgnoreCase(".container"))
					continue;
				boolean dir = Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS);
				try {
					DataFile df = DataFile.read2(c, dir ? path.resolve(".x").toFile() : path.toFile());
					File clr = new File(clrdir, df.h.getNameString());
					if (dir) {
						clr.mkdir();
						decList(c, path, clr);
					} else {
						try (InputStream in = df.content(c); OutputStream out = new FileOutputStream(clr)) {
							for (int r; (r = in.read(utils.buf)) > 0;)
								out.write(utils.buf, 0, r);
						}
					}
					clr.setLastModified(df.h.getModified());
				} catch (Exception e) {
					System.err.println("Decrypt failed at " + path);
					U.p(e);
				}
			}
		}
	}
}
