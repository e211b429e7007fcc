/*
 * Builds a file browser window whose left side is a card panel that toggles between a tree view of
 * the file system and a calendar view. The right side is a preview panel stacked above an icon
 * strip, and a control panel along the bottom sits below both. Selecting a container in the tree
 * fills the icon view with its non-container children whose file names pass the raw file filter.
 * The control panel paints two tool images and records where it drew them, and its mouse listener
 * hit-tests clicks against those positions to run the matching layout action. fileOpened updates
 * the preview only while the icon view is not in normal style, because in normal style the preview
 * panel is taken out of the layout.
 */
package net.obnelin.rawview.gui;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeModel;

import net.obnelin.filesystem.Resource;
import net.obnelin.filesystem.TTLFS;
import net.obnelin.rawview.FileOpenedListener;
import net.obnelin.rawview.ImageDescriptor;
import net.obnelin.rawview.RawViewFileFilter;

/*
    GUI window for browsing the contents of a TTLFS.

    It uses JSplitPanes to structure the layout.

    The left side holds a card panel switching between a tree view and a calendar view.

    The right side holds another JSplitPane which is vertically divided
    and consists of the GuiImagePanel (preview) and the GuiIconView panel.
    A control panel at the bottom switches between the icon view styles.
*/
public class GuiFileBrowser extends GuiWindow implements TreeSelectionListener, FileOpenedListener {
    JPanel content = new JPanel(new BorderLayout());

    JSplitPane splitPaneLeftRight = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
    JSplitPane splitPaneTopBottom = new JSplitPane(JSplitPane.VERTICAL_SPLIT);

    /**
     * Both images are loaded once, at class initialisation, and shared by every browser; the first
     * switches to the icon-only layout and the second to the preview-plus-strip layout.
     */
    static Image iconViewImage = GuiIconLoader.loadIcon("guiimages/guiiconsonly.png").getImage();
    static Image verticalLineImage = GuiIconLoader.loadIcon("guiimages/guiiconsandpreview.png").getImage();

    GuiTreeView treeView = null;
    GuiCalendarView calendarView = null;

    GuiIconView iconView = new GuiIconView(GuiIconView.STYLE_VERTICAL_LINE, 1);
    GuiImagePanel imagePanel = new GuiImagePanel(null);

    /**
     * Top-left corners of each tool image as last painted, read by the control panel's mouse
     * listener.
     */
    int[] toolImagesX = null;
    int[] toolImagesY = null;

    /**
     * Indices match toolImages, so a click on image i runs action i.
     */
    ActionListener[] toolActions = null;
    Image[] toolImages = null;

    JPanel controlPanel = new JPanel() {
        public void paint(Graphics g) {
            super.paint(g);

            // On the first paint the arrays are created and the preferred height is set to the
            // image height plus 5, for example 29 for a 24 pixel image.
            if (toolImages == null) {
                toolImages = new Image[2];
                toolImagesX = new int[2];
                toolImagesY = new int[2];

                toolImages[0] = iconViewImage;
                toolImages[1] = verticalLineImage;

                setPreferredSize(new Dimension(1, toolImages[0].getHeight(null) + 1 + 4));
            }

            int posx = 0;

            // Images sit left to right and each x is the summed width of the images before it, so
            // two 32 pixel images land at 0 and 32.
            for (int i = 0; i < toolImages.length; i++) {
                if (i != 0) {
                    posx += toolImages[i - 1].getWidth(null);
                }

                toolImagesX[i] = posx;
                // Centres the image in the height below the 1 pixel top border and then shifts it
                // down by that border: a panel 29 high with a 24 pixel image gives (29 - 1 - 24) /
                // 2 + 1 = 3.
                toolImagesY[i] = (controlPanel.getHeight() - 1 - toolImages[i].getHeight(null)) / 2 + 1;

                g.drawImage(toolImages[i], toolImagesX[i], toolImagesY[i], null);
            }
        }
    };

    ImageDescriptor previewDesc = null;

    JPanel cardPanel = new JPanel();
    CardLayout cards = new CardLayout();
    JLabel changeCard = new JLabel(new ImageIcon(TextFactory.makeLogo("Change view", GuiFonts.fontBoldSmall,
                Gui.desktopWindowBackColor, Color.WHITE)));

    /**
     * Initializes a new instance of the <code>GuiFileBrowser</code> class.
     * @param fs The file system shown in the tree view.
     */
    public GuiFileBrowser(TTLFS fs) {
        super("File Browser");

        // Setup tree view
        treeView = new GuiTreeView(new DefaultTreeModel(new RootFolderTreeNode(fs)));
        treeView.addTreeSelectionListener(this);

        // Setup content and layout for this window.
        setContentPane(content);

        calendarView = new GuiCalendarView();
        calendarView.selectMonth(0);

        JPanel holder = new JPanel(new BorderLayout());

        holder.add(cardPanel, BorderLayout.CENTER);
        holder.add(changeCard, BorderLayout.SOUTH);

        // The tree card is added first, so CardLayout shows it initially.
        cardPanel.setLayout(cards);
        cardPanel.add(treeView, "tree");
        cardPanel.add(calendarView, "calendar");

        splitPaneLeftRight.setLeftComponent(holder);

        cardPanel.setOpaque(false);
        holder.setOpaque(true);
        holder.setBackground(Gui.desktopWindowBackColor);

        changeCard.setOpaque(false);
        changeCard.addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent e) {
                    // With only two cards, next() wraps around and so toggles between tree and
                    // calendar.
                    cards.next(cardPanel);
                }
            });

        splitPaneLeftRight.setRightComponent(splitPaneTopBottom);

        splitPaneLeftRight.setBorder(BorderFactory.createEmptyBorder());
        splitPaneTopBottom.setBorder(BorderFactory.createEmptyBorder());

        splitPaneTopBottom.setLeftComponent(imagePanel);
        splitPaneTopBottom.setRightComponent(iconView);

        splitPaneLeftRight.setDividerSize(1);
        // Left pane starts 200 pixels wide.
        splitPaneLeftRight.setDividerLocation(200);
        splitPaneTopBottom.setDividerSize(1);

        System.out.println(splitPaneTopBottom.getHeight());

        // A weight of 1.0 gives all extra height to the preview, so the icon strip keeps its
        // preferred height when the window resizes.
        splitPaneTopBottom.setResizeWeight(1.0d);

        imagePanel.setBackground(Gui.desktopWindowBackColorLight);
        imagePanel.setOpaque(true);
        imagePanel.addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent e) {
                    // Only a double click acts; single clicks are ignored.
                    if (e.getClickCount() == 2) {
                        // A double click switches to tab 1 and registers the descriptor currently
                        // shown in the preview, if there is one.
                        Gui.getInstance().selectTab(1);
                        if (imagePanel.getImageDescriptor() != null) {
                            Gui.getInstance().engine.registerImageDescriptor(imagePanel.getImageDescriptor().getResource(),
                                imagePanel.getImageDescriptor());
                        }
                    }
                }
            });

        toolActions = new ActionListener[2];

        toolActions[0] = new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    iconView.setStyle(GuiIconView.STYLE_NORMAL);

                    // Icon-only layout: the icon view is taken out of the vertical split and put
                    // straight into the right side, dropping the preview from view. The divider is
                    // set again because swapping the right component can move it.
                    splitPaneTopBottom.remove(iconView);
                    splitPaneLeftRight.remove(splitPaneTopBottom);
                    splitPaneLeftRight.setRightComponent(iconView);
                    splitPaneLeftRight.setDividerLocation(200);
                    GuiFileBrowser.this.updateUI();
                }
            };

        toolActions[1] = new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    iconView.setStyle(GuiIconView.STYLE_VERTICAL_LINE);

                    // Reverses the icon-only layout by putting the vertical split back and
                    // re-adding the icon view as its bottom component.
                    splitPaneLeftRight.remove(iconView);
                    splitPaneLeftRight.setRightComponent(splitPaneTopBottom);
                    splitPaneTopBottom.setRightComponent(iconView);
                    // Restores the strip height that the initial setup also uses.
                    iconView.setPreferredSize(new Dimension(1, 180));
                    splitPaneLeftRight.setDividerLocation(200);
                    GuiFileBrowser.this.updateUI();
                }
            };

        controlPanel.addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent e) {
                    for (int i = 0; i < toolImages.length; i++) {
                        // The bounds are strict, so clicks on an image's edge pixels do not count;
                        // the action gets a null event, which both actions ignore.
                        if ((e.getX() > toolImagesX[i]) && (e.getX() < (toolImagesX[i] + toolImages[i].getWidth(null))) &&
                            (e.getY() > toolImagesY[i]) && (e.getY() < (toolImagesY[i] + toolImages[i].getHeight(null)))) {
                            if (toolActions[i] != null) {
                                toolActions[i].actionPerformed(null);
                            }
                        }
                    }
                }
            });

        iconView.setPreferredSize(new Dimension(1, 180));

        controlPanel.setBackground(Gui.desktopWindowBackColorLight);
        controlPanel.setOpaque(true);
        // The 1 pixel top border is the one the y calculation in paint allows for.
        controlPanel.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, new Color(255, 255, 255, 192)));

        content.add(splitPaneLeftRight, BorderLayout.CENTER);
        content.add(controlPanel, BorderLayout.SOUTH);
    }

    /**
     * The complete tree is going to be updated with the contents of the new filesystem.
     */
    public void updateFs(TTLFS fs) {
        // Replaces the whole tree model, so the tree is rebuilt from the new file system's root.
        treeView.setModel(new DefaultTreeModel(new RootFolderTreeNode(fs)));
    }

    /*
        A file has been selected inside the GUI; show it in the preview panel.
     */
    public void fileSelected(Resource file) {
        // Unlike fileOpened, this shows the file in the preview whatever the icon view's style is.
        imagePanel.setImageDescriptor(Gui.getInstance().getEngine().createImageDescriptor(file));
    }

    public GuiTreeView getTreeView() {
        return treeView;
    }

    public void valueChanged(TreeSelectionEvent e) {
        // Every node in the tree is expected to be a FolderTreeNode; selecting one that is a leaf
        // resource leaves the icon view unchanged.
        FolderTreeNode ftn = (FolderTreeNode) e.getPath().getLastPathComponent();
        Resource r = ftn.getResource();

        if (r.isContainer()) {
            // Update the icon display panel
            iconView.container.removeAll();
            iconView.container.updateUI();

            Iterator i = r.getChildren().iterator();

            while (i.hasNext()) {
                Resource child = (Resource) i.next();

                // Only supported file types, no directories.
                if (RawViewFileFilter.supportedFileType(child.getFileName()) && !child.isContainer()) {
                    // Icons are added in the order the container's children iterate.
                    iconView.container.add(new GuiIconViewIcon(iconView, child, this));
                }
            }
        }
    }

    public void fileOpened(ImageDescriptor desc) {
        // The descriptor is stored even in normal style, so previewDesc always holds the last
        // opened image.
        previewDesc = desc;

        // In normal style the preview panel is not in the layout, so setting its descriptor is
        // skipped.
        if (iconView.getStyle() != GuiIconView.STYLE_NORMAL) {
            imagePanel.setImageDescriptor(previewDesc);
        }
    }
}
