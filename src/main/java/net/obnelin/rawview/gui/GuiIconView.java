package net.obnelin.rawview.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * This gui element displays icons inside a scrollable container JPanel with a FlowLayout,
 * either wrapped into rows or as a single line.
 */
public class GuiIconView extends JPanel {
    public static final int ICON_WIDTH = 160;
    public static final int ICON_HEIGHT = 160;
    public static final int ICON_PADDING = 5;

    public static final int STYLE_NORMAL = 0;
    public static final int STYLE_VERTICAL_LINE = 1;

    int style = STYLE_VERTICAL_LINE;
    int divider = 1;

    Image empty = null;

    JPanel container = new JPanel(new FlowLayout(FlowLayout.LEADING, ICON_PADDING, ICON_PADDING)) {
            public Dimension getPreferredSize() {
                int inRow = 0;
                int rows = 0;

                switch (style) {
                    case STYLE_NORMAL:
                        // The number of icons per row is the width divided by one cell, that is
                        // the scaled icon plus padding. A 700px view with divider 1 gives 700 /
                        // 165 = 4.
                        inRow = GuiIconView.this.getWidth() / ((GuiIconView.ICON_WIDTH / divider) + GuiIconView.ICON_PADDING);

                        // A view narrower than one cell reports zero rows, so the preferred height
                        // becomes 0.
                        if (inRow == 0) {
                            rows = 0;
                        } else {
                            // Rows are rounded up. For example, 10 items at 4 per row give 3 rows,
                            // a height of 3 * 165 = 495.
                            rows = getItemCount() / inRow;

                            if ((getItemCount() % inRow) > 0) {
                                rows++;
                            }
                        }

                        return new Dimension(GuiIconView.this.getWidth(),
                                             rows * ((GuiIconView.ICON_HEIGHT / divider) + GuiIconView.ICON_PADDING));

                    case STYLE_VERTICAL_LINE:
                        // In the single line style, the width grows with the item count and the
                        // height is one scaled icon.
                        return new Dimension(getItemCount() *
                                             ((GuiIconView.ICON_WIDTH / divider) + GuiIconView.ICON_PADDING),
                                             (GuiIconView.ICON_HEIGHT / divider));
                }

                // A style value other than the two constants yields no preferred size.
                return null;
            }

            public void paint(Graphics g) {
                super.paint(g);

                // When there are no items, the placeholder image is drawn centred in the
                // container.
                if (getItemCount() == 0) {
                    g.drawImage(empty,
                                (container.getWidth() - empty.getWidth(null)) / 2,
                                (container.getHeight() - empty.getHeight(null)) / 2, null);
                }
            }
        };

    JScrollPane scrollPane = new JScrollPane(container);

    /**
     * Initializes a new instance of the <code>GuiIconView</code> class.
     * @param style style of presentation
     * @param div divider responsible for scaling operation 1 == 160 x 160 size icons.
     */
    public GuiIconView(int style, int div) {
        // The style only affects how getPreferredSize lays out the container.
        this.style = style;

        setLayout(new BorderLayout());
        add(scrollPane, BorderLayout.CENTER);

        divider = div;

        // The divider also picks the placeholder image: one for full-size icons and another for
        // scaled ones.
        if (divider == 1) {
            empty = GuiIconLoader.loadIcon("guiimages/empty_08.png").getImage();
        } else {
            empty = GuiIconLoader.loadIcon("guiimages/empty_12.png").getImage();
        }

        setBackground(Gui.desktopWindowBackColor);
        scrollPane.setBackground(Gui.desktopWindowBackColor);
        container.setBackground(Gui.desktopWindowBackColor);

        scrollPane.setBorder(BorderFactory.createEmptyBorder());

        // Scaled-down views never show a vertical scroll bar, so only the horizontal one can
        // appear.
        if (divider > 1) {
            scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
        }

        scrollPane.getVerticalScrollBar().setUI(new GuiScrollBarUI());
        scrollPane.getHorizontalScrollBar().setUI(new GuiScrollBarUI());
    }

    /**
     * Retrieves the number of elements inside the <code>GuiIconView</code>.
     * @return Returns the number of elements inside this <code>GuiIconView</code>
     */
    public int getItemCount() {
        return container.getComponentCount();
    }

    /**
     * Sets the style of this icon viewer.
     * @param style new style of presenation
     */
    public void setStyle(int style) {
        this.style = style;
    }

    /**
     * Retrieves the style of presentation of this icon viewer.
     * @return The style of presentation of this icon viewer.
     */
    public int getStyle() {
        return style;
    }

    /**
     * Retrieves the divider which is responsible for scaling operation of this icon viewer.
     * @return The divider of this icon viewer.
     */
    public int getDivider() {
        return divider;
    }

    /**
     * Selects all children.
     */
    public void selectAll() {
        for (int i = 0; i < container.getComponentCount(); i++) {
            // Components other than GuiIconViewIcon are skipped.
            if (container.getComponent(i) instanceof GuiIconViewIcon) {
                ((GuiIconViewIcon) container.getComponent(i)).setSelected(true);
            }
        }
    }

    /**
     * Deselects all children.
     * Complementary of selectAll().
     */
    public void deSelectAll() {
        for (int i = 0; i < container.getComponentCount(); i++) {
            if (container.getComponent(i) instanceof GuiIconViewIcon) {
                ((GuiIconViewIcon) container.getComponent(i)).setSelected(false);
            }
        }
    }
}
