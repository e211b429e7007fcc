/*
 * Export wizard panel: it shows the currently selected images as icons, offers a choice of
 * destination, and runs the batch export. The radio buttons pick a CardLayout page by index, and
 * exportIndex selects the matching entry of exporterSettings. The export button starts a worker
 * thread that calls initConnection once, then sendFile for each selected image, then
 * closeConnection. A progress dialog's action reaches actionPerformed, which sets shouldCancel;
 * the worker checks that flag once per image. Selection events arrive through update, which keeps
 * the icon strip and the cache map in step.
 */
package net.obnelin.rawview.gui;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.obnelin.filesystem.Resource;
import net.obnelin.filesystem.TTLFS;
import net.obnelin.rawview.ImageDescriptor;
import net.obnelin.rawview.RawViewFileFilter;
import net.obnelin.rawview.transformplugins.BufferedImageTransform;

public class ExportWizardGuiWindow extends JPanel implements GuiSelectionListener, ActionListener
{
	// gui components
	JPanel content = new JPanel(new BorderLayout());
	/**
	 * A vertical-line icon strip that holds one icon for each selected supported file.
	 */
	GuiIconView iconView = new GuiIconView(GuiIconView.STYLE_VERTICAL_LINE, 2);
	JPanel specificPanel = new JPanel(new BorderLayout());
	JPanel exportPanel = new JPanel(new BorderLayout());
	JPanel exportButtons = new JPanel(new FlowLayout());
	JPanel exportMediaPanel = new JPanel(new GridLayout(3, 1, 4, 4));
	/**
	 * Holds one ParameterPanel per transform plugin, stacked vertically by a BoxLayout and
	 * scrolled by pluginScroller.
	 */
	JPanel exportSettingsPanel = new JPanel();
	JPanel exportSettingsPanelHolder = new JPanel(new BorderLayout());
	JRadioButton radioLocal = new JRadioButton("Save as ...");
	JRadioButton radioMedia = new JRadioButton("Export to custom media");
	JComboBox comboMedia = new JComboBox();

	// settings components
	ExportSettingsLocal settingsLocal = new ExportSettingsLocal();
	ExportSettingsEmail settingsMail = new ExportSettingsEmail();

	// vars
	BufferedImageTransform[] plugins = null;
	/**
	 * Set from the dialog through actionPerformed and read by the export thread; the thread resets
	 * it to false once it has stopped.
	 */
	boolean shouldCancel = false;

	JScrollPane pluginScroller = new JScrollPane(exportSettingsPanel)
	{
		public void paint(Graphics g)
		{
			// After normal painting, draws 20-row fades into the background colour over the edges
			// of scrolled-away content.
			super.paint(g);
			Color c = null;
			int h = 20;
			JScrollBar scr = pluginScroller.getVerticalScrollBar();
			// The top fade only shows once the view has scrolled down by more than 1.
			if (scr.getValue() > 1)
			{
				for (int i = 0; i < h; i++)
				{
					// Alpha falls from 255 at the top row (i = 0) to 12 at row 19, so content
					// fades in downward. Lines stop 18 pixels short of the right edge.
					c = new Color(Gui.desktopWindowBackColor.getRed(), Gui.desktopWindowBackColor.getGreen(), Gui.desktopWindowBackColor.getBlue(), (int)((h - i) / (h * 1.0) * 255 ));
					g.setColor(c);
					g.drawLine(0, i, pluginScroller.getWidth() - 18, i);
				}
			}
			// Shows while more content lies below: with maximum 500 and visible amount 300 it
			// draws while the value is under 199.
			if (scr.getValue() < scr.getMaximum() - scr.getVisibleAmount() - 1)
			{
				for (int i = 0; i < h; i++)
				{
					// The reverse ramp: alpha rises from 0 to 242 toward the bottom edge.
					c = new Color(Gui.desktopWindowBackColor.getRed(), Gui.desktopWindowBackColor.getGreen(), Gui.desktopWindowBackColor.getBlue(), (int)(i / (h * 1.0) * 255 ));
					g.setColor(c);
					g.drawLine(0, pluginScroller.getHeight() - h + i, pluginScroller.getWidth() - 18, pluginScroller.getHeight() - h + i);
				}
			}
		}
	};
	JButton exportButton = new JButton(new ImageIcon(TextFactory.makeLogo("Export batch", GuiFonts.fontBoldBig, new Color(0x00000000, true), Color.WHITE)));
	CardLayout exporterPanels = new CardLayout();
	/**
	 * Card names for specificPanel, in step with exporterSettings; exportIndex indexes both
	 * arrays.
	 */
	String[] exporterNames = {"Local", "Email"};
	ExportSettingsPanel[] exporterSettings = {settingsLocal, settingsMail};
	int exportIndex = 0;
	/**
	 * Maps each selected Resource to its icon, so a removal event can find the icon to take out.
	 */
	HashMap cache = new HashMap();

	public ExportWizardGuiWindow()
	{
		super();
		this.setLayout(new BorderLayout());
		JPanel centrePanel = new JPanel(new BorderLayout()); centrePanel.setOpaque(false);
		JPanel leftFiller = new JPanel(); leftFiller.setOpaque(false);
		JPanel rightFiller = new JPanel(); rightFiller.setOpaque(false);
		// Replaces the BorderLayout set above; leftFiller and rightFiller, up to 500 pixels wide,
		// centre centrePanel.
		BoxLayout bl = new BoxLayout(this, BoxLayout.X_AXIS);
		this.setLayout(bl);
		this.add(leftFiller);
		this.add(centrePanel);
		centrePanel.add(content, BorderLayout.CENTER);
		this.add(rightFiller);
		leftFiller.setMinimumSize(new Dimension(1, 1));
		leftFiller.setMaximumSize(new Dimension(500, 1));
		rightFiller.setMinimumSize(new Dimension(1, 1));
		rightFiller.setMaximumSize(new Dimension(500, 1));
		this.setOpaque(false);
		content.setOpaque(false);
		centrePanel.setMinimumSize(new Dimension(1, 1));
		// Width is capped at 1024, and the fillers share the leftover horizontal space.
		centrePanel.setMaximumSize(new Dimension(1024, 1500));
		centrePanel.setPreferredSize(new Dimension(1024, 1500));
		content.add(iconView, BorderLayout.NORTH);
		content.add(specificPanel, BorderLayout.EAST);
		content.add(exportPanel, BorderLayout.CENTER);
		iconView.setPreferredSize(new Dimension(1, 130));
		iconView.setBorder(new GuiPanelBorder());
		iconView.setOpaque(false);
		specificPanel.setLayout(exporterPanels);
		specificPanel.setBorder(new GuiPanelBorder());
		// The cards are registered under exporterNames, the same names selectPage shows.
		specificPanel.add(exporterNames[0], this.settingsLocal);
		specificPanel.add(exporterNames[1], this.settingsMail);

		// Only one media entry exists, at index 0, which maps to page 1 (Email); any further entry
		// needs a matching entry in exporterNames and exporterSettings.
		comboMedia.addItem("Send batch as a E-mail");
		BoxLayout layout = new BoxLayout(this.exportSettingsPanel, BoxLayout.Y_AXIS);
		exportSettingsPanel.setLayout(layout);

		JPanel exportMediaPanelHolder = new JPanel(new BorderLayout());
		exportPanel.add(exportMediaPanelHolder, BorderLayout.NORTH);
		exportPanel.add(exportSettingsPanelHolder, BorderLayout.CENTER);
		exportPanel.add(exportButtons, BorderLayout.SOUTH);
		exportMediaPanelHolder.setOpaque(false);
		exportMediaPanel.setOpaque(true);
		exportMediaPanel.setBackground(Gui.desktopWindowBackColor);
		exportMediaPanelHolder.add(exportMediaPanel, BorderLayout.CENTER);
		exportMediaPanel.add(radioLocal); exportMediaPanel.add(radioMedia); exportMediaPanel.add(comboMedia);
		exportMediaPanel.setBackground(Gui.desktopWindowBackColor);
		exportMediaPanelHolder.setBorder(new GuiPanelBorder());
		comboMedia.setBorder(BorderFactory.createEmptyBorder(0, 20, 0, 0));

		exportSettingsPanelHolder.setBorder(new GuiPanelBorder());
		exportSettingsPanelHolder.add(this.pluginScroller, BorderLayout.CENTER);
		this.pluginScroller.getViewport().setBackground(Gui.desktopWindowBackColor);
		exportSettingsPanelHolder.setOpaque(false);
		this.exportPanel.setOpaque(false);
		this.exportSettingsPanel.setOpaque(false);
		this.specificPanel.setOpaque(false);
		this.pluginScroller.setBorder(BorderFactory.createEmptyBorder());
		this.pluginScroller.getVerticalScrollBar().setUI(new GuiScrollBarUI());

		exportButtons.add(this.exportButton);
		exportButtons.setOpaque(false);
		exportButton.setBorder(null);
		exportButton.setBackground(new Color(0x00000000, true));
		exportButton.setOpaque(true);

		this.radioLocal.setOpaque(false);
		this.radioMedia.setOpaque(false);
		this.comboMedia.setOpaque(false);
		this.radioLocal.setForeground(Color.WHITE);
		this.radioMedia.setForeground(Color.WHITE);
		this.comboMedia.setForeground(Color.BLACK);

		radioLocal.addChangeListener(new ChangeListener(){
			public void stateChanged(ChangeEvent ev)
			{
				if (radioLocal.isSelected()) selectPage(0);
			}
		});
		radioMedia.addChangeListener(new ChangeListener(){
			public void stateChanged(ChangeEvent ev)
			{
				// The combo index is shifted by one because page 0 is the local save page.
				if (radioMedia.isSelected()) selectPage(comboMedia.getSelectedIndex() + 1);
			}
		});
		// The group makes the two radios exclusive, so only one page listener acts per change.
		ButtonGroup group = new ButtonGroup();
		group.add(this.radioLocal);
		group.add(this.radioMedia);

		this.radioLocal.setFont(GuiFonts.fontBoldSmall);
		this.radioMedia.setFont(GuiFonts.fontBoldSmall);
		this.comboMedia.setFont(GuiFonts.fontBoldSmall);
		// Half of the main window's width at construction time; later window resizes do not change
		// these preferences.
		exportPanel.setPreferredSize(new Dimension(Gui.getInstance().getWidth() / 2, 1));
		specificPanel.setPreferredSize(new Dimension(Gui.getInstance().getWidth() / 2, 1));
		exportPanel.setMaximumSize(new Dimension(550, 1500));
		specificPanel.setMaximumSize(new Dimension(550, 1500));
		// From here on, selection changes call update.
		SelectionManager.getInstance().addListener(this);

		exportButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent ev)
			{
				// Cancel in the dialog goes to the window's actionPerformed, which sets shouldCancel.
				final GuiBuildDialog gd = new GuiBuildDialog(ExportWizardGuiWindow.this);
				// The batch runs on its own thread, so the dialog stays responsive and its cancel
				// action can be handled while the export goes on.
				new Thread()
				{
					public void run()
					{
						Resource resource = null;
						SelectionManager manager = SelectionManager.getInstance();
						gd.setCount(manager.size());
						// Its result is not checked; the batch goes on regardless.
						exporterSettings[exportIndex].initConnection();
						for (int i = 0; i < manager.size(); i++)
						{
							gd.setCurrent(i);
							// Each selection entry is cast to GuiIconViewIcon to get its resource.
							resource = ((GuiIconViewIcon)manager.getIndex(i)).getResource();
							gd.setText(new StringBuffer("Doing ").append(resource.getName()).toString());
							gd.setImage(ThumbnailManager.getInstance().getThumbnail(resource));
							// The engine's existing descriptor is reused when there is one;
							// otherwise a new one is created.
							ImageDescriptor desc = Gui.getInstance().getEngine().getImageDescriptor(resource);
							if (desc == null)
								desc = Gui.getInstance().getEngine().createImageDescriptor(resource);
							// The flag is checked once per image, after the descriptor step, so a
							// cancel takes effect before the next send rather than during one.
							if (shouldCancel)
							{
								exporterSettings[exportIndex].closeConnection();
								gd.dispose();
								shouldCancel = false;
								return;
							}
							gd.setText(new StringBuffer("Saving ").append(resource.getName()).toString());
							// A false result, or a file that could not be opened, is ignored and the
							// loop moves on to the next image.
							if (desc != null) exporterSettings[exportIndex].sendFile(desc);
						}
						exporterSettings[exportIndex].closeConnection();
						gd.dispose();
					}
				}.start();
			}
		});

		// Starts on the local save page; no radio is selected yet.
		this.selectPage(0);
	}

	public void setPluginList(BufferedImageTransform[] list)
	{
		this.plugins = list;
		// Each call appends one panel per transform, after any panels already present.
		for (int i = 0; i < this.plugins.length; i++)
		{
			ParameterPanel param = new ParameterPanel(plugins[i]);
			exportSettingsPanel.add(param);
		}
	}

	public void selectPage(int index)
	{
		this.exportIndex = index;
		// The index must be a valid position in exporterNames and exporterSettings.
		exporterPanels.show(this.specificPanel, this.exporterNames[this.exportIndex]);
	}

	/**
	 * EVENT_ADD adds an icon for a newly selected supported file; EVENT_REMOVE removes it again.
	 */
	public void update(int type, Object obj)
	{
		Resource child = ((GuiIconViewIcon)obj).getResource();
		if (type == EVENT_ADD)
		{
			// Unsupported files get no icon and no cache entry, so their later removal events do
			// nothing.
			if (RawViewFileFilter.supportedFileType(child.getFileName()))
			{
				GuiIconViewIcon icon = new GuiIconViewIcon(iconView, child, null);
				iconView.container.add(icon);
				cache.put(child, icon);
			}
		}
		else if (type == EVENT_REMOVE)
		{
			if (cache.containsKey(child))
			{
				GuiIconViewIcon icon = (GuiIconViewIcon)cache.get(child);
				iconView.container.remove(icon);
				cache.remove(child);
			}
		}
		// Refreshes the component tree so added or removed icons are laid out again.
		this.updateUI();
	}

	public Object[] getTransforms()
	{
		ArrayList l = new ArrayList();
		ParameterPanel p;
		// Walks the components in display order; only ParameterPanels count.
		for (int i = 0; i < this.exportSettingsPanel.getComponentCount(); i++)
		{
			if (this.exportSettingsPanel.getComponent(i) instanceof ParameterPanel)
			{
				p = (ParameterPanel)this.exportSettingsPanel.getComponent(i);
				// Only active panels contribute, so the result is empty when none is active or no
				// plugins were set.
				if (p.isActive())
					l.add(p.getTransform());
			}
		}
		return l.toArray();
	}

	public void updateFs(TTLFS fs)
	{
		this.settingsLocal.updateFs(fs);
	}

	public void actionPerformed(ActionEvent ev)
	{
		// Only raises the flag; the export thread does the closing and disposing.
		this.shouldCancel = true;
	}
}
