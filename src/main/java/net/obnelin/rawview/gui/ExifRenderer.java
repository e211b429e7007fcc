package net.obnelin.rawview.gui;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Renders the rows of the Exif table in the look of the settings table: names bold and indented,
 * values plain; a missing value shows empty.
 */
class ExifRenderer extends JLabel implements TableCellRenderer {

	public ExifRenderer() {
		// A JLabel is transparent by default, so without this the background below would not be
		// painted.
		setOpaque(true);
	}

	public Component getTableCellRendererComponent(
	JTable table,
	Object value,
	boolean isSelected,
	boolean hasFocus,
	int row,
	int column) {
		String text = value == null ? "" : value.toString();
		if (column==0) {
			setText("   "+text);
			setFont(GuiFonts.fontBoldSmall);
		} else {
			setText(text);
			setFont(GuiFonts.fontPlainSmall);
		}
		// Selection and focus are ignored, so every row looks the same.
		setBackground(Gui.desktopWindowBackColor);
		setForeground(Color.WHITE);
		return this;
	}
}
