/*
 * A window that lists the selected image's Exif entries as name and value rows in a two-column
 * table. On each file selection it points the table model at the image's raw file and redraws.
 */
package net.obnelin.rawview.gui;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import net.obnelin.rawview.FileSelectedListener;
import net.obnelin.rawview.ImageDescriptor;

/**
 *
 * Displays exif information.
 *
 */
public class ExifGuiWindow extends GuiWindow implements FileSelectedListener
{
	private JPanel content = new JPanel(new BorderLayout());

	private ImageDescriptor desc = null;

	private ExifTableModel exifModel = new ExifTableModel();
	private JTable exifTable = new JTable(exifModel);

	private JScrollPane scrollPane = new JScrollPane(exifTable);

	public ExifGuiWindow()
	{
		super("Exif information");

		setContentPane(content);

		content.add(scrollPane, BorderLayout.CENTER);

		scrollPane.setBackground(Gui.desktopWindowBackColor);
		scrollPane.setBorder(BorderFactory.createEmptyBorder());

		exifTable.setGridColor(Gui.desktopWindowBackColor);
		// Both columns use ExifRenderer, and they match the model's two columns.
		exifTable.getColumnModel().getColumn(0).setCellRenderer(new ExifRenderer());
		exifTable.getColumnModel().getColumn(1).setCellRenderer(new ExifRenderer());
		
		scrollPane.getViewport().setBackground(Gui.desktopWindowBackColor);
	}

	public void setImageDescriptor(ImageDescriptor desc)
	{
		this.desc = desc;
		// setFile rebuilds the model's lists from the raw file. A null raw file leaves the
		// previous rows showing.
		exifModel.setFile(desc.getRawFile());
		// The table takes the new row set from the model's event; updateUI redraws the scroll pane.
		exifModel.fireTableDataChanged();
		scrollPane.updateUI();
	}

	public void fileSelected(ImageDescriptor desc)
	{
		setImageDescriptor(desc);
	}
}
