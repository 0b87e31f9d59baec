package com.fh.crococryptmirror.crypto;

import com.fh.crococryptmirror.Launcher;
import com.fh.crococryptmirror.ui.T;

import javax.swing.JOptionPane;

/**
 * Change password: the old one is checked, the new one typed twice.
 */
public class PWTriggerChange {

	/**
	 * Hands the new password to r, or null on cancel.
	 */
	public static final void main(StringResult r) {
		String title = T.PWTriggerChange_title.val();
		while (true) {
			char[] old = PWTrigger.ask(Launcher.frame(), title, T.PWTriggerChange_oldpw.val());
			if (old == null) {
				r.receive(null);
				return;
			}
			if (CryptoCentral.unlock(old))
				break;
			JOptionPane.showMessageDialog(Launcher.frame(), T.CryptoCentral_wrongpw);
		}
		r.receive(PWTriggerCreate.ask(Launcher.frame(), title, T.PWTriggerChange_newpw.val()));
	}
}
