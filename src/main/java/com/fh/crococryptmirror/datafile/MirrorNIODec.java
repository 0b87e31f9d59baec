package com.fh.crococryptmirror.datafile;

import com.fh.crococryptmirror.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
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
		for (DataFile df : DataFile.list(c, encdir)) {
			File clr = new File(clrdir, df.h.getNameString());
			if (df.h.isDir()) {
				clr.mkdir();
				decList(c, df.f.getParentFile().toPath(), clr);
			} else {
				try (InputStream in = df.content(c); OutputStream out = new FileOutputStream(clr)) {
					utils.copy(in, out);
				}
			}
			clr.setLastModified(df.h.getModified());
		}
	}
}
