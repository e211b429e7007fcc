/*
 * A table model that copies a RawFile's Exif collection into two parallel lists: names are shown
 * in column 0 and semantic values in column 1. Row i of each list comes from the same Metadata
 * entry.
 */
package net.obnelin.rawview.gui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.table.AbstractTableModel;

import net.obnelin.rawlib.Metadata;
import net.obnelin.rawlib.RawFile;

public class ExifTableModel extends AbstractTableModel
{
	ArrayList name = null;
	ArrayList value = null;

	RawFile current = null;

	public ExifTableModel(RawFile raw)
	{
		current = raw;
		setMetadata(current);
	}

	public ExifTableModel()
	{
	}

	public boolean hasMetadata()
	{
		 if (name != null) return true;
		 else return false;
	}

	public void setMetadata(RawFile raw)
	{
		// With a null file, the lists loaded earlier are kept.
		if (raw == null) return;

		// New lists replace the old ones, so rows from a previous file do not build up.
		name = new ArrayList();
		value = new ArrayList();

		Collection metadatas = raw.getExifCollection();
		Iterator iterator = metadatas.iterator();

		while (iterator.hasNext())
		{
			Metadata m = (Metadata) iterator.next();
			name.add(m.getName());
			value.add(m.getSemanticValue());
		}
	}

	public int getRowCount()
	{
		// Until metadata is loaded, the table has no rows.
		if (name != null) return name.size();
		else return 0;
	}

	public int getColumnCount()
	{
		return 2;
	}

	public String getColumnName(int columnIndex)
	{
		return null;
	}

	public Object getValueAt(int rowIndex, int columnIndex)
	{
		if (columnIndex == 0) return name.get(rowIndex);
		else return value.get(rowIndex);
	}

	public void setFile(RawFile file)
	{
		current = file;
		setMetadata(current);
	}
}
