package com.fh.crococryptmirror.crypto;

import com.fh.crococryptmirror.ui.Resource;
import com.fh.crococryptmirror.ui.T;

import java.awt.Component;
import java.util.Arrays;

import javax.swing.JOptionPane;

/**
 * The first start's dialog: a new password, typed twice.
 */
public class PWTriggerCreate {
	public final static int MINLEN = 8;

	/**
	 * @return the new password, or null on cancel
	 */
	public static final char[] main(Component parent) {
		return ask(parent, Resource.getFrameTitle(), T.PWTriggerCreate_pw.val());
	}

	/**
	 * Asks until both entries match and are long enough.
	 * 
	 * @return the new password, or null on cancel
	 */
	static final char[] ask(Component parent, String title, String prompt) {
		while (true) {
			char[] pw = PWTrigger.ask(parent, title, prompt);
			if (pw == null)
				return null;
			if (pw.length < MINLEN) {
				JOptionPane.showMessageDialog(parent, T.PWTriggerCreate_len.msg(MINLEN));
				continue;
			}
			char[] pw2 = PWTrigger.ask(parent, title, T.PWTriggerCreate_retype.val());
			if (pw2 == null)
				return null;
			if (Arrays.equals(pw, pw2))
				return pw;
			JOptionPane.showMessageDialog(parent, T.PWTriggerCreate_nomatch);
		}
	}
}
