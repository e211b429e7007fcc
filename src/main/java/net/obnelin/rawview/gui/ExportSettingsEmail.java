/*
 * Export panel that sends exported images as e-mail attachments. For each export, initConnection
 * starts an empty list. Each sendFile renders an image, writes it as a JPEG with a random
 * eight-digit name under tmp/, and adds that file to the list. closeConnection then mails all the
 * listed files from a background thread, using the SMTP host, sender address and account name held
 * by the properties manager. initConnection must run before sendFile or closeConnection, because
 * both use the list it creates.
 */
package net.obnelin.rawview.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import net.obnelin.rawview.Engine;
import net.obnelin.rawview.ImageDescriptor;
import net.obnelin.rawview.JpegWriter;
import net.obnelin.rawview.PropertiesManager;
import net.obnelin.rawview.WorkProcess;

public class ExportSettingsEmail extends JPanel implements ExportSettingsPanel, WorkProcess
{
	/**
	 * A relative path, so the temporary folder is resolved against the working directory.
	 */
	public static final String TEMP = "tmp"+File.separator;
	
	JTextField addressField = new JTextField();
	JTextField subjectField = new JTextField();
	JTextArea messageArea = new JTextArea();
	JLabel configureLabel = new JLabel("No account configured");
	JButton configureButton = new JButton("Configure");
	
	JPanel addressPanel = new JPanel(new BorderLayout());
	JPanel subjectPanel = new JPanel(new BorderLayout());
	JPanel messagePanel = new JPanel(new BorderLayout());
	JPanel configurePanel = new JPanel(new BorderLayout());
	
	/**
	 * Files written by sendFile for the current export; this stays null until initConnection runs.
	 */
	ArrayList toSend = null;
	
	String compressionJpeg[] = {"Best quality", "Good quality", "Decent quality", "Bad quality", "Awful quality"};
	/**
	 * Parallel to compressionJpeg: the selected index picks the quality, so index 2, "Decent
	 * quality", gives 90.
	 */
	int compressionJpegValues[] = {100, 95, 90, 80, 60};
	
	JLabel compressionLabel = new JLabel("Compression : ");
	JComboBox compressionCombo = new JComboBox(compressionJpeg);
	
	public ExportSettingsEmail()
	{
		this.setLayout(new BorderLayout());
		
		JPanel topCont = new JPanel(new GridLayout(2,1));
		topCont.add(new GuiOptionPanel("Destination address : ", addressPanel, true));
		topCont.add(new GuiOptionPanel("Subject : ", subjectPanel, true));
		this.add(topCont, BorderLayout.NORTH);
		this.add(new GuiOptionPanel("Message : ", messagePanel, true), BorderLayout.CENTER);
		this.add(new GuiOptionPanel("E-mail settings", configurePanel, true), BorderLayout.SOUTH);
		
		addressPanel.add(addressField, BorderLayout.CENTER);
		subjectPanel.add(subjectField, BorderLayout.CENTER);
		messagePanel.add(messageArea, BorderLayout.CENTER);
		configurePanel.add(configureLabel, BorderLayout.CENTER);
		configurePanel.add(configureButton, BorderLayout.EAST);
		
		JPanel compressionPanel = new JPanel(new BorderLayout());
		compressionPanel.add(compressionLabel, BorderLayout.WEST);
		compressionPanel.add(compressionCombo, BorderLayout.CENTER);
		compressionPanel.setOpaque(false);
		compressionPanel.setBorder(BorderFactory.createEmptyBorder(3,3,3,3));
		compressionLabel.setOpaque(false);
		
		compressionLabel.setFont(GuiFonts.fontBoldSmall);
		compressionCombo.setFont(GuiFonts.fontBoldSmall);
		compressionLabel.setForeground(Color.WHITE);
		compressionCombo.setForeground(Color.BLACK);
		
		configurePanel.add(compressionPanel, BorderLayout.SOUTH);
		
		configureButton.setBackground(Gui.desktopWindowBackColorLight);
		configureButton.setOpaque(true);
		configureButton.setForeground(Color.WHITE);
		configureButton.setBorder(null);
		
		addressPanel.setOpaque(false);
		subjectPanel.setOpaque(false);
		messagePanel.setOpaque(false);
		configurePanel.setOpaque(true);
		
		configureLabel.setOpaque(false);
		
		addressField.setFont(GuiFonts.fontBoldSmall);
		subjectField.setFont(GuiFonts.fontBoldSmall);
		messageArea.setFont(GuiFonts.fontBoldSmall);
		configureLabel.setFont(GuiFonts.fontBoldSmall);
		configureButton.setFont(GuiFonts.fontBoldSmall);
		
		configureLabel.setForeground(Color.WHITE);
		configureLabel.setBorder(BorderFactory.createEmptyBorder(3,3,3,3));
		
		configureButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// update then reads the account settings again into the label.
				new GuiPropertiesDialog();
				update();
			}
		});
		
		try { 
			String quality = null;
			// The stored property is the combo index, not the quality. A missing property selects
			// index 2. An unparsable or out-of-range value lands in the catch below, which selects
			// index 0.
			if ((quality = Engine.getInstance().getPropertiesManager().getProperty("export_email_quality")) != null) compressionCombo.setSelectedIndex(new Integer(quality).intValue());
			else compressionCombo.setSelectedIndex(2);
		}
		catch (Exception e) { 
			compressionCombo.setSelectedIndex(0); 
		}
		
		compressionCombo.addActionListener(new ActionListener() {
			// Each change is saved at once as the index string, for example "2".
			public void actionPerformed(ActionEvent event) { Engine.getInstance().getPropertiesManager().setProperty("export_email_quality", compressionCombo.getSelectedIndex()+""); }
		});
		
		update();
	}
	
	public boolean isReady()
	{
		return false;
	}
	
	public boolean initConnection()
	{
		toSend = new ArrayList();
		return true;
	}
	
	public boolean closeConnection()
	{
		// Sending runs on a new thread, so closeConnection returns true at once. Send errors are
		// reported from that thread, not through the return value.
		new Thread() {
			public void run() {
				// The thread is registered with the status manager while it sends. removeProcess
				// below runs after a completed send or a caught MessagingException.
				Engine.getInstance().getStatusManager().registerProcess(ExportSettingsEmail.this);
				
				PropertiesManager prop = Gui.getInstance().getEngine().getPropertiesManager();
				
				System.out.println("Closing connection...");
				for (int i = 0 ; i < toSend.size() ; i++) System.out.println(((File)toSend.get(i)).getAbsolutePath());
				
				/* property 1: account name, 2: sender address, 3: SMTP host */
				Properties props = System.getProperties();
			    // This changes the JVM-wide system properties, so the host stays set for later
			    // sessions as well.
			    props.put("mail.smtp.host", prop.getValue(3));
			    
			    Session session = Session.getInstance(props, null);
			    
			    try {
			        MimeMessage msg = new MimeMessage(session);
			        
			        // With no account name, the sender is the bare address. With one, the name is
			        // used as the display name, falling back to the bare address if the name
			        // cannot be encoded.
			        if (prop.getValue(1) == null) {
			        	msg.setFrom(new InternetAddress(prop.getValue(2)));
			        }
			        else {
			        	try {
							msg.setFrom(new InternetAddress(prop.getValue(2), prop.getValue(1)));
						} catch (UnsupportedEncodingException e) {
							msg.setFrom(new InternetAddress(prop.getValue(2)));
						}
			        }
			        
			        // The field must hold one address. A malformed one throws AddressException,
			        // which is a MessagingException and so ends in the catch below.
			        InternetAddress[] address = {new InternetAddress(addressField.getText())};
			        
			        msg.setRecipients(Message.RecipientType.TO, address);
			        msg.setSubject(subjectField.getText());
			        
			        MimeBodyPart mbp1 = new MimeBodyPart();
			        mbp1.setText(messageArea.getText());
			        
			        // The message text is the first body part, and each listed file follows in
			        // list order as its own attachment.
			        Multipart mp = new MimeMultipart();
			        mp.addBodyPart(mbp1);
			        
			        for (int i = 0 ; i < toSend.size() ; i++)
			        {
			        	MimeBodyPart mbp2 = new MimeBodyPart();
			        	FileDataSource fds = new FileDataSource(((File)toSend.get(i)).getAbsolutePath());
			        	mbp2.setDataHandler(new DataHandler(fds));
			        	// The attachment is named after the temporary file, for example
			        	// 04718263.jpg.
			        	mbp2.setFileName(fds.getName());
			        	mp.addBodyPart(mbp2);
			        }
			        
			        msg.setContent(mp);
			        msg.setSentDate(new Date());
			        // Transport.send connects to the host set above, sends the message and closes
			        // the connection.
			        Transport.send(msg);
			    }
			    catch (MessagingException mex) {
			        mex.printStackTrace();
			        Exception ex = null;
			        // Also prints any exception chained to the MessagingException.
			        if ((ex = mex.getNextException()) != null) ex.printStackTrace();
			        // closeConnection has already returned, so the user is told here.
			        Engine.getInstance().errorOccured("Could not send the e-mail", mex.getMessage());
			    }
			    
			    Engine.getInstance().getStatusManager().removeProcess(ExportSettingsEmail.this);
			}
		}.start();
		
		return true;
	}
	
	public boolean sendFile(ImageDescriptor desc)
	{
		// Renders the image with the GUI's current transforms. A null result skips this file and
		// returns false.
		BufferedImage image = Gui.getInstance().getEngine().buildImage(desc, Gui.getInstance().getTransforms());
		if (image == null) return false;
		
		String ext = ".jpg";
		
		// Creates tmp/ on first use; mkdir makes only that one level.
		if (!(new File(TEMP)).exists()) (new File(TEMP)).mkdir();
		
		String filename = "";
		// Eight random decimal digits, each 0–9 because Math.random() is below 1, for example
		// 04718263 followed by ".jpg".
		for (int i = 0 ; i < 8 ; i++) filename += (int)(Math.random()*10);
		filename += ext;
		String dir = TEMP;
		
		// The quality comes from the combo index at write time, so index 0 writes at 100.
		JpegWriter.writeJpeg(new File(dir+filename), desc.getRawFile(), image, compressionJpegValues[compressionCombo.getSelectedIndex()]);
		
		// Adds the file to the list that closeConnection will attach.
		toSend.add(new File(dir+filename));
		return true;
	}
	
	public void update()
	{
		PropertiesManager prop = Gui.getInstance().getEngine().getPropertiesManager();
		
		// Value 1 is the account name, as noted by the property comment in closeConnection.
		if (isConfigured()) configureLabel.setText("Account : "+ prop.getValue(1));
		else configureLabel.setText("No account configured");
	}
	
	public boolean isConfigured()
	{
		PropertiesManager prop = Gui.getInstance().getEngine().getPropertiesManager();
		// Configured only when the account name, sender address and SMTP host are all non-empty.
		if (prop.getValue(1).length() != 0 && prop.getValue(2).length() != 0 && prop.getValue(3).length() != 0) return true;
		else return false;
	}
	
	
	@Override
	public String getStatus()
	{
		return "Sending E-Mail...";
	}
}
