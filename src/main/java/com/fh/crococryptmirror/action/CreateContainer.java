/*
 * Walks the user through creating a new encrypted container. The user picks an existing source
 * directory, types a name and picks a parent folder, and a new directory of that name is made
 * there. The new directory must differ from the source and must not lie inside it. Its settings
 * file gets a random value encrypted with the current crypto object, the canonical source path,
 * the key id and the autosync choice; the container is then registered with ContainerStore and the
 * UI is refreshed. If the user agrees, a first encryption starts at once through ManualSync.
 */
package com.fh.crococryptmirror.action;

import com.fh.crococryptmirror.Launcher;
import com.fh.crococryptmirror.Platforms;
import com.fh.crococryptmirror.crypto.ContainerStore;
import com.fh.crococryptmirror.crypto.Crypto;
import com.fh.crococryptmirror.crypto.CryptoCentral;
import com.fh.crococryptmirror.ui.Resource;
import com.fh.crococryptmirror.ui.SwingHacks_FileSystemView;
import com.fh.crococryptmirror.ui.T;
import com.fh.crococryptmirror.utils.Ini;
import com.fh.crococryptmirror.utils.P;
import com.fh.crococryptmirror.utils.PolishString;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

public class CreateContainer {
	
	public static void create(final JFrame frame) throws Exception {
		UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		
		// In trial mode only one container may exist, so creating a second is refused before any
		// dialog opens.
		if(Resource.isTrial() && ContainerStore.size() >= 1) {
			JOptionPane.showMessageDialog(frame, T.Trial_ContainerCreate);
			return;
		}
		
		JFileChooser chooser1 = null;
		try {
			chooser1 = new JFileChooser();
		} catch (Exception e) {
			/* fall back to a custom file system view if the default chooser fails */
			chooser1 = new JFileChooser( new SwingHacks_FileSystemView() );
		}
		chooser1.setCurrentDirectory(Platforms.getUserfolder());
		chooser1.setDialogTitle(T.CreateContainer_src.val());
		chooser1.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		chooser1.setAcceptAllFileFilterUsed(false);
		if (chooser1.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION) {
			File src = chooser1.getSelectedFile();
			if(! src.exists() || ! src.isDirectory()) {
				JOptionPane.showMessageDialog(frame, T.CreateContainer_notexisting);
				return;
			}
			
			String name = "";
			// Repeats the prompt while the answer is empty; Cancel returns null, which ends the
			// loop and is handled just below.
			while(name != null && name.length()==0) {
				name = JOptionPane.showInputDialog(frame, T.CreateContainer_destname+":", Resource.TITLE, JOptionPane.QUESTION_MESSAGE);
			}
			if(name==null){
				return;
			}
            name = name.trim();
            // After trim and PolishString the name may be empty (a name of only spaces, for
            // example), and creation then stops without a message.
            name = PolishString.main(name);
            if(name.length() == 0) {
            	return;
            }
            
			JFileChooser chooser2 = null;
			try {
				chooser2 = new JFileChooser();
			} catch(Exception e) {
				chooser2 = new JFileChooser( new SwingHacks_FileSystemView() );
			}
			chooser2.setDialogTitle(T.CreateContainer_dest.val());
            chooser2.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            chooser2.setAcceptAllFileFilterUsed(false);
            
            if(Resource.isPortable()) {
            	chooser2.setCurrentDirectory(Resource.getPortableContainer());
            } else {
            	chooser2.setCurrentDirectory(Platforms.getUserfolder());
            }
            
			if (chooser2.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION) {
				// The container directory is the chosen folder plus the typed name; it is created
				// further down, not here.
				File dest = new File(chooser2.getSelectedFile(), name);
				
				if(dest.equals(src)) {
					JOptionPane.showMessageDialog(frame, T.CreateContainer_identical);
					return;
				}
				// Canonical paths resolve links and relative parts, so a destination anywhere
				// under the source is refused, for example source /home/a/docs with destination
				// /home/a/docs/enc.
				if(dest.getCanonicalFile().toPath().startsWith(src.getCanonicalFile().toPath())) {
					JOptionPane.showMessageDialog(frame, T.CreateContainer_contains);
					return;
				}
				
				// mkdir returns false if the directory already exists, so an existing folder with
				// the same name is never reused as a container.
				if(! dest.mkdir() || ! dest.exists() || ! dest.isDirectory()) {
					JOptionPane.showMessageDialog(frame, T.CreateContainer_notwritable);
					return;
				}

	            int   ret = JOptionPane.showConfirmDialog(frame, T.CreateContainer_autosync, Resource.TITLE, JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
	            int autosync = (ret == JOptionPane.YES_OPTION) ? 1 : 0;
				
				/* finally: create */
				Ini container = new Ini(ContainerStore.containerFile(dest));
				
				Crypto cryo = CryptoCentral.getCrypto();
				// A 16-byte random value is encrypted with cryo.ecbEnc and stored Base64-encoded
				// under P.s, next to the canonical source path and the key id.
				container.setB64(P.s,  cryo.ecbEnc(Crypto.randIv(16)));
				container.set(P.src, src.getCanonicalPath());
				container.set(P.keyid, CryptoCentral.KEYID);
				
				container.set(P.autosync, autosync);
				container.save();
				// The crypto object is released once the settings file is saved and is not used
				// again in this method.
				cryo.deinint();
				cryo = null;
				ContainerStore.registerNew(container);
				Launcher.updateContainerUI();
				JOptionPane.showMessageDialog(frame, T.CreateContainer_success);
				
				ret = JOptionPane.showConfirmDialog(frame, T.CreateContainer_initenc, Resource.TITLE, JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
	            if(ret != JOptionPane.YES_OPTION) {
	            	return;
	            }
				
				// The container is looked up from ContainerStore by its base folder, and true is
				// passed as hasjustbeencreated for this first sync.
				ManualSync.enc(frame, ContainerStore.getContainerFromBase(dest), true);
			}
		}
		return;
	}
}
