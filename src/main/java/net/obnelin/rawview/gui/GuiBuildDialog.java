/*
 * A non-modal export progress dialog. It shows a status line, a progress bar whose range and
 * position the caller sets through setCount and setCurrent, and a 180 px preview panel on the left
 * whose image setImage replaces. Cancel forwards its event to the listener given to the
 * constructor. The two custom panels read this dialog's fields directly (content, currentPanel,
 * currentImage, statusImage) to paint the header caption and the centred preview.
 */
package net.obnelin.rawview.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

public class GuiBuildDialog extends JDialog
{
	/**
	 * Drawn centred by GuiBuildDialogCurrentPanel; while it is null, only the panel's children are
	 * painted.
	 */
	Image currentImage=null;
	/**
	 * Header caption image. GuiBuildDialogContentPanel creates it on its first paint and reuses it
	 * after that.
	 */
	Image statusImage=null;
	JPanel content=new GuiBuildDialogContentPanel(this, new BorderLayout());
	JPanel currentPanel=new GuiBuildDialogCurrentPanel(this,  new BorderLayout());
	JButton cancel=new JButton("Cancel");
	JPanel infoPanel=new JPanel(new BorderLayout());
	JPanel buttonPanel=new JPanel(new FlowLayout());
	JLabel infoLabel=new JLabel("");
	/**
	 * Minimum, maximum and value all start at 0 until setCount gives a range.
	 */
	JProgressBar progress=new JProgressBar(0, 0, 0);
	ActionListener cancelListener=null;
	
	public GuiBuildDialog(ActionListener c)
	{
		// Not modal, so the constructor returns and the caller can keep exporting while it updates
		// this dialog.
		super(Gui.getInstance(), false);
		cancelListener=c;
		setContentPane(content);
		// The content panel isn't opaque; its own paint fills the header and body colours.
		content.setOpaque(false);
		content.setBackground(Gui.desktopWindowBackColor);
		content.add(currentPanel, BorderLayout.WEST);
		JPanel infoHolder=new JPanel(new BorderLayout());
		infoHolder.add(infoPanel, BorderLayout.CENTER);
		infoHolder.add(buttonPanel, BorderLayout.SOUTH);
		content.add(infoHolder, BorderLayout.CENTER);
		
		JPanel filler=new JPanel();
		filler.setOpaque(true);
		filler.setBackground(Gui.desktopWindowBackColor);
		currentPanel.add(filler, BorderLayout.CENTER);
		currentPanel.setOpaque(false);
		infoPanel.setOpaque(false);
		buttonPanel.setOpaque(false);
		infoHolder.setOpaque(false);
		buttonPanel.add(cancel);
		cancel.setBorder(BorderFactory.createEmptyBorder());
		cancel.setBackground(Gui.desktopWindowBackColor);
		infoPanel.add(infoLabel, BorderLayout.CENTER);
		infoPanel.add(progress, BorderLayout.SOUTH);
		infoLabel.setForeground(Color.WHITE);
		infoLabel.setFont(GuiFonts.fontBold);
		cancel.setForeground(Color.WHITE);
		cancel.setFont(GuiFonts.fontBold);
		// The 180 px width matches the 180 px offset GuiBuildDialogContentPanel uses to centre the
		// header caption to the right of this panel.
		currentPanel.setPreferredSize(new Dimension(180, 180));
		currentPanel.setBorder(new GuiPanelBorder());
		infoPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 20, 5));
		infoLabel.setBorder(BorderFactory.createEmptyBorder(5, 5, 10, 5));
		setSize(500, 230);
		content.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		
		Dimension screenSize=Toolkit.getDefaultToolkit().getScreenSize();
		Dimension frameSize=getSize();
		
		setLocation((screenSize.width-frameSize.width)/2, (screenSize.height-frameSize.height)/2);
		setVisible(true);
		setTitle("RawView - Export");
		cancel.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent arg0)
			{
				// The cancel event is passed on unchanged to the listener supplied by the caller.
				cancelListener.actionPerformed(arg0);
			}
		});
	}
	
	public void setText(String text)
	{
		infoLabel.setText(text);
	}
	
	public void setImage(Image image)
	{
		currentImage=image;
		currentPanel.repaint();
	}
	
	public void setCount(int i)
	{
		// With setCurrent this defines the bar's fill fraction. For example, a count of 40 and a
		// current value of 10 show a quarter.
		progress.setMaximum(i);
	}
	
	public void setCurrent(int i)
	{
		progress.setValue(i);
	}
	
}
