package net.obnelin.rawview.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.plaf.basic.BasicComboBoxUI;

/**
 * Defines the background of a combobox's arrow button
 */
public class GuiComboBoxUI extends BasicComboBoxUI {

  Color back = Gui.desktopWindowBackColor;

  /**
   * Creates the arrow buttons
   * @return JButton the arrow button
   */
protected JButton createArrowButton(){
  //create own button with an image icon
  Image arrow = GuiIconLoader.loadIcon("guiimages/comboarrow.png").getImage();
  JButton but = new JButton(new ImageIcon(arrow));

  but.setBackground(back);
  but.setOpaque(true);

  //remove borders
  but.setBorder(BorderFactory.createEmptyBorder());

  //fixed size
  but.setPreferredSize(new Dimension(19, 19));

  return but;
}

}
