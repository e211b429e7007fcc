/*
 * Answers the questions a JSch SSH session asks through its UserInfo callbacks, as a modal dialog
 * owned by the main Gui window. The constructor builds two styled panels, one for yes/no and one
 * for a password, but installs neither as the content pane; promptPassword is the only method that
 * installs one. Yes/no questions are asked through a separate JOptionPane rather than these
 * panels. Both getters return null, and text passed to showMessage is discarded.
 */
package net.obnelin.rawview.gui;

import com.jcraft.jsch.UserInfo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;

public class GuiQuestionDialog extends JDialog implements UserInfo
{
	JPanel contentYesNo = new JPanel(new BorderLayout());
	JPanel contentPassword = new JPanel(new BorderLayout());
	JTextArea messageArea = new JTextArea();			
	JButton yesButton = new JButton("Yes");
	JButton noButton = new JButton("No");
	JPanel buttonPanel = new JPanel(new FlowLayout());
	
	JLabel passwordLabel = new JLabel("Password : ");
	JPasswordField passwordField = new JPasswordField("");
	JButton okButton = new JButton("OK");
	
	public GuiQuestionDialog()
	{
		super(Gui.getInstance(), true);

		contentYesNo.setBorder(new GuiPanelBorder());
		contentPassword.setBorder(new GuiPanelBorder());

		contentYesNo.setLayout(new BorderLayout());
		contentPassword.setLayout(new BorderLayout());

		buttonPanel.add(yesButton);
		buttonPanel.add(noButton);
		
		contentYesNo.add(messageArea, BorderLayout.NORTH);
		contentYesNo.add(buttonPanel, BorderLayout.SOUTH);
		
		contentPassword.add(passwordLabel, BorderLayout.WEST);
		contentPassword.add(passwordField, BorderLayout.CENTER);
		contentPassword.add(okButton, BorderLayout.SOUTH);
		
		okButton.setOpaque(true);
		okButton.setBackground(Gui.desktopWindowBackColor);
		okButton.setForeground(Color.WHITE);
		okButton.setFont(GuiFonts.fontBoldSmall);

		yesButton.setOpaque(true);
		yesButton.setBackground(Gui.desktopWindowBackColor);
		yesButton.setForeground(Color.WHITE);
		yesButton.setFont(GuiFonts.fontBoldSmall);

		noButton.setOpaque(true);
		noButton.setBackground(Gui.desktopWindowBackColor);
		noButton.setForeground(Color.WHITE);
		noButton.setFont(GuiFonts.fontBoldSmall);

		messageArea.setFont(GuiFonts.fontBoldSmall);
		messageArea.setBackground(Gui.desktopWindowBackColor);
		messageArea.setForeground(Color.WHITE);
		messageArea.setOpaque(false);
		messageArea.setBorder(null);
		
		contentYesNo.setOpaque(true);
		contentYesNo.setBackground(Gui.desktopWindowBackColor);
		
		contentPassword.setOpaque(true);
		contentPassword.setBackground(Gui.desktopWindowBackColor);
		
		setSize(500, 270);
		// Replaces the GuiPanelBorder borders set earlier, so those never show.
		contentYesNo.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		contentPassword.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension frameSize = getSize();
		
		// Centres the dialog on screen: 500x270 on a 1920x1080 screen gives (710, 405).
		setLocation((screenSize.width - frameSize.width) / 2, (screenSize.height - frameSize.height) / 2);
		
		setTitle("RawView - Account manager");
	}
	
	public String getPassphrase()
	{
		return null;
	}

	public String getPassword()
	{
		return null;
	}

	public boolean promptPassword(String message)
	{
		// Installs the password panel but does not show the dialog; returning false tells JSch
		// that no password was entered.
		setContentPane(contentPassword);
		return false;
	}

	public boolean promptPassphrase(String message)
	{
		// Always answers true, while getPassphrase supplies null.
		return true;
	}

	public boolean promptYesNo(String message)
	{
		int answer = JOptionPane.showConfirmDialog(Gui.getInstance(), message, "RawView - Account manager", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
		// Only an explicit Yes counts; No, or closing the box (CLOSED_OPTION), returns false.
		return answer == JOptionPane.YES_OPTION;
	}

	public void showMessage(String message)
	{
	}
}
