/*
 * Shows a directory-only chooser for an export destination, with filters listed for JPEG and TIFF
 * output.
 */
package net.obnelin.rawview.gui;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFileChooser;

public class ExportActionListener implements ActionListener
{
	public void actionPerformed(ActionEvent event)
	{
		JFileChooser chooser = new JFileChooser();

		chooser.setBackground(Gui.desktopWindowBackColorLight);
		chooser.setForeground(Color.WHITE);

		// The two TIFF filters share the "tif" extension and differ only in their description.
		chooser.addChoosableFileFilter(new Filter("jpg", "JPEG 8-bit Compressed"));
		chooser.addChoosableFileFilter(new Filter("tif", "TIFF 8-bit Uncompressed"));
		chooser.addChoosableFileFilter(new Filter("tif", "TIFF 16-bit Uncompressed"));

		/* Offered formats:
		 * JPEG 8bits compressed
		 * TIFF 8bits uncompressed
		 * TIFF 16bits uncompressed
		 */

		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		chooser.setDialogTitle("Select destination directory");
		chooser.showSaveDialog(Gui.getInstance());
	}
}
