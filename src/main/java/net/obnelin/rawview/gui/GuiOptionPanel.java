/*
 * Collapsible section made of a clickable title bar with a plus or minus marker above a content
 * panel that each click shows or hides. BorderLayout places the title NORTH, a fixed-width padding
 * strip WEST and the caller's content CENTER. The title text image is rendered lazily on the first
 * paint of the title bar, and from then on it sets the bar's height.
 */
package net.obnelin.rawview.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;

/**
 *
 * Component that wraps the expandable/foldable panels in raw view. Just apply
 * the title and the JPanel to handle to this component.
 *
 */
public class GuiOptionPanel extends JPanel {
	// Bitmaps for the plus/minus button
	Image plusBitmap = net.obnelin.rawview.gui.GuiIconLoader.loadIcon(
			"guiimages/guiplus.png").getImage();
	Image minusBitmap = net.obnelin.rawview.gui.GuiIconLoader.loadIcon(
			"guiimages/guiminus.png").getImage();
	/**
	 * Null until the title bar is first painted.
	 */
	Image titleImage = null;

	// Important component references
	private JPanel content = null;
	String title = null;
	boolean open = false;

	JPanel titlePanel = new JPanel() {
		public void paint(Graphics g) {
			if (titleImage == null) {
				titleImage = net.obnelin.rawview.gui.TextFactory.makeLogo(title,
						net.obnelin.rawview.gui.GuiFonts.fontBoldSmall,
						net.obnelin.rawview.gui.Gui.desktopWindowBackColor, Color.WHITE);
				setPreferredSize(new Dimension(1, titleImage.getHeight(null)
						+ 3));
				updateUI();
			}
			super.paint(g);

			g.drawImage(titleImage, leftPadding, 0, null);

			// Line
			g.setColor(new Color(255, 255, 255, 192));
			g.drawLine(1, titleImage.getHeight(null) + 2, titlePanel
					.getWidth() - 2, titleImage.getHeight(null) + 2);

			// plus / minus image
			if (open) {
				g
						.drawImage(
								minusBitmap,
								0,
								(titleImage.getHeight(null) - minusBitmap
										.getHeight(null)) / 2, null);
			} else {
				g
						.drawImage(
								plusBitmap,
								0,
								(titleImage.getHeight(null) - plusBitmap
										.getHeight(null)) / 2, null);
			}
		}

		// Height follows the title image once it exists, and is 10 px before that. A width of 1
		// leaves the width to BorderLayout.
		public Dimension getPreferredSize() {
			if (titleImage != null)
				return new Dimension(1, titleImage.getHeight(null));
			else
				return new Dimension(1, 10);
		}
	};

	private JPanel leftPaddingPanel = new JPanel() {
		public Dimension getPreferredSize() {
			return new Dimension(leftPadding, 1);
		}
	};

	/**
	 * Serves both as the width of the WEST strip and as the x of the title text, so the title
	 * lines up with the content.
	 */
	int leftPadding = 12;

	/**
	 * content must be non-null, and its background and opaque flag are changed. open sets the
	 * initial state.
	 */
	public GuiOptionPanel(String title, JPanel content, boolean open) {
		this.content = content;
		this.title = title;
		this.open = open;

		this.setLayout(new BorderLayout());

		this.content.setBackground(Gui.desktopWindowBackColorLight);
		this.content.setOpaque(true);

		this.setBackground(Gui.desktopWindowBackColor);
		this.setOpaque(true);
		this.titlePanel.setBackground(Gui.desktopWindowBackColor);
		this.titlePanel.setOpaque(false);
		this.leftPaddingPanel.setOpaque(false);

		this.add(titlePanel, BorderLayout.NORTH);
		this.add(leftPaddingPanel, BorderLayout.WEST);
		this.add(content, BorderLayout.CENTER);

		// A click on the title folds or expands the content.
		this.content.setVisible(open);
		// revalidate is needed because hiding or showing the content changes the panel's preferred
		// height.
		this.titlePanel.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				GuiOptionPanel.this.open = !GuiOptionPanel.this.open;
				GuiOptionPanel.this.content.setVisible(GuiOptionPanel.this.open);
				revalidate();
				repaint();
			}
		});
	}
}
