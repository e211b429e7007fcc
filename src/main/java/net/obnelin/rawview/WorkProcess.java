package net.obnelin.rawview;

/**
 * All processes that can be displayed in the main status bar must implement this.
 */
public interface WorkProcess {
    /**
     * Text shown in the status bar while the process is registered.
     */
    public String getStatus();
}
