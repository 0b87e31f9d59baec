/*
 * Deletes a container after a confirmation that names its folder and parent folder: the whole base
 * folder tree is removed from disk, then the container is dropped from ContainerStore and the list
 * is refreshed.
 */
package com.fh.crococryptmirror.action;

import com.fh.crococryptmirror.Launcher;
import com.fh.crococryptmirror.crypto.ContainerStore;
import com.fh.crococryptmirror.datafile.Container;
import com.fh.crococryptmirror.ui.Resource;
import com.fh.crococryptmirror.ui.T;
import com.fh.crococryptmirror.utils.Utils;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class DeleteContainer {
	
	public static void delete(JFrame frame, Container c) {
        int ret = JOptionPane.showConfirmDialog(frame, T.DeleteContainer_really.msg(c.getBaseFile().getName(), c.getBaseFile().getParent()), Resource.TITLE, JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
        if(ret != JOptionPane.YES_OPTION) {
        	return;
        }
		// Only the container's base folder is deleted; the source directory is not touched.
		Utils.deltree(c.getBaseFile().toPath());
		ContainerStore.remove(c);
		Launcher.updateContainerUI();
	}
}
