package net.obnelin.rawview.gui;

import net.obnelin.rawview.ChronoDayEntry;

/**
 * A fixed sample entry for the chronological list
 */
public class GuiChronoDayEntry implements ChronoDayEntry {

  /**
   * Fixed values. Every instance shows the same date and text.
   */
  String date = "16.01.2005";
  String entry = "Just another studio day. Did some basic poses and shit.";

  public GuiChronoDayEntry() {
  }

  /**
   * Return the date
   * @return String date
   */
  public String getDate(){
    return date;
  }

  /**
   * The entry
   * @return String
   */
  public String getEntry(){
    return entry;
  }
}
