/*
 * Contract the export wizard calls around a batch: open, send each image, close.
 */
package net.obnelin.rawview.gui;

import net.obnelin.rawview.ImageDescriptor;

public interface ExportSettingsPanel
{
	public boolean isReady();
	public boolean initConnection();
	public boolean closeConnection();
	public boolean sendFile(ImageDescriptor desc);
}
