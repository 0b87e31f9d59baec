package com.fh.crococryptmirror.action;

import com.fh.crococryptmirror.crypto.ContainerStore;
import com.fh.crococryptmirror.datafile.Container;
import com.fh.crococryptmirror.utils.Ini;
import com.fh.crococryptmirror.utils.P;

public class UpdateContainer {

	/**
	 * Writes the container's autosync flag into its .container; the other entries are kept.
	 */
	public static final void update(Container c) {
		Ini ini = new Ini(ContainerStore.containerFile(c.getBaseFile()));
		ini.load();
		ini.set(P.autosync, c.isAutosync() ? 1 : 0);
		ini.save();
	}
}
