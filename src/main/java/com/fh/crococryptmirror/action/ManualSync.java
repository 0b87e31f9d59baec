/*
 * Runs one encrypting sync of a single container on a background thread, either on request or
 * right after the container is created. It returns quietly if the source folder is gone, and
 * refuses with a message while the container's lock is held or the container is being decrypted.
 * The worker takes the lock, sets the status to running, runs MirrorNIOEnc and reports the result
 * to the tray and the log, then clears the status and the lock.
 */
package com.fh.crococryptmirror.action;

import com.fh.crococryptmirror.Launcher;
import com.fh.crococryptmirror.datafile.Container;
import com.fh.crococryptmirror.datafile.MirrorNIOEnc;
import com.fh.crococryptmirror.ui.T;
import com.fh.crococryptmirror.ui.UIMaker;
import com.fh.crococryptmirror.utils.U;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class ManualSync {
	
	public static final void enc(final JFrame frame, final Container c, final boolean hasjustbeencreated) {
		if(!c.getSourceFile().exists()) {
			return;
		}
		if(c.sema() || UIMaker.status(c, UIMaker.STATUS.decing)) {
			JOptionPane.showMessageDialog(frame, T.ManualSync_running);
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The lock may be taken, for example by BatchSync, between the check above and
				// this point; the thread then exits without a message.
				if(c.semaSet() == false) {
					return;
				}
				UIMaker.status.put(c, UIMaker.STATUS.running);
				Launcher.updateContainerUI();
				
				try {
					final long l = (new MirrorNIOEnc(true)).main(c, null, hasjustbeencreated);
					Launcher.notifytray(T.ManualSync_finish.msg(c.getSourceString(), l/1000));
					U.p(T.ManualSync_finish.msg(c.getSourceString(), l/1000));
					
					System.gc();
				} catch (Exception e) {
					U.p(e);
				}
				
				// Reached after failures too, since exceptions are caught above, so the status and
				// the lock are always cleared.
				UIMaker.status.put(c, null);
				c.semaClear();
				Launcher.updateContainerUI();
			}
		}).start();
	}
}
