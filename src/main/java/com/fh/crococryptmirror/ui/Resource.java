/*
 * Holds the program's shared resources and settings, all set up once by the static initializer
 * when the class is first used. The initializer derives classpath base URLs, finds the directory
 * the code runs from, and reads an optional "lang" file there to pick the locale. It checks for
 * marker resources to choose portable or trial mode. It then chooses the data folder and loads the
 * keyfile, settings and container lists from it. The getters only return these values.
 */
package com.fh.crococryptmirror.ui;

import com.fh.crococryptmirror.PlatformBits;
import com.fh.crococryptmirror.utils.Ini;
import com.fh.crococryptmirror.utils.Lin;
import com.fh.crococryptmirror.utils.StringFileUtils;

import java.awt.Image;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Locale;

import javax.swing.ImageIcon;

/**
 * 
 * 
 * Contains all common resources for this program.
 * 
 * datafolder refers to contains all the program settings
 * 
 */
public class Resource {
	/**
	 * Both mode flags stay false unless the code runs from a path ending in ".jar" and the
	 * matching marker resource ("p" or "t") exists at the classpath root.
	 */
	private static boolean MODE_PORTABLE = false;
	private static boolean MODE_TRIAL = false;

	public final static String DATAFOLDER = "Crococrypt",
			TITLE = "CrococryptMirror Pro", VERSION = "1.5",
			VERSIONCODE = "7", TITLEwVERSION = TITLE + " " + VERSION;

	/**
	 * For getting resources
	 **/
	final private static Class THECLASS = Resource.class;

	/**
	 * 16x16 Chrococrypt logo
	 */
	final public static Image logo16 = new ImageIcon(THECLASS
			.getResource("l16.png")).getImage();

	final public static Image logo32 = new ImageIcon(THECLASS
			.getResource("l32.png")).getImage();

	final public static Image logo48 = new ImageIcon(THECLASS
			.getResource("l48.png")).getImage();
	/**
	 * 64x64 Chrococrypt logo
	 */
	final public static Image logo64 = new ImageIcon(THECLASS
			.getResource("l64.png")).getImage();

	private final static String ui_subpath = "com/fh/crococryptmirror/ui/";
	/**
	 * Set once in the static block: base is the classpath root URL, and uipath is that root plus
	 * ui_subpath.
	 */
	private final static String base, uipath;

	/**
	 * Filled in the static block in the order 64, 32, 48, 16.
	 */
	final public static ArrayList<Image> icons = new ArrayList<Image>();

	private static File datafolder;
	private static File whereami;

	private static File portable_container;
	private static String s_portable_container;

	private static Ini keyfile;
	private static Ini settings;
	private static Lin container;
	private static Locale locale;
	private static String locale_code;

	public static final String getBase() {
		return base;
	}

	public static final String getUIAbsolute() {
		return uipath;
	}

	public static final String getUIRelative() {
		return ui_subpath;
	}

	public static final URL getAbsoluteRes(String path) {
		return THECLASS.getResource("/" + path);
	}

	public static final InputStream getAbsoluteStreamRes(String path) {
		return THECLASS.getResourceAsStream("/" + path);
	}

	public static final File getDatafolder() {
		return datafolder;
	}

	public static final File getWhereiam() {
		return whereami;
	}

	public static final File getPortableContainer() {
		return portable_container;
	}

	public static final String getPortableContainerString() {
		return s_portable_container;
	}

	public static final Ini getKeyfile() {
		return keyfile;
	}

	public static final Ini getSettings() {
		return settings;
	}

	public static final Lin getContainer() {
		return container;
	}

	public static final Locale getLocale() {
		return locale;
	}

	public static final String getLocaleCode() {
		return locale_code;
	}

	public static final boolean isPortable() {
		return MODE_PORTABLE;
	}

	public static final boolean isTrial() {
		return MODE_TRIAL;
	}

	static {

		// The URL of the root resource "x" minus its last character gives the root URL ending in
		// its separator, for example ".../classes/x" becomes ".../classes/".
		String tmp = getAbsoluteRes("x").toString();
		base = tmp.substring(0, tmp.length() - 1);
		uipath = base + ui_subpath;

		icons.add(logo64);
		icons.add(logo32);
		icons.add(logo48);
		icons.add(logo16);

		try {

			// Where we are
			String decodedPath = URLDecoder.decode(THECLASS
					.getProtectionDomain().getCodeSource().getLocation()
					.getPath(), "UTF-8");
			// Decoding turns URL escapes such as %20 back into characters so File can resolve the
			// path; the parent is the directory holding the jar or class folder.
			whereami = new File(decodedPath).getParentFile();


			// Setting language - you need a lang file
			File lang = new File(whereami, "lang");
			if (lang.exists() && lang.isFile()) {
				tmp = StringFileUtils.readFile(lang);
				if (tmp != null && tmp.length() > 0) {
					tmp = tmp.trim();
					// The trimmed file content is taken as a language code, so "de\n" gives the
					// German locale.
					locale = new Locale(tmp);
				}
			}

			if (locale == null)
				locale = Locale.ENGLISH;

			locale_code = locale.getLanguage();

			
			try {
				Locale.setDefault(locale);
			} catch (Exception e) {
				// Falls back to English as the JVM default if setting the chosen locale throws.
				Locale.setDefault(Locale.ENGLISH);
			}

			// Determine portable mode
			if (decodedPath.toLowerCase().endsWith(".jar")) {
				if (getAbsoluteRes("p") != null)
					MODE_PORTABLE = true;

				if (getAbsoluteRes("t") != null)
					MODE_TRIAL = true;

			}
		} catch (Exception e) {
			// Any failure above is only printed; both mode flags then keep whatever value they had
			// reached, and startup continues.
			e.printStackTrace();
		}

		if (MODE_PORTABLE) {
			// Portable mode
			System.out.println("Running in portable mode");
			// In portable mode, "data" and "container" are siblings of the run directory, both
			// inside its parent.
			datafolder = new File(whereami.getParentFile(), "data");
			portable_container = new File(whereami.getParentFile(), "container");
			if (!portable_container.exists())
				portable_container.mkdir();

			try {
				s_portable_container = portable_container.getCanonicalPath();
			} catch (Exception e) {
				// Falls back to the absolute path if canonical resolution throws.
				s_portable_container = portable_container.getAbsolutePath();
			}

		} else {
			// Normal mode
			System.out.println("Running in user mode");
			// In user mode, settings go under the directory named by the "appdata" environment
			// variable.
			datafolder = new File(System.getenv("appdata"), DATAFOLDER);
		}
		// mkdir creates only the last level, so the parent directory must already exist for the
		// loads below to find their folder.
		if (!datafolder.exists())
			datafolder.mkdir();
		keyfile = new Ini(new File(datafolder, "keyfile"));
		keyfile.load();
		settings = new Ini(new File(datafolder, "settings"));
		settings.load();
		container = new Lin(new File(datafolder, "container"));
		container.load();
	}

	private static String frametitle = null;

	/* * * For Titles in UI * * */

	public static final String optTitlePortable() {
		String tmp = TITLEwVERSION;
		if (isPortable())
			tmp += " " + "Portable";
		tmp += " (" + PlatformBits.userString() + ")";
		return tmp;
	}

	public static final String getFrameTitle() {
		// Built lazily and cached; the trial flag is fixed once class setup ends, so the cached
		// title stays valid.
		if (frametitle == null) {
			frametitle = TITLE;
			if (MODE_TRIAL)
				frametitle += " UNLICENSED";
		}
		return frametitle;
	}

	public final static File make(String file_path) {
		return new File(datafolder, file_path);
	}

}
