/*
 * Mirrors the current selection as a vertical icon view. It listens to SelectionManager and adds
 * or removes an icon for each selected icon's resource. cache maps each resource to the icon
 * created for it, so a removal finds the exact component to take out.
 */
package net.obnelin.rawview.gui;

import java.awt.BorderLayout;
import java.util.HashMap;

import javax.swing.JPanel;

import net.obnelin.filesystem.Resource;
import net.obnelin.rawview.RawViewFileFilter;

public class SelectedIconsGuiWindow extends GuiWindow implements GuiSelectionListener {
	
	GuiIconView iconView=new GuiIconView(GuiIconView.STYLE_VERTICAL_LINE,2);
	JPanel content=new JPanel(new BorderLayout());
	
	HashMap cache=new HashMap();
	
	public SelectedIconsGuiWindow() {		
		super("Selected Batch");
		SelectionManager.getInstance().addListener(this);
		content.add(iconView,BorderLayout.CENTER);
		setContentPane(content);
	}

	public void update(int type, Object obj) {

		// Expects obj to be a GuiIconViewIcon.
		Resource child=((GuiIconViewIcon)obj).getResource();

		if (type==EVENT_ADD) {
			// Unsupported file types get no icon and no cache entry, so a later remove of them
			// does nothing.
			if (RawViewFileFilter.supportedFileType(child.getFileName())) {
				GuiIconViewIcon icon=new GuiIconViewIcon(iconView,child,null);
				iconView.container.add(icon);
				cache.put(child,icon);
			}

		} else if (type==EVENT_REMOVE) {
			if (cache.containsKey(child)) {
				GuiIconViewIcon icon=(GuiIconViewIcon)cache.get(child);
				iconView.container.remove(icon);
				cache.remove(child);
			}
		}
		// The window is refreshed after every event, including ones that changed nothing.
		updateUI();

	}
	
	
}
