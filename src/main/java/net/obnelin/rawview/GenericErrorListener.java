package net.obnelin.rawview;

/**
 *   Glue to propagate all kind of error events to some GUI
 *
 */
public interface GenericErrorListener {
  /**
   *  what to do if new error occured?
   */
  public void errorOccured(String message, String details);
}
