/*
 * Panel that shows the preview of one ImageDescriptor, either fitted to the panel or at full size
 * with panning by mouse drag. paint checks whether the cached image is stale and, if so, calls
 * buildCachedImage. That method renders on a low-priority thread and sets building, so paint draws
 * nothing until the thread finishes and repaints. Resizes and setImageDescriptor invalidate the
 * cache, and a changed mode is noticed at the next paint. Without a descriptor the logo is shown.
 */
package net.obnelin.rawview.gui;

import java.awt.Graphics;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JPanel;

public class GuiImagePanel extends JPanel {
	/**
	 * MODE_SCALED fits the preview to the panel. The other two modes draw it unscaled and
	 * pannable, HALFSIZE with the quick strategy and ORIGINAL with the high-quality one.
	 */
	public static final int MODE_SCALED = 0;
	public static final int MODE_HALFSIZE = 1;
	public static final int MODE_ORIGINAL = 2;

	net.obnelin.rawview.ImageDescriptor desc = null;

	java.awt.image.BufferedImage cachedImage = null;
	/**
	 * Cleared on resize and on a new descriptor; set to true as soon as a build thread starts.
	 */
	boolean imageValid = false;

	boolean building = false;

	int drawMode = MODE_SCALED;

	/**
	 * Mode of the last finished build. The initial value of -1 forces a build at the first paint.
	 */
	int lastDrawn = -1;

	public GuiImagePanel(net.obnelin.rawview.ImageDescriptor desc) {
		setImageDescriptor(desc);

		addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent ce) {
				imageValid = false;
			}
		});

		// panning for bigger images
		addMouseListener(new MouseListener() {
			public void mouseClicked(MouseEvent me) {
			}

			// Panning is applied only on release, when the press-to-release delta is added to lx
			// and ly. For example, a press at x 100 and a release at x 60 moves lx by -40.
			public void mousePressed(MouseEvent me) {
				mx = me.getX();
				my = me.getY();
			}

			public void mouseReleased(MouseEvent me) {
				lx += me.getX() - mx;
				ly += me.getY() - my;

				if (drawMode != MODE_SCALED)
					repaint();
			}

			public void mouseEntered(MouseEvent me) {
			}

			public void mouseExited(MouseEvent me) {
			}
		});
	}

	// With mouse dragging
	private int mx = 0;
	private int my = 0;
	/**
	 * Top-left drawing offset of the image in the unscaled modes.
	 */
	int lx = 0;
	int ly = 0;
	/**
	 * Panel size at the last paint, compared in paint to catch size changes.
	 */
	int lw = 0;
	int lh = 0;

	/**
	 * Does not repaint; the next paint sees that lastDrawn differs and rebuilds.
	 */
	public void setMode(int mode) {
		drawMode = mode;
	}

	public void paint(Graphics g) {
		super.paint(g);

		if (building) // Building the image ?
			return;

		if (desc == null) {
			g.drawImage(net.obnelin.rawview.gui.GuiIcons.logo, (getWidth() - net.obnelin.rawview.gui.GuiIcons.logo
					.getWidth(null)) / 2, (getHeight() - net.obnelin.rawview.gui.GuiIcons.logo
					.getHeight(null)) / 2, null);
			return;
		}

		if (cachedImage == null
				|| imageValid == false
				|| lastDrawn != drawMode
				|| (lw != getWidth() || lh != getHeight())) // Image invalid ?
															// Other mode or size ?
			buildCachedImage();

		// Offsets are clamped so the image covers the panel. For example, a 1000 px wide image in
		// a 400 px panel keeps lx between -600 and 0. An image smaller than the panel is centred
		// instead.
		if (cachedImage != null) {
			// Keep the image inframe
			if (lx > 0)
				lx = 0;
			if (ly > 0)
				ly = 0;
			if (lx - getWidth() + cachedImage.getWidth() < 0)
				lx = -cachedImage.getWidth() + getWidth();
			if (ly - getHeight() + cachedImage.getHeight() < 0)
				ly = -cachedImage.getHeight() + getHeight();

			// Center small images..
			if (getWidth() > cachedImage.getWidth())
				lx = (getWidth() - cachedImage.getWidth()) / 2;
			if (getHeight() > cachedImage.getHeight())
				ly = (getHeight() - cachedImage.getHeight()) / 2;

			// draw image
			if (drawMode == MODE_SCALED)
				g.drawImage(cachedImage,
						(getWidth() - cachedImage.getWidth()) / 2,
						(getHeight() - cachedImage.getHeight()) / 2,
						null);
			else
				g.drawImage(cachedImage, lx, ly, null);
		}

		// last preview mode
		lh = getHeight();
		lw = getWidth();
	}

	public void buildCachedImage() {
		if (desc == null || building)
			return;
		building = true;

		new Thread() {
			public void run() {
				// The mode is read once, so a setMode during the build cannot mix modes, and
				// lastDrawn records the same value.
				int mode = drawMode;
				// Set at the start, so an invalidation that arrives during the build survives and
				// causes another build.
				imageValid = true;
				setPriority(
						java.lang.Thread.MIN_PRIORITY);

				java.awt.image.BufferedImage tempImage = null;

				switch (mode) {
					case MODE_SCALED : // quick preview, scaled below
						tempImage = desc.getPreview(
								new net.obnelin.rawlib.QuickNoInterpolationTransformStrategy());
						break;

					case MODE_HALFSIZE : // quick preview
						tempImage = desc.getPreview(
								new net.obnelin.rawlib.QuickNoInterpolationTransformStrategy());

						break;
					case MODE_ORIGINAL : // high quality preview
						tempImage = desc.getPreview(
								new net.obnelin.rawlib.HighQualityTransformStrategy());

						break;
				}

				// orientation
				int orientation = desc.getOrientation();

				// Orientations 0 and 2 keep the panel's width and height. The others swap them, so
				// that the image fits once it is rotated below.
				if (mode == MODE_SCALED) { // Scale to the canvas size
					// orientations 0 and 2 keep width and height
					if (orientation == 0
							|| orientation == 2)
						cachedImage = net.obnelin.rawview.gui.ImageUtils
								.scale(tempImage, getWidth(), getHeight(), false);
					else
						cachedImage = net.obnelin.rawview.gui.ImageUtils
								.scale(tempImage, getHeight(), getWidth(), false);
				} else
					cachedImage = tempImage;

				if (orientation != 0) {
					cachedImage = net.obnelin.rawview.gui.ImageUtils.rotateImage(cachedImage,
							orientation);
				}

				// Set offsets
				if (cachedImage != null) {
					// Each new build re-centres the offsets, which discards any earlier panning.
					lx = (getWidth() - cachedImage.getWidth()) / 2;
					ly = (getHeight() - cachedImage.getHeight()) / 2;
				}

				tempImage = null;

				lastDrawn = mode;


				// Cleared before repaint, so that the repaint is not skipped by the building check
				// in paint.
				building = false;
				if (cachedImage != null)
					repaint();
			}
		}.start();
	}

	public void setImageDescriptor(net.obnelin.rawview.ImageDescriptor desc) {
		this.desc = desc;
		imageValid = false;

		buildCachedImage();
		repaint();
	}

	public net.obnelin.rawview.ImageDescriptor getImageDescriptor() {
		return this.desc;
	}
}
