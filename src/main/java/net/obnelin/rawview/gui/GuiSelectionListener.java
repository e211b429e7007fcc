/*
 * Callback for a selection change: event is EVENT_ADD or EVENT_REMOVE.
 */
package net.obnelin.rawview.gui;

public interface GuiSelectionListener
{
	public static final int EVENT_ADD = 0;
	public static final int EVENT_REMOVE = 1;
	
	public void update(int event, Object value);
}
