/*
 * Decrypts a container's mirror into a folder the user picks, on a background thread. A
 * per-container map entry blocks a second decrypt of the same container, and a container whose
 * status is running is refused as well. A missing target folder is created, but an existing plain
 * file is rejected. A temporary Container is built with the target as its source path and the
 * original base, key id, salt and autosync, then handed to MirrorNIODec. The status is decing
 * during the run, and both the status and the map entry are cleared afterwards.
 */
package com.fh.crococryptmirror.action;

import com.fh.crococryptmirror.Launcher;
import com.fh.crococryptmirror.Platforms;
import com.fh.crococryptmirror.crypto.CryptoCentral;
import com.fh.crococryptmirror.datafile.Container;
import com.fh.crococryptmirror.datafile.MirrorNIODec;
import com.fh.crococryptmirror.ui.SwingHacks_FileSystemView;
import com.fh.crococryptmirror.ui.T;
import com.fh.crococryptmirror.ui.UIMaker;
import com.fh.crococryptmirror.utils.U;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class DecryptContainer {
	/**
	 * Holds the containers currently being decrypted; only the presence of a key matters. The map
	 * is synchronized because the UI thread adds entries and the worker thread removes them.
	 */
	private static Map<Container, Integer> sema = Collections.synchronizedMap(new HashMap<Container, Integer>());
	
	public static final void decrypt(final JFrame frame, final Container c) {
		if(sema.containsKey(c) || UIMaker.status(c, UIMaker.STATUS.running)) {
			JOptionPane.showMessageDialog(frame, T.Decrypt_running);
			return;
		}
		
		JFileChooser chooser = null;
		try {
			chooser = new JFileChooser();
		} catch(Exception e) {
			chooser = new JFileChooser( new SwingHacks_FileSystemView() );
		}
		chooser.setDialogTitle(T.DecryptContainer_choose.val());
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        chooser.setAcceptAllFileFilterUsed(false);
		chooser.setCurrentDirectory(Platforms.getUserfolder());
		
		if (chooser.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION) {
			final File src = chooser.getSelectedFile();
			// Only an existing non-directory is refused; a path that does not exist yet is
			// accepted and created just below.
			if(src.exists() && ! src.isDirectory()) {
				JOptionPane.showMessageDialog(frame, T.CreateContainer_notexisting);
				return;
			}
			if(! src.exists()) {
				src.mkdirs();
			}
			
			final Container ctmp = Container.make(
					c.getBaseString(), 
					src.getAbsolutePath(),
					c.keyid(),
					c.getEncsalt(),
					c.isAutosync(),
					CryptoCentral.getCrypto());
			
			// The entry is set before the thread starts, so a second request made during startup
			// is already turned away.
			sema.put(c, 1);
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						UIMaker.status.put(c, UIMaker.STATUS.decing);
						Launcher.updateContainerUI();
						final long l = (new MirrorNIODec(false)).main(ctmp, null);
						Launcher.notifytray(T.DecryptContainer_finished.msg(ctmp.getSourceString(), l/1000));
						ctmp.deinint();
						System.gc();

					} catch (Exception e) {
						U.p(e);
					}

					// Runs after both success and failure, because exceptions inside the run are
					// caught above.
					sema.remove(c);
					UIMaker.status.put(c, null);
					Launcher.updateContainerUI();
				}
			}).start();
		}
	}
}
