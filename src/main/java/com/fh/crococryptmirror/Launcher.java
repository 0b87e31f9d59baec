/*
 * Starts the program and runs its main window. main() builds the window on the event thread, then
 * on the main thread either makes a new password and key file on first start or asks for the
 * password until it unlocks. It then loads the containers and syncs each one marked autosync.
 * Pages are HTML from T values, shown in one non-editable JEditorPane, and each activated link
 * goes through link() to a UIMaker action or to another page. The static page field is shared:
 * show() sets it, and updateContainerUI() renders it again later on the event thread.
 */
package com.fh.crococryptmirror;

import com.fh.crococryptmirror.action.BatchSync;
import com.fh.crococryptmirror.action.ManualSync;
import com.fh.crococryptmirror.crypto.ContainerStore;
import com.fh.crococryptmirror.crypto.CryptoCentral;
import com.fh.crococryptmirror.crypto.PWTrigger;
import com.fh.crococryptmirror.crypto.PWTriggerCreate;
import com.fh.crococryptmirror.datafile.Container;
import com.fh.crococryptmirror.ui.Resource;
import com.fh.crococryptmirror.ui.T;
import com.fh.crococryptmirror.ui.UIMaker;
import com.fh.crococryptmirror.utils.P;
import com.fh.crococryptmirror.utils.U;

import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URLDecoder;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * The program's start and its main window: the pages T.MENU_* rendered as HTML in one
 * JEditorPane.
 */
public class Launcher {
	private static JFrame frame;
	private static JEditorPane pane;
	private static TrayIcon tray;

	/**
	 * The page on show
	 */
	static T page = T.MENU_start;

	/**
	 * invokeAndWait makes sure the frame exists before the dialogs below use it as their parent.
	 */
	public static void main(String[] args) throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			@Override
			public void run() {
				createFrame();
			}
		});
		// A key file without a P.mk entry counts as the first start, so a new password is made
		// instead of asked for.
		if (Resource.getKeyfile().getString(P.mk) == null) {
			page = T.MENU_intro;
			updateContainerUI();
			char[] pw = PWTriggerCreate.main(frame);
			// A null password means the dialog was cancelled, and the program exits normally.
			if (pw == null)
				System.exit(0);
			// createpwsilent returns false when the key file could not be saved, so there is no
			// master key to go on with and the program exits with status 1.
			if (!CryptoCentral.createpwsilent(pw)) {
				JOptionPane.showMessageDialog(frame, T.CryptoCentral_createfailed);
				System.exit(1);
			}
			JOptionPane.showMessageDialog(frame, T.CryptoCentral_createok);
		} else {
			// Asks again after each wrong password, until the password unlocks or the dialog is
			// cancelled.
			while (true) {
				char[] pw = PWTrigger.main(frame);
				if (pw == null)
					System.exit(0);
				if (CryptoCentral.unlock(pw))
					break;
				JOptionPane.showMessageDialog(frame, T.CryptoCentral_wrongpw);
			}
		}
		// ContainerStore.init derives each container's key from the master key, so it must come
		// after the unlock or the creation above.
		ContainerStore.init();
		page = T.MENU_start;
		updateContainerUI();
		for (Container c : ContainerStore.getAll()) {
			if (c.isAutosync())
				ManualSync.enc(frame, c, false);
		}
	}

	private final static void createFrame() {
		frame = new JFrame(Resource.getFrameTitle());
		frame.setIconImages(Resource.icons);
		pane = new JEditorPane();
		pane.setContentType("text/html");
		pane.setEditable(false);
		pane.addHyperlinkListener(new HyperlinkListener() {
			@Override
			public void hyperlinkUpdate(HyperlinkEvent e) {
				if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
					link(e.getDescription());
			}
		});
		frame.add(new JScrollPane(pane));
		frame.setSize(720, 520);
		frame.setLocationRelativeTo(null);
		// Closing the window only calls quit(), which asks first; answering no leaves the window
		// open.
		frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				quit();
			}
		});
		frame.setVisible(true);
		if (SystemTray.isSupported())
			createTray();
	}

	private final static void createTray() {
		PopupMenu menu = new PopupMenu();
		MenuItem open = new MenuItem(T.General_open.val());
		open.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				frame.setVisible(true);
				frame.toFront();
			}
		});
		MenuItem sync = new MenuItem(T.General_synchronize.val());
		sync.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				BatchSync.enc();
			}
		});
		MenuItem quit = new MenuItem(T.General_quit.val());
		quit.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				quit();
			}
		});
		menu.add(open);
		menu.add(sync);
		menu.add(quit);
		tray = new TrayIcon(Resource.logo16, Resource.getFrameTitle(), menu);
		tray.setImageAutoSize(true);
		try {
			SystemTray.getSystemTray().add(tray);
		} catch (Exception e) {
			U.p(e);
			// With tray set back to null, notifytray prints its messages instead of calling a tray
			// that was never added.
			tray = null;
		}
	}

	private final static void quit() {
		if (JOptionPane.showConfirmDialog(frame, T.Launcher_reallyquit, Resource.getFrameTitle(),
				JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
			System.exit(0);
	}

	/**
	 * Follows a link ?|?NAME###PARAM: NAME an UIMaker.ACTIONS name runs that action with the
	 * URL-decoded PARAM, else NAME is a page to show.
	 */
	final static void link(String href) {
		String[] tmp = href.split(UIMaker.HTML_FORM_SEP);
		// The limit of 2 splits only at the first HTML_PARAM_SEP, so a PARAM that contains the
		// separator stays whole; a link without it gives a null PARAM.
		String[] act = tmp[tmp.length - 1].split(UIMaker.HTML_PARAM_SEP, 2);
		try {
			String param = act.length > 1 ? URLDecoder.decode(act[1], "UTF-8") : null;
			for (UIMaker.ACTIONS a : UIMaker.ACTIONS.values()) {
				if (a.name().equals(act[0])) {
					UIMaker.doAction(a, param);
					return;
				}
			}
			// A NAME that is neither an action nor a MENU_ page makes T.valueOf throw; the catch
			// prints it and the page stays as it was.
			show(T.valueOf("MENU_" + act[0]));
		} catch (Exception e) {
			U.p(e);
		}
	}

	/**
	 * Shows a page; the container page is MENU_containerempty while there is no container.
	 */
	private final static void show(T t) {
		// Both container pages lead to the same place: the empty page is shown while the store has
		// no container, and the full page once it has one.
		if (t == T.MENU_container || t == T.MENU_containerempty)
			t = ContainerStore.size() == 0 ? T.MENU_containerempty : T.MENU_container;
		page = t;
		// Before createFrame has run, only page is recorded; it is shown at the next render.
		if (pane != null) {
			pane.setText(t.val());
			pane.setCaretPosition(0);
		}
	}

	public final static JFrame frame() {
		return frame;
	}

	/**
	 * Renders the page on show again, on the event thread.
	 */
	public final static void updateContainerUI() {
		// Safe to call from any thread, such as main(); it renders whatever page holds when the
		// event thread gets to it.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				show(page);
			}
		});
	}

	/**
	 * A tray message where there is a system tray, else printed.
	 */
	public final static void notifytray(String msg) {
		if (tray != null)
			tray.displayMessage(Resource.getFrameTitle(), msg, TrayIcon.MessageType.INFO);
		else
			U.p(msg);
	}
}
