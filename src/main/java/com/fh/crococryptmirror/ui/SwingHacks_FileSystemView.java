package com.fh.crococryptmirror.ui;

import java.io.File;
import java.io.IOException;

import javax.swing.filechooser.FileSystemView;

/**
 * A plain FileSystemView for the fallback JFileChooser, when the default one fails.
 */
public class SwingHacks_FileSystemView extends FileSystemView {

	@Override
	public File createNewFolder(File containingDir) throws IOException {
		File f = new File(containingDir, "NewFolder");
		for (int i = 2; f.exists(); i++)
			f = new File(containingDir, "NewFolder" + i);
		if (!f.mkdir())
			throw new IOException("Can't create " + f);
		return f;
	}
}
