/*
 * Filters a file chooser to one extension; directories pass so the user can still navigate.
 */
package net.obnelin.rawview.gui;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter for one extension; directories are always accepted.
 */
class Filter extends FileFilter
{
	private String extension;
	private String description;

	public Filter(String extension, String description)
	{
		this.extension = extension;
		this.description = description;
	}

	public boolean accept(File f)
	{
		// The name is lowercased before the suffix test, so an extension given with capitals never
		// matches.
		return f.isDirectory() || f.getName().toLowerCase().endsWith("." + extension);
	}

	public String getDescription()
	{
		return description;
	}
}
