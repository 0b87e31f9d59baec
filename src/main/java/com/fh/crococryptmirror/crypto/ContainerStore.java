package com.fh.crococryptmirror.crypto;

import com.fh.crococryptmirror.datafile.Container;
import com.fh.crococryptmirror.ui.Resource;
import com.fh.crococryptmirror.ui.T;
import com.fh.crococryptmirror.utils.Ini;
import com.fh.crococryptmirror.utils.Lin;
import com.fh.crococryptmirror.utils.P;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The loaded containers. Their base folders are kept in the Lin file Resource.getContainer().
 */
public class ContainerStore {
	private final static ArrayList<Container> all = new ArrayList<Container>();

	/**
	 * Messages for the listed containers that did not load at start.
	 */
	public final static ArrayList<String> notloaded_messages = new ArrayList<String>();

	public final static ArrayList<Container> getAll() {
		return all;
	}

	public final static int size() {
		return all.size();
	}

	public final static File containerFile(File base) {
		return new File(base, ".container");
	}

	/**
	 * Loads the listed containers, after the master key is unlocked.
	 */
	public final static void init() {
		all.clear();
		notloaded_messages.clear();
		for (String base : Resource.getContainer()) {
			Container c = load(base);
			if (c != null)
				all.add(c);
			else if (!containerFile(new File(base)).isFile())
				notloaded_messages.add(T.Load_nocontainer.msg(base));
			else
				notloaded_messages.add(T.Load_nosource.msg(base));
		}
	}

	/**
	 * @return null when base has no .container or its source folder is missing
	 */
	public final static Container load(String base) {
		File f = containerFile(new File(base));
		if (!f.isFile())
			return null;
		Ini ini = new Ini(f);
		ini.load();
		String src = ini.getString(P.src);
		if (src == null || !new File(src).isDirectory())
			return null;
		return Container.make(base, src, ini.getLong(P.keyid), ini.getB64(P.s), ini.getInt(P.autosync) == 1,
				CryptoCentral.getCrypto());
	}

	/**
	 * Registers the container whose .container was just written.
	 */
	public final static void registerNew(Ini container) throws IOException {
		registerExisting(load(new File(container.getPath()).getParentFile().getCanonicalPath()));
	}

	public final static void registerExisting(Container c) {
		all.add(c);
		Lin lin = Resource.getContainer();
		if (!lin.contains(c.getBaseString()))
			lin.add(c.getBaseString());
		lin.save();
	}

	public final static void remove(Container c) {
		all.remove(c);
		Resource.getContainer().remove(c.getBaseString());
		Resource.getContainer().save();
	}

	public final static Container getContainerFromBase(String base) {
		for (Container c : all) {
			if (c.getBaseString().equals(base))
				return c;
		}
		return null;
	}

	public final static Container getContainerFromBase(File base) throws IOException {
		return getContainerFromBase(base.getCanonicalPath());
	}
}
