package com.fh.crococryptmirror.datafile;

import com.fh.crococryptmirror.CrococryptMirror;
import com.fh.crococryptmirror.Launcher;
import com.fh.crococryptmirror.utils.FileTimestamp;
import com.fh.crococryptmirror.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileAttribute;
import java.util.HashMap;
import java.util.HashSet;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * This class performs the actual mirroring of files.
 * 
 * It performs the clear-to-enc maping files and calls the DataFile class to
 * create enc-to-file mappings.
 * 
 * All done using NIO
 * 
 */

/* To ensure maximal encryption the following is necessary:

Crypto to all files and directories unless:
. For containers: Protect "Crococrypt" and ".container" and 
.. For source and destination, hide the ".x" file in every folder
 */

public class MirrorNIOEnc {

	/**
	 * The flag decides whether stale encrypted entries get removed: after each directory walk, and
	 * also when the source directory is empty.
	 */
	public MirrorNIOEnc(boolean sync) {
		this.sync = sync;
	}

	private String src, dst;
	private Container c;
	private long sum = 0;

	private boolean sync = false;

	final private Utils utils = new Utils();

	/**
	 * Entries are matched by the exact, case-sensitive path string, so a listed path is skipped
	 * only when spelled exactly as listed.
	 */
	private static HashMap<String, String> exceps = new HashMap<String, String>();
	private static String[] exceptionlist = new String[] {
			"E:\\System Volume Information", "E:\\RECYCLER",
			"C:\\System Volume Information", "C:\\RECYCLER",
			"C:\\pagefile.sys", "C:\\hiberfil.sys" };
	static {
		for (int i = 0; i < exceptionlist.length; i++) {
			exceps.put(exceptionlist[i], "0");
		}
	}
	static private final FileAttribute<?>[] emptyattr = new FileAttribute[0];

	/**
	 * Returns false only for an exact listed path; every other entry, including children of listed
	 * paths reached another way, passes.
	 */
	private static boolean okay(String key) {
		return (!exceps.containsKey(key));
	}

	private Path curSrc = null;
	private int curNoof = 0;

	private StatusUpdate status;
	private boolean dostatus = false;

	/**
	 * @param cont
	 *            the container to mirror
	 * @param status
	 *            receives progress and summary updates, may be null
	 * @param container_dest_created
	 *            in some cases the container directory has to be marked as new
	 * @return the elapsed time in milliseconds, or -1 if nothing was done
	 * @throws Exception
	 */
	public final long main(Container cont, StatusUpdate status,
			boolean container_dest_created) throws Exception {
		if (status != null) {
			this.status = status;
			dostatus = true;
		}

		c = cont;

		src = cont.getSourceString();
		dst = cont.getBaseString();

		// A missing or empty source or base ends the run before anything on disk is touched.
		if (src == null || dst == null || src.length() == 0
				|| dst.length() == 0)

			return -1;

		long l = System.currentTimeMillis();

		Path s = Paths.get(src);
		Path d = Paths.get(dst);

		if (!Files.exists(s, LinkOption.NOFOLLOW_LINKS))
			return -1;

		if (dostatus && status.wantsSummary())
			status.receiveLatestMessageSummary(src + " > " + dst);

		// When the destination directory is missing, the whole run behaves as if every directory
		// were new, and no existing mappings are looked up.
		boolean ex = Files.isDirectory(d, LinkOption.NOFOLLOW_LINKS);
		if (!ex)
			container_dest_created = true; // ! otherwise existing .x files
		// will be overwritten

		// TODO Target is a file: EXCEPTION!

		Files.createDirectories(d, emptyattr);

		// copyList is entered only when this count is positive, so it is never zero when used as
		// the divisor for progress.
		curNoof = Utils.noOfFiles(s);

		if (curNoof > 0) {
			curSrc = s;
			// Maps each clear directory to its encrypted directory; the sync step at the end of
			// copyList looks up its own destination here.
			c.hm_clearToenc.put(s, d);
			copyList(s, container_dest_created);
		} else {
			// An empty source still has stale encrypted entries removed.
			if (sync)
				sync(s, d);
		}
		cont.crypt().deinitCacheOnly();
		return System.currentTimeMillis() - l;
	}

	/**
	 * @param thesrc
	 * @param hasjustbeencreated
	 *            Every new directory created needs a .x file mapping it This
	 *            parameter is true if this a dir has been created by
	 *            DataFile.write
	 */
	private final void copyList(Path thesrc, boolean hasjustbeencreated) {
		// Becomes true only when at least one file was encrypted in this directory, which gates
		// the summary message.
		boolean doneit = false;

		// Todo if a folder is filtered, does it keep its data?

		int noof = Utils.noOfFiles(thesrc);
		sum += noof;
		int countFiles = 0;

		try (DirectoryStream<Path> directoryStream = Files
				.newDirectoryStream(thesrc)) {
			for (Path path : directoryStream) {
				// Counted before any skip, so junctions and missing entries still advance the
				// progress count.
				countFiles++;
				String strtmp = path.toString();
				File filetmp = path.toFile();

				// Entries flagged by Utils.isJunction are never mirrored or descended into.
				if (Utils.isJunction(path))
					continue;
				if (!filetmp.exists())
					continue;

				boolean newjustcreated = false;

				if (Files.isDirectory(path)) { // Directory

					if (okay(strtmp)) {
						DataFile df = null;

						// A directory created during this run cannot hold a mapping yet, so the
						// lookup is skipped.
						if (!hasjustbeencreated)
							df = DataFile.getRead(filetmp, c);

						Path goal = null;

						if (df == null) { // No mapping
							newjustcreated = true;
							try {
								goal = Paths.get(DataFile.write(c, filetmp,
										utils, status).getParentFile()
										.getAbsolutePath());
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else {
							// A mapping that records a file, while the source is now a directory,
							// is deleted and replaced with a directory mapping.
							if (!df.h.isDir()) {
								df.f.delete();
								df = null;
								newjustcreated = true;
								try {
									goal = Paths.get(DataFile
											.write(c, filetmp, utils, status)
											.getParentFile().getAbsolutePath());
								} catch (Exception e) {
									e.printStackTrace();
								}
							} else {
								// exists
								goal = Paths.get(df.f.getParentFile()
										.getAbsolutePath());
							}
						}

						// The entry exists only while this subdirectory is being walked, so the
						// map holds only the current chain of directories.
						c.hm_clearToenc.put(path, goal);
						copyList(path, newjustcreated);
						c.hm_clearToenc.remove(path);
					}

				} else { // File

					if (filetmp.isFile() && okay(strtmp)) {
						// Check if file is already in map
						DataFile df = null;
						if (!hasjustbeencreated)
							df = DataFile.getRead(filetmp, c);

						Path tmpdest = null;
						if (df != null) {
							tmpdest = Paths.get(df.f.getAbsolutePath());

							/*
							 * Check if the directory
							 * "is" a file -
							 * somehow deal with
							 * that
							 */

							if (df.h.isDir()) { // If this is the case,
												// remove stuff and go for
												// a file instead
								Utils.deltree(tmpdest.getParent());
								tmpdest = null;
								df = null;
							}

							/*
							 * ;) Note: .x is something special. If it was
							 * formerly a directory, the above function checks and
							 * possibly deletes the stored directory. Else,
							 * everything stays the same. Fine =)
							 */
						}

						// Only re-encrypt if modification time or size differ
						boolean checker = true;
						try {
							// The file is skipped only when both timestamp and size match. If
							// either read throws, checker stays true and the file is encrypted
							// again.
							if (df != null
									&& df.h.getModified() == FileTimestamp
											.lastModi(path)
									&& df.h.getSize() == Files.size(path))
								checker = false;
						} catch (Exception e) {
							System.out.println("ERROR244: " + strtmp + "\n");
						}

						if (checker) {
							doneit = true;
							File dstwrite = null;
							try {
								// An existing mapping is encrypted again into the same encrypted
								// file; otherwise a new mapping is created.
								if (df != null) {
									dstwrite = df.encwrite(c, filetmp,
											tmpdest.toFile(), utils);
								} else {
									dstwrite = DataFile.write(c, filetmp,
											utils, status);
								}
							} catch (Exception e) {
								System.err.println(e.getMessage() + " at "
										+ filetmp);
							}

							// Null means the write either threw or returned nothing. The dialog is
							// posted to the event thread so the walk continues.
							if (dstwrite == null) {
								// FAIL.
								System.err.println(c
										.getBaseString() + " not: "
										+ filetmp);

								if (CrococryptMirror.FHMODE)
									SwingUtilities.invokeLater(new Runnable() {
										@Override
										public void run() {
											JOptionPane.showMessageDialog(
													Launcher.frame(),
													c.getBaseString()
															+ " not: "
															+ filetmp);
										}
									});

							}
						}

					}
				}
				// Progress is reported only for the top-level directory, compared by identity.
				// Example: 3 of 12 entries gives 3*100/12 = 25.
				if (thesrc == curSrc) {
					if (dostatus) {
						if (status.wantsProgress()) {
							status.receiveLatestProgress(countFiles * 100
									/ curNoof);
						}
					}
				}
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}

		if (doneit && dostatus && status.wantsSummary())
			status.receiveLatestMessageSummary(thesrc + " > " + dst);

		/*
		 * Additional logic to add files to dest that have been added to source
		 * without dest knowing it.
		 */
		if (sync) {
			if (!hasjustbeencreated) {
				// The encrypted directory should hold one entry per source entry plus its .x file.
				// Example: 5 source entries expect 6, and any other count triggers sync.
				if (countFiles + 1 != Utils.noOfFiles(c.hm_clearToenc
						.get(thesrc))) {
					sync(thesrc, c.hm_clearToenc.get(thesrc));
				}
			}
		}
	}

	/**
	 * sync(.,.) Based on copyList:
	 * 
	 * Should: - Create .x if not present - Always check if whether the dest's
	 * files are present in src or not.
	 * 
	 * Create a list of files from the dest.
	 * 
	 * For each item, check if exists in source
	 * 
	 * Combine with local file lists?
	 * 
	 * NOTE: .x should always be last in file lists. Hm yes.
	 * 
	 * Needs only be done if: - !hasjustbeencreated - encpath file count + 1 !=
	 * files in clearpath
	 * 
	 */

	/**
	 * @param dirsrc
	 * @param dirdst
	 *            The sync functions go through all directories and corresponds
	 *            with the (numerically present) source files. So: Check if this
	 *            source file exists. If not, delete.
	 */
	final private void sync(Path dirsrc, Path dirdst) {

		// Keyed by clear name, these keep the first encrypted entry seen for each name, with its
		// timestamp and encrypted name, so duplicates can be found.
		final HashSet<String> allfiles = new HashSet<String>();
		final HashMap<String, Long> files2dates = new HashMap<String, Long>();
		final HashMap<String, String> files2encfiles = new HashMap<String, String>();

		try (DirectoryStream<Path> directoryStream = Files
				.newDirectoryStream(dirdst)) {

			Path curDir = dirsrc;

			// TODO The following is too complicated

			for (Path path : directoryStream) {

				// .x and .container hold metadata rather than mapped entries. .x is matched
				// case-sensitively, .container is not.
				if (path.getFileName().toString().equals(".x")
						|| path.toFile().getName()
								.equalsIgnoreCase(".container"))
					continue;

				// THIS IS BASICALLY READ
				DataFile df = null;
				File tmp = path.toFile();

				try {
					if (Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
						// A directory's mapping is read from the .x file inside it.
						df = DataFile.read2(c, path.resolve(".x").toFile());
					} else {

						// Files of 10 bytes or less are deleted without being read.
						if (tmp.exists() && tmp.length() <= 10) {
							// Too small to be a valid encrypted file
							// TODO test thoroughly
							tmp.delete();
							System.err.println("Sync ExceptionB at " + path);
							continue;
						}

						df = DataFile.read2(c, tmp);
					}

				} catch (Exception e) {
					System.err.println("Sync ExceptionA at " + path + " with "
							+ e.getMessage());
				}

				// Entries whose mapping cannot be read are deleted. File.delete removes a
				// directory only when it is empty.
				if (df == null) {
					path.toFile().delete();
					System.err.println("Sync ExceptionC at " + path);
					continue;
				}

				// If file exists, good

				final String chk2x = df.h.getNameString();
				final Path comp = curDir.resolve(chk2x);

				// A clear name missing from the source means its encrypted entry is stale and is
				// removed, as a whole tree for directories.
				if (!Files.exists(comp, LinkOption.NOFOLLOW_LINKS)) {

					// Delete
					if (Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS))
						Utils.deltree(path);
					else if (!tmp.delete())
						System.err.println("Sync ExceptionD at " + path);
					// TODO Maybe delete from map
					continue;
				}

				// Remove doublettes
				if (allfiles.contains(chk2x)) {

					// Two encrypted entries decrypt to the same clear name. The newer one by
					// lastModified is kept, and on a tie the one seen first is kept.
					Long l = files2dates.get(chk2x);

					Path todel = null;
					Path tokeep = null;

					if (l < tmp.lastModified()) {
						tokeep = path;
						todel = path.getParent().resolve(
								files2encfiles.get(chk2x));

						files2dates.put(chk2x, tmp.lastModified());
						files2encfiles.put(chk2x, tmp.getName());
					} else {
						todel = path;
						tokeep = path.getParent().resolve(
								files2encfiles.get(chk2x));
					}

					if (Files.isDirectory(todel, LinkOption.NOFOLLOW_LINKS))
						Utils.deltree(todel);
					else if (!todel.toFile().delete())
						System.err.println("Sync ExceptionD at " + todel);

					File keepFile = tokeep.toFile();
					String name = keepFile.getName();

					// If then both have the same name, rename to proper value

					String[] hs = DataFile.getHash(comp.toFile(), c);
					for (int i2 = 0; i2 < hs.length && !name.equals(hs[i2]); i2++) {

						File newKeep = new File(keepFile.getParent(), hs[i2]);

						if (!newKeep.exists()) {
							if (keepFile.renameTo(newKeep))
								break;
						}

						// THIS IS UNTESTED BECAUSE HASH CONFLICTS ARE SO
						// UNLIKELY.

					}

					continue;
				}

				allfiles.add(chk2x);
				files2dates.put(chk2x, tmp.lastModified());
				files2encfiles.put(chk2x, tmp.getName());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		allfiles.clear();
		files2dates.clear();
		files2encfiles.clear();

	}
}
