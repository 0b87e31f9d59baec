/*
 * Registers an existing container folder chosen by the user and returns it, or returns null on any
 * refusal, cancel or error. The folder must not already be registered and must load through
 * ContainerStore.load. A key id that differs from the key file's, or any entry whose header is
 * unsupported, needs the user's confirmation before going on. Registration with registerExisting
 * happens only after all of these checks pass.
 */
package com.fh.crococryptmirror.action;

import com.fh.crococryptmirror.Platforms;
import com.fh.crococryptmirror.crypto.ContainerStore;
import com.fh.crococryptmirror.datafile.Container;
import com.fh.crococryptmirror.datafile.CryptHeader;
import com.fh.crococryptmirror.datafile.DataFile;
import com.fh.crococryptmirror.ui.Resource;
import com.fh.crococryptmirror.ui.SwingHacks_FileSystemView;
import com.fh.crococryptmirror.ui.T;
import com.fh.crococryptmirror.utils.P;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class ImportContainer {
	
	public static Container imp(JFrame frame) {
		
		// In trial mode only one container may exist, so an import is refused once one is
		// registered.
		if(Resource.isTrial() && ContainerStore.size() >= 1) {
			JOptionPane.showMessageDialog(frame, T.Trial_ContainerCreate);
			return null;
		}
		
		JFileChooser chooser = null;
		try {
			chooser = new JFileChooser();
		} catch(Exception e) {
			chooser = new JFileChooser( new SwingHacks_FileSystemView() );
		}
		chooser.setDialogTitle(T.ImportContainer_choose.val());
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        chooser.setAcceptAllFileFilterUsed(false);
		chooser.setCurrentDirectory(Platforms.getUserfolder());
		
		if (chooser.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION) {
			File src = chooser.getSelectedFile();
			if(! src.exists() || ! src.isDirectory()) {
				JOptionPane.showMessageDialog(frame, T.ImportContainer_notexisting);
				return null;
			}
			
			/* common checks of a container */
			try {
				String src_path = src.getCanonicalPath();
				// Matches the canonical path of the chosen folder by exact string against each
				// registered base path.
				for(Container c: ContainerStore.getAll()) {
					if(c.getBaseString().equals(src_path)) {
						JOptionPane.showMessageDialog(frame, T.ImportContainer_already);
						return null;
					}
				}
				// A null result means the folder could not be loaded as a container.
				Container tmp = ContainerStore.load(src_path);
				if(tmp == null) {
					JOptionPane.showMessageDialog(frame, T.ImportContainer_notexistingornosrc);
					return null;
				}
				// A mismatched key id only warns; answering Yes imports the container anyway.
				if(Resource.getKeyfile().getLong(P.keyid) != tmp.keyid()) {
					int ret = JOptionPane.showConfirmDialog(frame, T.ImportContainer_keyidwrong, Resource.TITLE, JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
					if(ret != JOptionPane.YES_OPTION) {
						return null;
					}
				}

				final Path container_path = tmp.getBaseFile().toPath();
				// Checks each top-level entry except one named exactly ".container" (Path.endsWith
				// compares whole name elements). A subdirectory's header is read from its ".x"
				// file, and a plain file's header from the file itself.
				try (DirectoryStream<Path> directoryStream = Files.newDirectoryStream(container_path)) {
				    for (Path path : directoryStream) {
				        if(path.endsWith(".container")){
				        	continue;
				        }
				        CryptHeader ch = null;
				        if(Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
				        	ch = DataFile.readHeader(path.resolve(".x").toFile());
				        } else {
				        	ch = DataFile.readHeader(path.toFile());
				        }
				        // The question is asked once for each unsupported entry, so a folder may
				        // prompt several times, and any No aborts the import.
				        if(! ch.isSupported() ) {
							int ret = JOptionPane.showConfirmDialog(frame, T.ImportContainer_appversionwrong, Resource.TITLE, JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
							if(ret != JOptionPane.YES_OPTION) {
								return null;
							}
				        }
				    }
				} catch (IOException ex) {
					ex.printStackTrace();
					return null;
				}				
				ContainerStore.registerExisting(tmp);
				JOptionPane.showMessageDialog(frame, T.ImportContainer_success);
				return tmp;
			} catch(Exception e) {
				JOptionPane.showMessageDialog(frame, T.ImportContainer_unknown);
				e.printStackTrace();
				return null;
			}
		}
		return null;
	}
}
