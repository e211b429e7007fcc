/*
 * Lets the user pick a destination folder in a tree over the engine's file system, then writes
 * each exported image there as JPEG or TIFF. sendFile renders the image, derives the file name,
 * and branches on the selected folder's resource kind. A local folder gets the file written
 * straight into it. An SFTP or FTP folder gets a randomly named file under TEMP, which is then
 * passed with the target name to the resource's newInstance. The JPEG quality choice is restored
 * from and saved to the engine's properties under "export_fs_quality".
 */
package net.obnelin.rawview.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.tree.DefaultTreeModel;

import net.obnelin.filesystem.Resource;
import net.obnelin.filesystem.TTLFS;
import net.obnelin.filesystem.ftp.FtpResource;
import net.obnelin.filesystem.local.LocalResource;
import net.obnelin.filesystem.sftp.SftpResource;
import net.obnelin.rawview.Engine;
import net.obnelin.rawview.ImageDescriptor;
import net.obnelin.rawview.JpegWriter;

/**
 * Export panel that writes each rendered image as a JPEG or TIFF into the folder chosen in its tree;
 * remote folders get a temporary local file first.
 */
public class ExportSettingsLocal extends JPanel implements ExportSettingsPanel
{
	/**
	 * Index 0 is JPEG and index 1 is TIFF; sendFile and writeImage both test for index 1, so the
	 * order here must stay as it is.
	 */
	String[] formats = {"JPEG compressed (jpg) 8-bit", "TIFF uncompressed (tif) 8-bit" };
	String[] compressionJpeg = {"Best quality", "Good quality", "Decent quality", "Bad quality", "Awful quality"};
	/**
	 * A relative path, "tmp" plus the platform separator, so it resolves against the working
	 * directory.
	 */
	public static final String TEMP = new StringBuffer("tmp").append(File.separator).toString();
	/**
	 * Matched to compressionJpeg by index: "Good quality" at index 1 gives 95, "Awful quality" at
	 * index 4 gives 60.
	 */
	int[] compressionJpegValues = {100, 95, 90, 80, 60};
	GuiTreeView treeView = null;
	JLabel captionLabel = new JLabel(new ImageIcon(TextFactory.makeLogo("Select a destination folder :", GuiFonts.fontBoldSmall, new Color(0x00000000, true), Color.WHITE)));
	JLabel destinationLabel = new JLabel("Current destination directory : ");
	JLabel formatLabel = new JLabel("File format : ");
	JLabel compressionLabel = new JLabel("Compression : ");
	JComboBox formatCombo = new JComboBox(formats);
	JComboBox compressionCombo = new JComboBox(compressionJpeg);
	JPanel parameterPanel = new JPanel(new BorderLayout(0, 5));

	public ExportSettingsLocal()
	{
		super();
		// The tree starts on the engine's current file system; updateFs swaps in another one
		// later.
		treeView = new GuiTreeView(new DefaultTreeModel(new RootFolderTreeNode(Gui.getInstance().getEngine().getFs())));
		treeView.setBorder(new GuiPanelBorder());
		treeView.setBackground(Gui.desktopWindowBackColor);
		treeView.setOpaque(true);

		this.setLayout(new BorderLayout());
		this.add(treeView, BorderLayout.CENTER);
		this.add(captionLabel, BorderLayout.NORTH);
		this.add(parameterPanel, BorderLayout.SOUTH);
		captionLabel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
		captionLabel.setOpaque(false);

		this.setOpaque(true);
		this.setBackground(Gui.desktopWindowBackColor);
		parameterPanel.setOpaque(false);
		destinationLabel.setOpaque(false);
		formatLabel.setOpaque(false);
		compressionLabel.setOpaque(false);
		destinationLabel.setFont(GuiFonts.fontBoldSmall);
		formatLabel.setFont(GuiFonts.fontBoldSmall);
		compressionLabel.setFont(GuiFonts.fontBoldSmall);
		formatCombo.setFont(GuiFonts.fontBoldSmall);
		compressionCombo.setFont(GuiFonts.fontBoldSmall);
		destinationLabel.setForeground(Color.WHITE);
		formatLabel.setForeground(Color.WHITE);
		compressionLabel.setForeground(Color.WHITE);
		parameterPanel.add(destinationLabel, BorderLayout.NORTH);

		JPanel holder1 = new JPanel(new BorderLayout()); JPanel holder2 = new JPanel(new BorderLayout());
		holder1.setOpaque(false); holder2.setOpaque(false);
		holder1.add(formatLabel, BorderLayout.WEST); holder2.add(compressionLabel, BorderLayout.WEST);
		holder1.add(formatCombo, BorderLayout.CENTER); holder2.add(compressionCombo, BorderLayout.CENTER);
		parameterPanel.add(holder1, BorderLayout.CENTER); parameterPanel.add(holder2, BorderLayout.SOUTH);
		parameterPanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
		try
		{
			// The property holds the combo index as a decimal string, for example "2" for "Decent
			// quality".
			String quality = null;
			if ((quality = Engine.getInstance().getPropertiesManager().getProperty("export_fs_quality")) != null)
				compressionCombo.setSelectedIndex(new Integer(quality));
			else
				compressionCombo.setSelectedIndex(0);
		}
		catch (Exception e)
		{
			// A non-numeric value makes the Integer constructor throw, and an index outside 0..4
			// makes setSelectedIndex throw IllegalArgumentException; both fall back to the first
			// entry.
			compressionCombo.setSelectedIndex(0);
		}

		compressionCombo.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent ev)
			{
				// Runs on every selection change, so the last choice is what the next panel reads
				// back.
				Engine.getInstance().getPropertiesManager().setProperty("export_fs_quality", new StringBuffer().append(compressionCombo.getSelectedIndex()).toString());
			}
		});
	}

	public boolean isReady()
	{
		// Always false, so initConnection and closeConnection both return false as well.
		return false;
	}

	public boolean initConnection()
	{
		if (this.isReady())
			return true;
		else
			return false;
	}

	public boolean closeConnection()
	{
		if (this.isReady())
			return true;
		else
			return false;
	}


	/**
	 * Returns false when no image is built, or when the selected folder matches none of the three
	 * resource kinds and nothing is written.
	 */
	public boolean sendFile(ImageDescriptor desc)
	{
		// Renders with the transforms held by the Gui instance; a null result ends the call before
		// any file is made.
		BufferedImage image = Gui.getInstance().getEngine().buildImage(desc, Gui.getInstance().getTransforms());
		if (image == null) return false;
		// The second format in formatCombo is TIFF; writeImage writes the same choice.
		String ext = formatCombo.getSelectedIndex() == 1 ? ".tif" : ".jpg";
		File file = null;
		// Whatever folder is selected in the tree at the moment of the call, so a change mid-batch
		// changes the destination of later images.
		Resource res = treeView.getSelectedFolder();
		if (res instanceof LocalResource)
		{
			String dir = res.getFile().getAbsolutePath();
			// Adds the separator only when it is missing, so "C:\out" and "C:\out\" both give
			// "C:\out\".
			if (!dir.endsWith(File.separator)) dir = new StringBuffer(dir).append(File.separator).toString();
			// Swaps the last extension for ext, e.g. "IMG_01.CR2" becomes "IMG_01.jpg"; a name
			// with no dot makes lastIndexOf return -1 and substring throws.
			file = new File(new StringBuffer(dir).append(desc.getName().substring(0, desc.getName().lastIndexOf("."))).append(ext).toString());
			writeImage(file, desc, image);
		}
		else if (res instanceof SftpResource)
		{
			// mkdir makes only the tmp folder itself, which works because its parent is the
			// working directory.
			if (!new File(TEMP).exists()) new File(TEMP).mkdir();
			String filename = "";
			// Eight random digits, for example "30571948", which with ext becomes
			// "tmp/30571948.jpg" on a Unix-style separator.
			for (int i = 0; i < 8; i++) filename = new StringBuffer(filename).append((int)(Math.random() * 10)).toString();
			filename = new StringBuffer(filename).append(ext).toString();
			file = new File(new StringBuffer(TEMP).append(filename).toString());
			// The file is written locally first; newInstance gets that file and the remote name,
			// for example "IMG_01.jpg".
			writeImage(file, desc, image);
			((SftpResource)res).newInstance(file, new StringBuffer(desc.getName().substring(0, desc.getName().lastIndexOf("."))).append(ext).toString());
		}
		else if (res instanceof FtpResource)
		{
			// Same steps as the SFTP branch: a random name under TEMP, then newInstance with the
			// local file and the target name.
			if (!new File(TEMP).exists()) new File(TEMP).mkdir();
			String filename = "";
			for (int i = 0; i < 8; i++) filename = new StringBuffer(filename).append((int)(Math.random() * 10)).toString();
			filename = new StringBuffer(filename).append(ext).toString();
			file = new File(new StringBuffer(TEMP).append(filename).toString());
			writeImage(file, desc, image);
			// Progress goes to standard output; print and println wrap the call so both parts land
			// on one line.
			System.out.print(new StringBuffer("sending : ").append(file.getAbsolutePath()).toString());
			((FtpResource)res).newInstance(file, new StringBuffer(desc.getName().substring(0, desc.getName().lastIndexOf("."))).append(ext).toString());
			System.out.println(" sent...");
		}
		// True whenever one of the three branches ran, even if the write failed, because
		// writeImage only prints its IOException.
		return file != null;
	}

	/**
	 * Writes TIFF uncompressed when formatCombo shows TIFF, else JPEG at the chosen quality.
	 */
	private void writeImage(File file, ImageDescriptor desc, BufferedImage image)
	{
		// Reads the combo at write time, the same index sendFile used for ext, so the extension
		// and the format agree.
		if (formatCombo.getSelectedIndex() == 1)
		{
			try
			{
				// A failed write is printed and then ignored.
				ImageIO.write(image, "tif", file);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		else
			JpegWriter.writeJpeg(file, desc.getRawFile(), image, compressionJpegValues[this.compressionCombo.getSelectedIndex()]);
	}

	public void updateFs(TTLFS fs)
	{
		// A fresh model built on the given file system replaces the whole folder tree.
		treeView.setModel(new DefaultTreeModel(new RootFolderTreeNode(fs)));
	}
}
