/*
 * A modal dialog for viewing, adding, editing and deleting the account entries that
 * FileSystemTools.entries() supplies, and for writing them back with FileSystemTools.writeEntries.
 * The list in entries is the shared state: item i of accountCombo is the name of entries.get(i),
 * so update rebuilds the combo in list order to keep the two indexes matched. Field and type
 * listeners write each edit straight into the selected entry, and refreshInfo then copies that
 * entry back into the fields. The whole list is saved when OK is pressed or the window is closed.
 */
package net.obnelin.rawview.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.obnelin.filesystem.TTLFS;
import net.obnelin.rawview.FileSystemEntry;
import net.obnelin.rawview.FileSystemTools;

public class GuiAccountManager extends JDialog
{
	TTLFS fs=null;
	
	JPanel content=new JPanel(new BorderLayout());
	
	
	
	/**
	 * Item i shows the name of entries.get(i); a selected index of -1 means no account is chosen,
	 * and every edit listener then returns without writing.
	 */
	JComboBox accountCombo=new JComboBox();
	JLabel accountLabel=new JLabel("Accounts");
	JPanel accountPanel=new JPanel(new BorderLayout());
	JButton newButton=new JButton("Add");
	
	
	/**
	 * Six rows, one column and 4 px gaps, filled in order by typeRow to buttonRow.
	 */
	JPanel infoPanel=new JPanel(new GridLayout(6, 1, 4, 4));
	
	JLabel typeLabel=new JLabel("Account type : ");
	JLabel nameLabel=new JLabel("Account name : ");
	JLabel addressLabel=new JLabel("Host address : ");
	JLabel userLabel=new JLabel("User name : ");
	JLabel passwordLabel=new JLabel("Password : ");
	
	/**
	 * The position of each label is used as a type tag: the selected index goes to setType and to
	 * the FileSystemEntry constructor, and refreshInfo selects by getTypeTag. Reordering these
	 * strings would change which tag each label stands for.
	 */
	String[] types={"Local filesystem", "Ftp-account", "SFtp-account"};
	
	JComboBox typeCombo=new JComboBox(types);
	JTextField nameField=new JTextField("");
	JTextField addressField=new JTextField("");
	JTextField userField=new JTextField("");
	JTextField passwordField=new JTextField("");
	
	JButton deleteButton=new JButton("Delete account");
	
	JButton okButton=new JButton("OK");
	
	/**
	 * Raw list of FileSystemEntry objects. It stays null until the constructor loads it near its
	 * end, before the dialog is shown.
	 */
	ArrayList entries=null;
	
	
	public GuiAccountManager(TTLFS fs)
	{
		// The dialog is owned by the main window and is modal, so setVisible(true) at the end of
		// this constructor blocks the caller until the dialog closes.
		super(Gui.getInstance(), true);
		this.fs=fs;
		
		accountPanel.add(accountLabel, BorderLayout.NORTH);
		accountPanel.add(accountCombo, BorderLayout.CENTER);
		accountPanel.add(newButton, BorderLayout.EAST);
		
		accountPanel.setBorder(new GuiPanelBorder());
		infoPanel.setBorder(new GuiPanelBorder());
		
		JPanel typeRow=new JPanel(new BorderLayout());
		JPanel nameRow=new JPanel(new BorderLayout());
		JPanel addressRow=new JPanel(new BorderLayout());
		JPanel userRow=new JPanel(new BorderLayout());
		JPanel passwordRow=new JPanel(new BorderLayout());
		JPanel buttonRow=new JPanel(new BorderLayout());
		
		typeRow.add(typeLabel, BorderLayout.WEST);
		typeRow.add(typeCombo, BorderLayout.CENTER);
		nameRow.add(nameLabel, BorderLayout.WEST);
		nameRow.add(nameField, BorderLayout.CENTER);
		addressRow.add(addressLabel, BorderLayout.WEST);
		addressRow.add(addressField, BorderLayout.CENTER);
		userRow.add(userLabel, BorderLayout.WEST);
		userRow.add(userField, BorderLayout.CENTER);
		passwordRow.add(passwordLabel, BorderLayout.WEST);
		passwordRow.add(passwordField, BorderLayout.CENTER);
		buttonRow.add(deleteButton, BorderLayout.EAST);
		buttonRow.add(okButton, BorderLayout.WEST);
		
		
		infoPanel.add(typeRow);
		infoPanel.add(nameRow);
		infoPanel.add(addressRow);
		infoPanel.add(userRow);
		infoPanel.add(passwordRow);
		infoPanel.add(buttonRow);
		
		accountLabel.setFont(GuiFonts.fontBoldSmall);
		accountCombo.setFont(GuiFonts.fontBoldSmall);
		newButton.setFont(GuiFonts.fontBoldSmall);
		deleteButton.setFont(GuiFonts.fontBoldSmall);
		okButton.setFont(GuiFonts.fontBoldSmall);
		okButton.setFont(GuiFonts.fontBoldSmall);
		typeLabel.setFont(GuiFonts.fontBoldSmall);
		typeCombo.setFont(GuiFonts.fontBoldSmall);
		nameLabel.setFont(GuiFonts.fontBoldSmall);
		nameField.setFont(GuiFonts.fontBoldSmall);
		addressLabel.setFont(GuiFonts.fontBoldSmall);
		addressField.setFont(GuiFonts.fontBoldSmall);
		userLabel.setFont(GuiFonts.fontBoldSmall);
		userField.setFont(GuiFonts.fontBoldSmall);
		passwordLabel.setFont(GuiFonts.fontBoldSmall);
		passwordField.setFont(GuiFonts.fontBoldSmall);
		
		accountLabel.setOpaque(false);
		newButton.setOpaque(true);
		deleteButton.setOpaque(true);
		deleteButton.setBorder(BorderFactory.createEmptyBorder());
		okButton.setOpaque(true);
		okButton.setBorder(BorderFactory.createEmptyBorder());
		okButton.setBackground(Gui.desktopWindowBackColor);
		okButton.setForeground(Color.WHITE);
		typeLabel.setOpaque(false);
		nameLabel.setOpaque(false);
		addressLabel.setOpaque(false);
		userLabel.setOpaque(false);
		passwordLabel.setOpaque(false);
		
		typeRow.setOpaque(false);
		nameRow.setOpaque(false);
		addressRow.setOpaque(false);
		userRow.setOpaque(false);
		passwordRow.setOpaque(false);
		buttonRow.setOpaque(false);
		
		// In a BorderLayout WEST slot only the preferred width counts, and the height is stretched
		// to the row. A width of 120 lines the five labels up as one column.
		typeLabel.setPreferredSize(new Dimension(120, 1));
		userLabel.setPreferredSize(new Dimension(120, 1));
		addressLabel.setPreferredSize(new Dimension(120, 1));
		passwordLabel.setPreferredSize(new Dimension(120, 1));
		nameLabel.setPreferredSize(new Dimension(120, 1));
		
		accountLabel.setForeground(Color.WHITE);
		newButton.setForeground(Color.WHITE);
		newButton.setBackground(Gui.desktopWindowBackColor);
		deleteButton.setForeground(Color.WHITE);
		deleteButton.setBackground(Gui.desktopWindowBackColor);
		typeLabel.setForeground(Color.WHITE);
		nameLabel.setForeground(Color.WHITE);
		addressLabel.setForeground(Color.WHITE);
		userLabel.setForeground(Color.WHITE);
		passwordLabel.setForeground(Color.WHITE);
		
		accountCombo.setForeground(Color.BLACK);
		typeCombo.setForeground(Color.BLACK);
		
		accountPanel.setBackground(Gui.desktopWindowBackColor);
		accountPanel.setOpaque(true);
		infoPanel.setBackground(Gui.desktopWindowBackColor);
		infoPanel.setOpaque(true);
		
		// The name can't be typed here; refreshInfo fills it from entry.getName().
		nameField.setEditable(false);
		
		
		// keyReleased copies each edit into the entry as it is typed. The action listener covers
		// Enter. Both do nothing while no account is selected.
		addressField.addKeyListener(new KeyAdapter()
		{
			public void keyReleased(KeyEvent e)
			{
				if (accountCombo.getSelectedIndex()==-1) return;
				FileSystemEntry entry=(FileSystemEntry)entries.get(accountCombo.getSelectedIndex());
				entry.setAddress(addressField.getText());
				refreshInfo();
			}
		});
		addressField.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				if (accountCombo.getSelectedIndex()==-1) return;
				FileSystemEntry entry=(FileSystemEntry)entries.get(accountCombo.getSelectedIndex());
				entry.setAddress(addressField.getText());
				refreshInfo();
			}
		});
		userField.addKeyListener(new KeyAdapter()
		{
			public void keyReleased(KeyEvent e)
			{
				if (accountCombo.getSelectedIndex()==-1) return;
				FileSystemEntry entry=(FileSystemEntry)entries.get(accountCombo.getSelectedIndex());
				entry.setUsername(userField.getText());
				refreshInfo();
			}
		});
		userField.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				if (accountCombo.getSelectedIndex()==-1) return;
				FileSystemEntry entry=(FileSystemEntry)entries.get(accountCombo.getSelectedIndex());
				entry.setUsername(userField.getText());
				refreshInfo();
			}
		});
		passwordField.addKeyListener(new KeyAdapter()
		{
			public void keyReleased(KeyEvent e)
			{
				if (accountCombo.getSelectedIndex()==-1) return;
				FileSystemEntry entry=(FileSystemEntry)entries.get(accountCombo.getSelectedIndex());
				entry.setPassword(passwordField.getText());
				refreshInfo();
			}
		});
		passwordField.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				if (accountCombo.getSelectedIndex()==-1) return;
				FileSystemEntry entry=(FileSystemEntry)entries.get(accountCombo.getSelectedIndex());
				entry.setPassword(passwordField.getText());
				refreshInfo();
			}
		});
		
		// The chosen index becomes the entry's type tag. refreshInfo then enables or disables the
		// user and password fields for that type.
		typeCombo.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				if (accountCombo.getSelectedIndex()==-1) return;
				FileSystemEntry entry=(FileSystemEntry)entries.get(accountCombo.getSelectedIndex());
				entry.setType(typeCombo.getSelectedIndex());
				refreshInfo();
			}
		});
		
		
		
		
		content.setBackground(Gui.desktopWindowBackColor);
		content.setOpaque(true);
		
		content.add(accountPanel, BorderLayout.NORTH);
		content.add(infoPanel, BorderLayout.CENTER);
		
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(content, BorderLayout.CENTER);
		
		
		// Each selection change shows that account's values in the info fields.
		accountCombo.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				refreshInfo();
				
			}
		});
		newButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// The new entry takes the currently selected type. Because update re-adds entries
				// in list order, the last combo item is the new one. For example, with 3 entries
				// the new one sits at index 3, the count becomes 4, and index 3 is selected.
				entries.add(new FileSystemEntry(typeCombo.getSelectedIndex()));
				update();
				System.out.println(accountCombo.getItemCount());
				accountCombo.setSelectedIndex(accountCombo.getItemCount()-1);
				refreshInfo();
			}
		});
		typeCombo.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				
			}
		});
		deleteButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// With no selection there is nothing to delete. Otherwise the entry at the
				// selected index is removed and the combo is rebuilt, so the indexes again match
				// the shorter list.
				if (accountCombo.getSelectedIndex()==-1) return;
				entries.remove(accountCombo.getSelectedIndex());
				update();
			}
		});
		
		// save writes the list before dispose closes the dialog.
		okButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				save();
				dispose();
			}
		});
		
		
		
		
		// The entries must be loaded and listed before setVisible, because the modal call below
		// doesn't return until the dialog is closed.
		entries=FileSystemTools.entries();
		update();
		
		
		setSize(500, 270);
		content.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		
		
		
		// The dialog is centred on screen. For example, a 1920×1080 screen and a 500×270 dialog
		// give a location of (710, 405).
		Dimension screenSize=Toolkit.getDefaultToolkit().getScreenSize();
		Dimension frameSize=getSize();
		
		setLocation((screenSize.width-frameSize.width)/2, (screenSize.height-frameSize.height)/2);
		
		this.setTitle("RawView - Account manager");
		
		
		this.setVisible(true);
	}
	
	/**
	 * Refresh the account combo box.
	 */
	public void update()
	{
		accountCombo.removeAllItems();
		// removeAllItems runs first, so item i ends up matching entries.get(i) exactly.
		for (int i=0; i<entries.size(); i++)
		{
			
			accountCombo.addItem(((FileSystemEntry)entries.get(i)).getName());
		}
		accountCombo.updateUI();
		
	}
	
	/**
	 * Refresh the info panes. If it's a local account, disable the username/password fields.
	 */
	public void refreshInfo()
	{
		// No entry is shown for an index of -1 or one past the item count; the fields then keep
		// their current text.
		if (accountCombo.getSelectedIndex()>=accountCombo.getItemCount()) return;
		if (accountCombo.getSelectedIndex()==-1) return;
		FileSystemEntry entry=(FileSystemEntry)(entries.get(accountCombo.getSelectedIndex()));
		// Only a changed text is set, so the caret of a field being typed in stays where it is.
		if (!userField.getText().equals(entry.getUsername())) userField.setText(entry.getUsername());
		if (!addressField.getText().equals(entry.getAddress())) addressField.setText(entry.getAddress());
		if (!passwordField.getText().equals(entry.getPassword())) passwordField.setText(entry.getPassword());
		nameField.setText(entry.getName());
		// The type combo is set from the entry's tag, which relies on the tags matching the order
		// of the types array.
		typeCombo.setSelectedIndex(entry.getTypeTag());
		// "Local filesystem" needs no credentials. The address field stays
		// enabled for every type.
		if (entry.getTypeTag()==FileSystemEntry.TYPE_LOCAL)
		{
			userField.setEnabled(false);
			passwordField.setEnabled(false);
		}
		else
		{
			userField.setEnabled(true);
			passwordField.setEnabled(true);
		}
		
	}
	
	/**
	 * Writes the whole list, edits included, through FileSystemTools. It is called by OK and on
	 * window closing.
	 */
	public void save()
	{
		FileSystemTools.writeEntries(entries);
	}
	
	/*
	 * Saves the entries when the window's close button is pressed, the same way the OK button does.
	 */
	protected void processWindowEvent(WindowEvent e)
	{
		// The default close handling runs first; then a closing event saves the list.
		super.processWindowEvent(e);
		if (e.getID()==WindowEvent.WINDOW_CLOSING) save();
	}
}
