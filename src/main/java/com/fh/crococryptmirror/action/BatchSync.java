/*
 * Runs an encrypting sync of every registered container on one background thread, one container at
 * a time, and publishes progress text in UIMaker.currentState under "syncprogress". A static flag
 * turns away a second batch while one is running. Before MirrorNIOEnc runs on a container, the
 * thread takes that container's lock (semaSet/semaClear), which is the same lock ManualSync uses.
 * Containers whose source or base folder is missing are skipped. The finally block clears the
 * progress text, resets the flag and shows the finish dialog, even if the loop fails.
 */
package com.fh.crococryptmirror.action;

import com.fh.crococryptmirror.Launcher;
import com.fh.crococryptmirror.crypto.ContainerStore;
import com.fh.crococryptmirror.datafile.Container;
import com.fh.crococryptmirror.datafile.MirrorNIOEnc;
import com.fh.crococryptmirror.ui.T;
import com.fh.crococryptmirror.ui.UIMaker;
import com.fh.crococryptmirror.utils.U;

import java.util.ArrayList;

import javax.swing.JOptionPane;

public class BatchSync {

	/**
	 * True from the moment a batch is accepted until the worker's finally block runs; while it is
	 * true, enc only refreshes the UI and shows a running notice.
	 */
	private static boolean sema = false;
	public static final void enc() {
		if(sema) {
			Launcher.updateContainerUI();
			JOptionPane.showMessageDialog(Launcher.frame(), T.BatchSync_running);
			return;
		}
		BatchSync.sema = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try{
					UIMaker.currentState.put("syncprogress", T.BatchSync_started.val());
					Launcher.updateContainerUI();

					// A shallow copy keeps the index valid if containers are registered or removed
					// during the batch, and max is fixed from that copy.
					ArrayList<Container> cons = (ArrayList<Container>) ContainerStore.getAll().clone();
					final int max = cons.size();
					for(int i=0; i<max; ++i) {

						// The count is of containers already handled: with 5 containers the first
						// pass shows "0/5 ..." and the last shows "4/5 ...".
						UIMaker.currentState.put("syncprogress", i + "/" + max + " " + T.BatchSync_progress);
						
						Container c = cons.get(i);
			
						if(!c.getSourceFile().exists() || !c.getBaseFile().exists()) {
							System.err.println(c.getBaseString()+" does not exist");
							continue;
						}
						
						// Polls every 2 seconds until the container lock is free; an interrupt
						// ends the whole batch through the finally block.
						while(c.semaSet() == false) {
							try {
								Thread.sleep(2000);
							} catch (Exception e) {
								e.printStackTrace();
								return;
							}
						}
						/* check again after waiting for the lock */
						if(!c.getSourceFile().exists() || !c.getBaseFile().exists()) {
							System.err.println(c.getBaseString()+" does not exist");
							// The lock taken above must be released before skipping, or this
							// container would stay locked.
							c.semaClear();
							continue;
						}
						
						// A failure on one container is logged through U.p and does not stop the
						// batch; the lock is released afterwards either way.
						try {
							(new MirrorNIOEnc(true)).main(c, null, false);
							System.gc();
						} catch (Exception e) {
							U.p(e);
						}
						c.semaClear();
					}
				} catch(Exception e) {
					e.printStackTrace();
				} finally {
					BatchSync.sema = false;
					UIMaker.currentState.put("syncprogress", "");
					Launcher.updateContainerUI();
					JOptionPane.showMessageDialog(Launcher.frame(), T.BatchSync_finish);
				}
			}
		}).start();
	}
}
