/*
 * Pairs a resource with the ThumbnailListener to be notified about it, as one queue entry.
 */
package net.obnelin.rawview.gui;

import net.obnelin.filesystem.Resource;

class QueueElement {
	
	Resource resource=null;
	ThumbnailListener listener=null;
	
	public QueueElement(Resource resource, ThumbnailListener listener) {
		super();
		this.resource=resource;
		this.listener=listener;
	}

}
