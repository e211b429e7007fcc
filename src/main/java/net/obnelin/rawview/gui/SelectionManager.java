/*
 * Each construction overwrites the static instance, so getInstance returns the most recently
 * created manager, or null before any manager exists. Listeners are called synchronously in the
 * order they were added.
 */
package net.obnelin.rawview.gui;

import java.util.ArrayList;

/**
 * Holds the selected objects without duplicates and notifies listeners of each add and remove.
 */
public class SelectionManager {
	
	// singleton
	private static SelectionManager instance=null;
	private ArrayList list=new ArrayList();
	private ArrayList listeners=new ArrayList();

	public SelectionManager() {
		instance=this;
	}
	
	public static SelectionManager getInstance() {
		return instance;
	}
	
	public void addSelection(Object obj) {
		// A duplicate add is dropped without notifying anyone.
		if (list.contains(obj)) return;		
		list.add(obj);
		for (int i=0;i<listeners.size();i++) ((GuiSelectionListener)listeners.get(i)).update(GuiSelectionListener.EVENT_ADD,obj);
	}
	
	public void removeSelection(Object obj) {
		// Listeners are notified even when the object was not in the selection.
		list.remove(obj);
		for (int i=0;i<listeners.size();i++) ((GuiSelectionListener)listeners.get(i)).update(GuiSelectionListener.EVENT_REMOVE,obj);
	}
	
	public int size() {
		return list.size();
	}
	
	/**
	 * Returns the live list itself, so callers see later changes and can alter the selection
	 * without any listener being told.
	 */
	public ArrayList getList() {
		return list;
	}
	
	public Object getIndex(int i) {
		return list.get(i);
	}
	
	public void addListener(GuiSelectionListener list) {
		listeners.add(list);
	}
	
}
