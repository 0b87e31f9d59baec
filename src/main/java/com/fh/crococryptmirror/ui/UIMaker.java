/*
 * Supplies the named string values that fill the app's HTML page templates, and runs the actions
 * the interface triggers. params takes a page title and builds a fresh map: for the container page
 * it renders one list-row template per stored container plus an optional block of load errors,
 * then overlays the shared currentState entries. doAction routes an ACTIONS constant and an
 * optional container base string to the matching action class or dialog, catching every exception
 * itself. The static status map holds at most one STATUS per container, and status() reads it.
 */
package com.fh.crococryptmirror.ui;

import com.fh.crococryptmirror.Launcher;
import com.fh.crococryptmirror.Platforms;
import com.fh.crococryptmirror.action.BatchSync;
import com.fh.crococryptmirror.action.CreateContainer;
import com.fh.crococryptmirror.action.DecryptContainer;
import com.fh.crococryptmirror.action.DeleteContainer;
import com.fh.crococryptmirror.action.ImportContainer;
import com.fh.crococryptmirror.action.ManualSync;
import com.fh.crococryptmirror.action.UpdateContainer;
import com.fh.crococryptmirror.crypto.ContainerStore;
import com.fh.crococryptmirror.crypto.CryptoCentral;
import com.fh.crococryptmirror.crypto.PWTriggerChange;
import com.fh.crococryptmirror.crypto.StringResult;
import com.fh.crococryptmirror.datafile.Container;
import com.fh.crococryptmirror.utils.P;
import com.fh.webdav.Main;

import java.awt.Desktop;
import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JOptionPane;

/**
 * Builds the parameters for the html pages and handles the actions of the visual interface
 * 
 *
 */
public class UIMaker {

	// settings for form parsing: seperate actions
	public static final String HTML_FORM_SEP = "\\Q?|?\\E";
	// seperate action name from parameters
	public static final String HTML_PARAM_SEP = "###";
	/**
	 * Synchronized so that per-container states can be read and written from different threads;
	 * since it is a map, a container never holds running and decing at once.
	 */
	public static final Map<Container,STATUS> status = Collections.synchronizedMap(new HashMap<Container, UIMaker.STATUS>());
	
	public enum STATUS {
		running,decing;
	}

	/**
	 * Plain HashMap of dynamic values, starting with an empty syncprogress, that is merged into
	 * every params result.
	 */
	public static final HashMap<String,String> currentState = new HashMap<String, String>();
	static {
		currentState.put("syncprogress", "");
	}
	
	/**
	 * Page titles without a case here get only the currentState entries.
	 */
	public final static HashMap<String,String> params(T tit) {
		HashMap<String,String> hm = new HashMap<String,String>();
		
		switch (tit) {
			case MENU_start:
				String tmp = Resource.getDatafolder().getAbsolutePath();
				if (tmp==null)
					tmp=T.General_none.val();
				hm.put("settingsfolder", tmp);
				break;
			case MENU_intro:
				hm.put("text", T.MENU_intro_text.val());
				hm.put("abbr", T.General_cancel.val());
				break;
			case MENU_container:
				StringBuilder sb = new StringBuilder();
				HashMap<String,String> local = new HashMap<String,String>();
				int contno=0;
				// The local map is reused for every container, but each pass rewrites all its
				// keys, so each row sees only its own values; contno numbers the rows 1, 2, 3 in
				// store order.
				for (Container c:ContainerStore.getAll()) {
					contno++;
					local.put("contno", contno+"");
					local.put("src", sani(c.getSourceString()));
					local.put("containerbaseshow", sani(c.getBaseString()));
					try {
						// UTF-8 is a charset every Java runtime must support, so this encoding is
						// not expected to throw.
						local.put("containerbase", sani(URLEncoder.encode(c.getBaseString(), "UTF-8")));
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (c.isAutosync()) {
						local.put("switch", T.Container_switchoff.val());
					} else {
						local.put("switch", T.Container_switchon.val());
					}
					// While stat reports the state, the button text is replaced with "o o o o" in
					// place of its start label.
					if (c.stat(STATUS.running)) {
						local.put("start", "o o o o");
					} else {
						local.put("start", T.ManualSync_start.val());
					}
					if (c.stat(STATUS.decing)) {
						local.put("decing", "o o o o");
					} else {
						local.put("decing", T.Decrypt_start.val());
					}
					sb.append(T.MENU_container_list.parameterize(local));
				}
				
				// Preset to empty so the template's errors slot is filled even when every
				// container loaded.
				hm.put("errors", "");
				hm.put("list", sb.toString());
				
				if (ContainerStore.notloaded_messages.size()>0) {
					local.clear();
					sb = new StringBuilder();
					// Messages are joined with <br> and wrapped in the error-list template, e.g.
					// two messages give "a<br>b<br>".
					for (String s:ContainerStore.notloaded_messages) {
						sb.append(s+"<br>");
					}
					local.put("errlist", sb.toString());
					hm.put("errors", T.MENU_container_errorlist.parameterize(local));
					local.clear();
				}				
				break;
			case MENU_containerempty:
				hm.put("errors", "");

				if (ContainerStore.notloaded_messages.size()>0) {
					HashMap<String,String> errs = new HashMap<String,String>();
					StringBuilder sberr = new StringBuilder();
					for (String s:ContainerStore.notloaded_messages) {
						sberr.append(s+"<br>");
					}
					errs.put("errlist", sberr.toString());
					hm.put("errors", T.MENU_container_errorlist.parameterize(errs));
					errs.clear();
				}
				break;
			case MENU_about:
				hm.put("appname", Resource.optTitlePortable());
				hm.put("portable", "");
				if (Resource.isPortable()) {
					hm.put("portable", T.MENU_about_portable.val());
				}
				break;				
		}
		
		/*
		 * Fill with available (opt) current dynamic parameters  
		 */
		hm.putAll(currentState);
		
		return hm;
	}
	

    final public static void doAction(ACTIONS act) {
		doAction(act,null);
    }
    
	/**
	 * A null action is ignored; all exceptions are printed and swallowed, so callers never learn
	 * that an action failed.
	 */
	final public static void doAction(ACTIONS act, String param) {
    	if (act==null)
    		return;
		try {
			switch (act) {
				case keyfile_open:
	            	// open keyfile location
            		Desktop.getDesktop().open(new File(Resource.getKeyfile().getPath() ).getParentFile() );
					break;
				case keyfile_changepw:
					PWTriggerChange.main(new StringResult() {
						
						@Override
						public void receive(char[] ret) {
							// A null password means the change dialog was cancelled, so nothing is
							// changed or shown.
							if (ret==null)
								return;
							if (CryptoCentral.createpwsilent(ret)) {
								// show okay message, if it worked
						        JOptionPane.showMessageDialog(Launcher.frame(),T.PWTriggerChange_success);
							} else {
								// error message if it did not
						        JOptionPane.showMessageDialog(Launcher.frame(),T.PWTriggerChange_error);
							}
							
						}
					});
					break;
				case container_autosync:
					Container c = ContainerStore.getContainerFromBase(param);
					// Flips autosync, stores the change through UpdateContainer, then redraws the
					// container list so the switch label follows.
					c.setAutosync(!c.isAutosync());
					UpdateContainer.update(c);
					Launcher.updateContainerUI();
					break;
				case container_mirror:
					// start manual sync, enc-way
					ManualSync.enc(Launcher.frame(), ContainerStore.getContainerFromBase(param), false);
					break;
				case container_delete:
					// delete container
					DeleteContainer.delete(Launcher.frame(), ContainerStore.getContainerFromBase(param));
					break;
				case container_decrypt:
					if (param==null || param.length()==0) {
						// empty container path ?
						System.err.println("ERR - no container path");
						break;
					} else {

						// show warning dialog
						if (Resource.getSettings().getInt(P.disable_decryptwarning) !=1) {
							Object[] opt = { T.Decrypt_warning_ok, T.Decrypt_warning_disable };
							int retval = JOptionPane.showOptionDialog(Launcher.frame(), T.Decrypt_warning, Resource.TITLE, JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE, null, opt, opt[0]);
							// disable warning if set
							if (retval==1) {
								Resource.getSettings().set(P.disable_decryptwarning,1);
								Resource.getSettings().save();
							}
						}
						
						
						DecryptContainer.decrypt(Launcher.frame(), ContainerStore.getContainerFromBase(param));
					}
					break;
				case container_explorer:
					
					/*
					 * Container access via a local WebDAV server,
					 * opened in explorer or, on Windows XP, in the browser
					 */
					if (Resource.getSettings().getInt(P.disable_explorerwarning) !=1) {
						Object[] opt = { T.Explorer_warning_ok, T.Explorer_warning_disable };
						int retval = JOptionPane.showOptionDialog(Launcher.frame(), T.Explorer_warning, Resource.TITLE, JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE, null, opt, opt[0]);
						// disable warning if set
						if (retval==1) {
							Resource.getSettings().set(P.disable_explorerwarning,1);
							Resource.getSettings().save();
						}
					}					
					
					int port = new Main().start(ContainerStore.getContainerFromBase(param));

					if (!Platforms.isXP()) {
						Runtime.getRuntime().exec(new String[]{"explorer.exe","\\\\localhost:"+port+"\\DavWWWRoot"});
					} else {
						// xp - open in the browser
						try { 
							Desktop.getDesktop().browse(new URI("http://localhost:"+port));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					break;
				case container_syncall:
					BatchSync.enc();
					break;
				case container_create:
					CreateContainer.create(Launcher.frame());
					break;
				case container_import:
					Container ci = ImportContainer.imp(Launcher.frame());
					// A null result means nothing was imported, so the list is not redrawn.
					if (ci==null) {
						return;
					} else
						Launcher.updateContainerUI();
					break;
				default:
					// Every current ACTIONS constant has its own case, so this only runs for
					// constants added later.
					System.err.println("No action registered");
					break;
			}
	} catch (Exception e) {
		e.printStackTrace();
		return;
	}
}

	/**
	 * Escapes double quotes as &quot; so values can sit inside double-quoted HTML attributes; all
	 * other characters pass unchanged.
	 */
	private static final String sani(String tmp) {
		return tmp.replace("\"", "&quot;");
	}

    public enum ACTIONS {
		keyfile_open,
		keyfile_changepw,
		container_autosync,
		container_mirror,
		container_delete,
		container_decrypt,
		container_explorer,
		container_syncall,
		container_create,
		container_import
    }

	public static final boolean status(Container c, STATUS stat) {
		// True only when the stored state equals stat; a container with no entry maps to null and
		// gives false.
		if ( status.get(c) == stat) {
			return true;
		}
		return false;
	}



}
