/*
 * Modal dialog that shows the application's properties as an editable name/value table under a
 * painted tab strip. Construction reads the shared PropertiesManager through the Gui singleton,
 * puts a toolbar above a holder panel that contains the table, and ends by showing the dialog, so
 * constructing it both builds and runs it. The table model reads and writes the manager on every
 * call, so an edit goes straight into it with no separate save step. The toolbar's paint method
 * draws one tab for each entry of desktops, labelled from the matching entry of names.
 */
package net.obnelin.rawview.gui;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

import net.obnelin.rawview.PropertiesManager;

public class GuiPropertiesDialog extends JDialog
{
	JPanel content = new JPanel(new BorderLayout());
	
	JPanel holder = new JPanel();
	CardLayout cards = new CardLayout();

	/**
	 * Tab label images and tab positions stay null until the first toolbar paint builds them;
	 * later paints reuse the images.
	 */
	Image[] desktopImages = null;
	Image statusBarImage = null;
	int[] desktopImagesX = null;
	int[] desktopImagesY = null;
	int desktopSelectedTab = 0;
	
	JPanel preferencesPanel = new JPanel(new BorderLayout());
	/**
	 * desktops and names are parallel arrays: entry i of names labels tab i.
	 */
	JPanel[] desktops = {preferencesPanel};
	String[] names = {"Preferences"};
	
	/**
	 * Declared before propertiesTable, so it is already set when the table's model is first asked
	 * for its row count.
	 */
	PropertiesManager prop = Gui.getInstance().getEngine().getPropertiesManager();
	
	JPanel toolBar = new JPanel(new BorderLayout())
	{
		public void paint(Graphics g)
		{
			super.paint(g);
			
			g.drawImage(Gui.guiBitmapBorder, 0, toolBar.getHeight() - Gui.guiBitmapBorder.getHeight(null), toolBar.getWidth(), Gui.guiBitmapBorder.getHeight(null), null);
		
			int posx = toolBar.getWidth();
			
			if (desktopImages == null)
			{
				desktopImages = new Image[desktops.length];
				desktopImagesX = new int[desktops.length];
				desktopImagesY = new int[desktops.length];

				for (int i = 0; i < desktops.length; i ++)
				{
					desktopImages[i] = TextFactory.makeLogo(names[i], GuiFonts.fontBold, Gui.desktopGradientA, Color.WHITE);
				}
			}
			
			// Tabs are placed from the right edge leftwards, each one tab bitmap wide; when there
			// is more than one tab, a 20-pixel gap separates the rightmost tab from the rest.
			for (int i = desktops.length - 1; i >= 0; i --)
			{
				posx = posx - Gui.guiBitmapTab.getWidth(null);
				
				if (i == desktops.length - 2)
				{
					posx -= 20;
				}

				if (desktopSelectedTab == i)
				{
					g.drawImage(Gui.guiBitmapTabSelected, posx, toolBar.getHeight() - Gui.guiBitmapTabSelected.getHeight(null), null);
				}
				else
				{
					g.drawImage(Gui.guiBitmapTab, posx, toolBar.getHeight() - Gui.guiBitmapTab.getHeight(null), null);
				}
				
				// Centres the label in the tab width less 6 pixels: a 100-pixel tab with a
				// 60-pixel label gives px = (100 - 6 - 60) / 2 = 17.
				int px = (Gui.guiBitmapTab.getWidth(null) - 6 - desktopImages[i].getWidth(null)) / 2;
				int py = (Gui.guiBitmapTab.getHeight(null) - desktopImages[i].getHeight(null)) / 2 - 1;

				if (desktopSelectedTab == i)
				{
					// The selected tab's label is lifted 2 pixels.
					py -= 2;
				}
				
				g.drawImage(desktopImages[i], posx + px, py + toolBar.getHeight() - Gui.guiBitmapTab.getHeight(null), null);

				// Records where each tab was drawn; the values are refreshed on every paint.
				desktopImagesX[i] = posx;
				desktopImagesY[i] = toolBar.getHeight() - Gui.guiBitmapTab.getHeight(null);
			}
		}
	};
	
	JTable propertiesTable = new JTable(new AbstractTableModel()
	{
		public int getRowCount()
		{
			return prop.getParameterCount();
		}

		public int getColumnCount()
		{
			return 2;
		}

		// Only column 1, the value, can be edited; column 0 holds the property name.
		public boolean isCellEditable(int row, int col)
		{
			if (col == 1)
				return true;
			
			return false;
		}

		public Object getValueAt(int row, int col)
		{
			if (col == 0)
			{
				return prop.getName(row);
			}
			
			return prop.getValue(row);
		}
		
		public void setValueAt(Object aValue, int rowIndex, int columnIndex)
		{
			// The table's default text editor supplies a String, which is written into the manager
			// at once.
			prop.setValue(rowIndex, (String) aValue); 
		}
	});
	
	public GuiPropertiesDialog()
	{
		super(Gui.getInstance(), true);
		
		setContentPane(content);

		holder.setLayout(new BorderLayout());
		holder.setBackground(Gui.desktopGradientA);
		
		content.add(toolBar, BorderLayout.NORTH);
		content.add(holder, BorderLayout.CENTER);
		
		toolBar.setPreferredSize(new Dimension(1, 35));
		toolBar.setBackground(Gui.toolBarBackColor);
		toolBar.setOpaque(true);
		
		holder.add(propertiesTable, BorderLayout.CENTER);
		
		holder.setBorder(BorderFactory.createEmptyBorder(2, 4, 4, 4));

		propertiesTable.setOpaque(false);
		
		propertiesTable.setGridColor(Gui.desktopGradientA);
		
		propertiesTable.getColumnModel().getColumn(0).setCellRenderer(new SettingCellRenderer(prop));
		propertiesTable.getColumnModel().getColumn(1).setCellRenderer(new SettingCellRenderer(prop));
		
		setSize(500, 400);
		
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension frameSize = getSize();
		
		// Centres the dialog on screen: a 1920x1080 screen and the 500x400 size give (710, 340).
		setLocation((screenSize.width - frameSize.width) / 2, (screenSize.height - frameSize.height) / 2);
		
		setTitle("RawView - Properties");

		// The dialog is modal, so this call blocks until it closes.
		setVisible(true);
	}
}
