/*
 * Renders every cell of the settings table with one reused label. Rows the PropertiesManager
 * reports as topics get the gradient colour and a larger bold name. Other rows are indented by
 * three spaces in the name column.
 */
package net.obnelin.rawview.gui;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

import net.obnelin.rawview.PropertiesManager;

class SettingCellRenderer extends JLabel implements TableCellRenderer {

	PropertiesManager prop=null;
	
	public SettingCellRenderer(PropertiesManager prop) {
		this.prop=prop;		
		setOpaque(true);
	}

	public Component getTableCellRendererComponent(
	JTable table,
	Object value,
	boolean isSelected,
	boolean hasFocus,
	int row,
	int column) {				
		boolean isTopic=prop.isTopic(row);
		// The value is cast to String, and underscores in names become spaces; for example,
		// "jpeg_quality" on a non-topic row shows as "   jpeg quality".
		String text=(String)value;
		if (column==0) {
			if (!isTopic) {
				setText("   "+text.replace('_',' '));
			} else {
				setText(text.replace('_',' '));
			}
		} else {
			setText(text);
		}
		if (isTopic) {
			setBackground(Gui.desktopGradientA);
		} else {
			setBackground(Gui.desktopWindowBackColor);			
		}
		setForeground(Color.WHITE);

		if (column==0) {
			if (isTopic) {
				setFont(GuiFonts.fontBold);
			} else {
				setFont(GuiFonts.fontBoldSmall);
			}
		} else {
			setFont(GuiFonts.fontPlainSmall);
		}
		// The same label is returned for every cell, so text, colours and font are all reset on
		// each call.
		return this;
	}
}
