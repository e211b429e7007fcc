/*
 * Swing panel that shows one resource as a cell in an icon view, with its thumbnail, its name and
 * a row of rating stars, and that turns clicks and keys into selection, rating and file-open
 * requests. The constructor uses a thumbnail already cached by ThumbnailManager, or passes itself
 * to acquire as the listener so that loaded() can supply one later. loaded() shrinks the image to
 * the cell size, which comes from the parent's divider. Selection state is mirrored into the
 * shared SelectionManager. A double click opens the file on a new thread, through the
 * FileOpenedListener or the engine depending on the parent's style.
 */
package net.obnelin.rawview.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;

import javax.swing.AbstractAction;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

import net.obnelin.filesystem.Resource;
import net.obnelin.rawview.FileOpenedListener;

/**
 *
 * This component represents a single photo in the icon display.
 *
 */
public class GuiIconViewIcon extends JPanel implements ThumbnailListener {
	// resource
	Resource resource = null;

	// cached thumbnail
	java.awt.image.BufferedImage thumbnail = null;

	/**
	 * Pre-rendered image of the resource name, painted at the bottom of the cell only when the
	 * parent's divider is 1.
	 */
	Image title = null;

	// referece to listener
	FileOpenedListener inform = null;

	// is selected ?
	boolean isSelected = false;

	// back reference to the GuiIconView component
	GuiIconView parent = null;

	/**
	 * parent must be non-null, because its divider and style are read here and in later callbacks.
	 * The divider picks the click handler: 1 gives selection plus opening, any other value gives
	 * opening only.
	 */
	public GuiIconViewIcon(GuiIconView parent, Resource resource,
			FileOpenedListener event) {
		this.resource = resource;
		inform = event;
		this.parent = parent;

		// Until a thumbnail arrives, paint draws GuiIcons.noPreview in its place.
		java.awt.image.BufferedImage temp = net.obnelin.rawview.gui.ThumbnailManager
				.getInstance().getThumbnail(resource);
		if (temp != null)
			loaded(temp);
		else
			net.obnelin.rawview.gui.ThumbnailManager.getInstance()
					.acquire(resource, this);

		this.title = net.obnelin.rawview.gui.TextFactory.makeLogo(
				resource.getName(), net.obnelin.rawview.gui.GuiFonts.fontPlainSmall,
				new Color(65, 77, 90, 128), Color.WHITE);

		setBackground(net.obnelin.rawview.gui.Gui.desktopWindowBackColorLight);
		setOpaque(true);

		// Divider 1 means full-size cells, where single clicks toggle selection.
		if (parent.getDivider() == 1)
			addMouseListener(new java.awt.event.MouseAdapter() {
				public void mouseClicked(java.awt.event.MouseEvent e) {
					GuiIconViewIcon.this.requestFocus();
					// Every click count other than 2 toggles, so a triple click flips the
					// selection once more.
					if (e.getClickCount() != 2)
						setSelected(!isSelected);
					if (e.getClickCount() == 2) {
						// Opening runs on its own thread, so the event thread is not blocked while
						// the file is read.
						new Thread() {
							@Override
							public void run() {
								// remote resource
								if (resource.getLocality() == Resource.REMOTE)
									net.obnelin.rawview.gui.InfoStack
											.getInstance()
											.add(
													"Note : Opening a RAW-file from a remote location. It will take some time depending on your network connection!");
								// single line style: hand a new descriptor to the listener
								if (GuiIconViewIcon.this.parent.getStyle() == GuiIconView.STYLE_VERTICAL_LINE)
									inform
											.fileOpened(net.obnelin.rawview.gui.Gui
													.getInstance().getEngine()
													.createImageDescriptor(
															resource));
								else
									// otherwise let the engine open the file
									net.obnelin.rawview.gui.Gui
											.getInstance().getEngine()
											.openRawFile(resource);
							}
						}.start();
					}
				}
			});
		else
			addMouseListener(new java.awt.event.MouseAdapter() {
				// Smaller cells have no selection, and a double click always goes to the engine's
				// openRawFile.
				public void mouseClicked(java.awt.event.MouseEvent e) {
					GuiIconViewIcon.this.requestFocus();
					if (e.getClickCount() == 2) {
						new Thread() {
							@Override
							public void run() {
								net.obnelin.rawview.gui.Gui.getInstance().getEngine()
										.openRawFile(resource);
							}
						}.start();
					}
				}
			});

		// key-stroke handling
		setFocusable(true);

		// set keybinding to change rating for photos
		getInputMap(javax.swing.JComponent.WHEN_FOCUSED).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_0, 0), "hot_0");
		getInputMap(javax.swing.JComponent.WHEN_FOCUSED).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_1, 0), "hot_1");
		getInputMap(javax.swing.JComponent.WHEN_FOCUSED).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_2, 0), "hot_2");
		getInputMap(javax.swing.JComponent.WHEN_FOCUSED).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_3, 0), "hot_3");
		getInputMap(javax.swing.JComponent.WHEN_FOCUSED).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_4, 0), "hot_4");
		getInputMap(javax.swing.JComponent.WHEN_FOCUSED).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_5, 0), "hot_5");

		// Select-all and deselect-all are handed to the parent view instead of acting on this
		// icon.
		getInputMap(javax.swing.JComponent.WHEN_FOCUSED).put(
				KeyStroke.getKeyStroke("control A"), "sel_all");
		getInputMap(javax.swing.JComponent.WHEN_FOCUSED).put(
				KeyStroke.getKeyStroke("control U"), "desel_all");

		// Each digit key from 0 to 5 sets the rating to that digit. These bindings fire only while
		// this icon has focus, which a mouse click requests.
		getActionMap().put("hot_0", new AbstractAction() {
			public void actionPerformed(java.awt.event.ActionEvent ae) {
				setRating(0);
			}
		});
		getActionMap().put("hot_1", new AbstractAction() {
			public void actionPerformed(java.awt.event.ActionEvent ae) {
				setRating(1);
			}
		});
		getActionMap().put("hot_2", new AbstractAction() {
			public void actionPerformed(java.awt.event.ActionEvent ae) {
				setRating(2);
			}
		});
		getActionMap().put("hot_3", new AbstractAction() {
			public void actionPerformed(java.awt.event.ActionEvent ae) {
				setRating(3);
			}
		});
		getActionMap().put("hot_4", new AbstractAction() {
			public void actionPerformed(java.awt.event.ActionEvent ae) {
				setRating(4);
			}
		});
		getActionMap().put("hot_5", new AbstractAction() {
			public void actionPerformed(java.awt.event.ActionEvent ae) {
				setRating(5);
			}
		});

		getActionMap().put("sel_all", new AbstractAction() {
			public void actionPerformed(java.awt.event.ActionEvent ae) {
				GuiIconViewIcon.this.parent.selectAll();
			}
		});

		getActionMap().put("desel_all", new AbstractAction() {
			public void actionPerformed(java.awt.event.ActionEvent ae) {
				GuiIconViewIcon.this.parent.deSelectAll();
			}
		});
	}

	/**
	 * Both sides are the base icon size divided by the divider, using integer division; for
	 * example, a divider of 2 halves width and height.
	 */
	public Dimension getPreferredSize() {
		return new Dimension(GuiIconView.ICON_WIDTH
				/ parent.getDivider(), GuiIconView.ICON_HEIGHT
				/ parent.getDivider());
	}

	/**
	 * The image is only ever shrunk. If its longer side exceeds the larger cell side, it is scaled
	 * to the cell size, and smaller images are kept as they are. A null thumb leaves any earlier
	 * thumbnail in place, and updateUI runs in both cases.
	 */
	public void loaded(BufferedImage thumb) {
		if (thumb != null) {
			// Scale down if needed
			if (Math.max(thumb.getWidth(), thumb.getHeight()) > Math.max(
					GuiIconView.ICON_WIDTH
							/ parent.getDivider(),
					GuiIconView.ICON_HEIGHT
							/ parent.getDivider())) {
				thumbnail = net.obnelin.rawview.gui.ImageUtils.scale(thumb,
						GuiIconView.ICON_WIDTH
								/ parent.getDivider(),
						GuiIconView.ICON_HEIGHT
								/ parent.getDivider(), false);
			} else
				thumbnail = thumb;
		}
		updateUI();
	}

	/**
	 * The SelectionManager is called on every call, even when the state does not change. A black
	 * background marks a selected icon.
	 */
	public void setSelected(boolean selected) {
		if (selected) {
			isSelected = true;
			net.obnelin.rawview.gui.SelectionManager.getInstance().addSelection(this);

			setBackground(Color.BLACK);
		} else {
			isSelected = false;
			net.obnelin.rawview.gui.SelectionManager.getInstance().removeSelection(
					this);

			setBackground(net.obnelin.rawview.gui.Gui.desktopWindowBackColorLight);
		}
	}

	public Resource getResource() {
		return resource;
	}

	/**
	 * Draws over the panel background: the image centred, the name against the bottom edge, and
	 * the stars from the top-right corner leftwards.
	 */
	public void paint(Graphics g) {
		super.paint(g);

		// Image
		if (thumbnail != null)
			g.drawImage(thumbnail, (getWidth() - thumbnail.getWidth()) / 2,
					(getHeight() - thumbnail.getHeight()) / 2, null);
		else
			g
					.drawImage(net.obnelin.rawview.gui.GuiIcons.noPreview,
							(getWidth() - net.obnelin.rawview.gui.GuiIcons.noPreview
									.getWidth(null)) / 2, (getHeight() - net.obnelin.rawview.gui.GuiIcons.noPreview
									.getHeight(null)) / 2, null);

		// text
		if (title != null && parent.getDivider() == 1)
			g.drawImage(title, (getWidth() - title.getWidth(null)) / 2, getHeight()
					- title.getHeight(null), null);

		// Rating
		int count = getRating();
		// x starts at the right edge and moves left by one star width before each draw. For
		// example, a rating of 3 draws three stars, the last ending three widths left of the edge.
		int x = getWidth();

		if (count > 0) {
			for (int k = 0; k < count; k++) {

				x -= net.obnelin.rawview.gui.GuiIcons.rating.getWidth(null);
				g.drawImage(net.obnelin.rawview.gui.GuiIcons.rating, x, 0,
						null);
			}
		}
	}

	/**
	 * Not range-checked. The key bindings set only 0 to 5, but setRating accepts any int, and
	 * values of 0 or less draw no stars.
	 */
	int rating = 0;

	public int getRating() {
		return rating;
	}

	public void setRating(int value) {
		rating = value;
		updateUI();
	}
}
