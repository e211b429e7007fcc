/*
 * Draws each ChronoDayEntry in a list as a highlighted date line above a wrapping text area
 * holding the entry text. One panel instance serves every row: getListCellRendererComponent loads
 * the entry into its two components and returns itself for the list to paint.
 */
package net.obnelin.rawview.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.ListCellRenderer;

import net.obnelin.rawview.ChronoDayEntry;

/**
* A renderer for the chrono view
*/
public class GuiCalendarViewChronoRenderer extends JPanel implements ListCellRenderer {

  //Vars
  JLabel dateLabel = new JLabel();
  JTextArea infoField = new JTextArea();

  public GuiCalendarViewChronoRenderer() {
    //set up the ui
    setLayout(new BorderLayout());
    add(dateLabel, BorderLayout.NORTH);
    add(infoField, BorderLayout.CENTER);

    setBackground(Gui.desktopWindowBackColor);
    dateLabel.setBackground(Gui.desktopWindowBackColorLight);
    dateLabel.setOpaque(true);
    infoField.setOpaque(false);
    dateLabel.setFont(GuiFonts.fontBoldSmall);
    infoField.setFont(GuiFonts.fontPlainSmall);

    dateLabel.setForeground(Color.WHITE);
    infoField.setForeground(Color.WHITE);

    // Three rows with word wrapping give each cell a preferred height of about three lines of
    // entry text.
    infoField.setRows(3);
    infoField.setWrapStyleWord(true);
    infoField.setLineWrap(true);

    dateLabel.setBorder(BorderFactory.createMatteBorder(0, 0, 0, 0, new Color(255, 255, 255, 192)));
    infoField.setBorder(BorderFactory.createEmptyBorder());

  }

  /**
   * Main renderer
   */
  public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
    // A value that is not a ChronoDayEntry throws ClassCastException here; isSelected and
    // cellHasFocus are never read, so selected rows look the same as the others.
    ChronoDayEntry entry = (ChronoDayEntry)value;

    dateLabel.setText(entry.getDate());
    infoField.setText(entry.getEntry());

    return this;
  }
}
