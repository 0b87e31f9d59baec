package com.fh.crococryptmirror.crypto;

import com.fh.crococryptmirror.ui.Resource;
import com.fh.crococryptmirror.ui.T;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

/**
 * The start dialog that asks for the password.
 */
public class PWTrigger {

	/**
	 * @return the password, or null on cancel
	 */
	public static final char[] main(Component parent) {
		return ask(parent, Resource.getFrameTitle(), T.PWTrigger_pw.val());
	}

	/**
	 * Asks for a password in a modal dialog, with a note when Caps Lock is on.
	 * 
	 * @return the password, or null on cancel
	 */
	static final char[] ask(Component parent, String title, String prompt) {
		final JPasswordField pf = new JPasswordField(24);
		String caps = "";
		try {
			if (Toolkit.getDefaultToolkit().getLockingKeyState(KeyEvent.VK_CAPS_LOCK))
				caps = T.PWTriggerCreate_caps.val();
		} catch (Exception e) {
			// not supported here
		}
		JOptionPane pane = new JOptionPane(new Object[] { prompt, pf, caps }, JOptionPane.QUESTION_MESSAGE,
				JOptionPane.OK_CANCEL_OPTION);
		JDialog d = pane.createDialog(parent, title);
		d.addWindowFocusListener(new WindowAdapter() {
			@Override
			public void windowGainedFocus(WindowEvent e) {
				pf.requestFocusInWindow();
			}
		});
		d.setVisible(true);
		d.dispose();
		if (Integer.valueOf(JOptionPane.OK_OPTION).equals(pane.getValue()))
			return pf.getPassword();
		return null;
	}
}
