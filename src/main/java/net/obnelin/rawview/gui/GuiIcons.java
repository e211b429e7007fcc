/*
 * Shared GUI images kept in static fields, each loaded through GuiIconLoader from a guiimages path
 * when the class is initialized, so every component draws the same Image instances.
 */
package net.obnelin.rawview.gui;

import java.awt.Image;

/**
 *
 * Shared images used by the GUI.
 *
 */
public class GuiIcons {
	/**
	 * Star image that GuiIconViewIcon draws once per rating point.
	 */
	public static Image rating = net.obnelin.rawview.gui.GuiIconLoader.loadIcon(
			"guiimages/rating.png").getImage();

	public static Image slideX = net.obnelin.rawview.gui.GuiIconLoader.loadIcon(
			"guiimages/slide_x.png").getImage();
	public static Image slidePrev = net.obnelin.rawview.gui.GuiIconLoader
			.loadIcon("guiimages/slide_prev.png").getImage();
	public static Image slideNext = net.obnelin.rawview.gui.GuiIconLoader
			.loadIcon("guiimages/slide_next.png").getImage();

	public static Image logo = net.obnelin.rawview.gui.GuiIconLoader.loadIcon(
			"guiimages/rawviewlog.png").getImage();

	/**
	 * Drawn centred in an icon until its thumbnail arrives.
	 */
	public static Image noPreview = net.obnelin.rawview.gui.GuiIconLoader.loadIcon(
			"guiimages/noprev.png").getImage();
}
