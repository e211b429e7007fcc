/*
 * Shows a folder TreeModel in a scrolling JTree styled with the window colours and the custom
 * scroll bars. Listeners and the model pass straight through to the inner tree. getSelectedFolder
 * turns the single selected node back into its Resource.
 */
package net.obnelin.rawview.gui;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeSelectionModel;

import net.obnelin.filesystem.Resource;

/**
 * Folder tree of the file system roots, scrolling itself, in the look of the other views.
 */
public class GuiTreeView extends JScrollPane
{
	JTree tree = new JTree();

	public GuiTreeView(TreeModel model)
	{
		tree.setModel(model);
		// With the root hidden, its children appear as top-level entries, with handles to expand
		// them.
		tree.setRootVisible(false);
		tree.setShowsRootHandles(true);
		// Single selection makes the last selected path component the only one.
		tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);

		// Selected rows differ only by the lighter background; the text is white in both states.
		DefaultTreeCellRenderer renderer = new DefaultTreeCellRenderer();
		renderer.setBackgroundNonSelectionColor(Gui.desktopWindowBackColor);
		renderer.setBackgroundSelectionColor(Gui.desktopWindowBackColorLight);
		renderer.setTextNonSelectionColor(Color.WHITE);
		renderer.setTextSelectionColor(Color.WHITE);
		renderer.setFont(GuiFonts.fontPlainSmall);
		tree.setCellRenderer(renderer);
		tree.setBackground(Gui.desktopWindowBackColor);

		setViewportView(tree);
		setBorder(BorderFactory.createEmptyBorder());
		getViewport().setBackground(Gui.desktopWindowBackColor);
		getVerticalScrollBar().setUI(new GuiScrollBarUI());
		getHorizontalScrollBar().setUI(new GuiScrollBarUI());
	}

	public void addTreeSelectionListener(TreeSelectionListener l)
	{
		tree.addTreeSelectionListener(l);
	}

	public void setModel(TreeModel model)
	{
		// JTree clears the selection when its model changes.
		tree.setModel(model);
	}

	/**
	 * @return the resource of the selected folder, null when none is selected
	 */
	public Resource getSelectedFolder()
	{
		Object node = tree.getLastSelectedPathComponent();
		// Null also results when the selected node is not a FolderTreeNode.
		if (node instanceof FolderTreeNode)
		{
			return ((FolderTreeNode) node).getResource();
		}
		return null;
	}
}
