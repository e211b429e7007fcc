package net.obnelin.rawview;

/**
 *   ChronoDayEntry is an interface to classes containing a date and an entry.
 */
public interface ChronoDayEntry {
  /**
   *   Returns the date of this entry.
   */
  public String getDate();

  /**
   *   Returns the entry to display.
   */
  public String getEntry();

}
