/*
 * Holds the connection state for one FTP account and creates the root of its resource tree. init
 * splits the init string into user and server, creates the one FtpBean used by every resource of
 * this accessor, and builds a root at "/". The resources call refreshConnection before each
 * listing. It connects on first use, asking for the password in a Swing dialog, and reports
 * failures through the parent TTLFS.
 */
package net.obnelin.filesystem.ftp;

import ftp.FtpBean;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import net.obnelin.filesystem.Accessor;
import net.obnelin.filesystem.Resource;
import net.obnelin.filesystem.TTLFS;


public class FtpFSAccessor implements Accessor
{
    private int id;
    private String type;
    private Resource root;

    private String server=null;
    private String user=null;
    /**
     * Null until the dialog supplies it; reset to null after a failed connect.
     */
    private String passwd=null;

    /**
     * Shared by every resource of this accessor; each listing and upload changes its current
     * directory.
     */
    private FtpBean ftp=null;
    /**
     * Set once ftpConnect returns normally; nothing in this class sets it back to false.
     */
    private boolean connected=false;
    private TTLFS parent=null;

    public void init(TTLFS parent,String type, String initString)
    {

        this.parent=parent;
        // Splits at the last '@', so "a@b@host" gives user "a@b" and server "host". Without an
        // '@', substring(0, -1) throws StringIndexOutOfBoundsException.
        this.user=initString.substring(0,initString.lastIndexOf('@'));
        this.server=initString.substring(initString.lastIndexOf('@')+1);

        ftp=new FtpBean();


        root = new FtpRootResource(this,"/");
    }

    public String getInitString()
    {
        return null;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public int getId()
    {
        return id;
    }

    public String getType()
    {
        return type;
    }

    public Resource getRoot()
    {
        return root;
    }

    public FtpBean getFtp()
    {
        return ftp;
    }

    public String getHost()
    {
        return server;
    }

    public String getUser()
    {
        return user;
    }

    public boolean write(Resource toWrite)
    {
           return false;
    }

    /**
     * Connects once; after success, later calls do nothing. A failed connect forgets the password,
     * so the next call asks it again.
     */
    public void refreshConnection()
    {
        try
        {
            if(!connected)
            {
                // On demande le passwd

                if(passwd==null)
                {
                    JTextField passwordField = new JPasswordField(20);
                    Object[] ob={new JLabel("Password for the account :"), passwordField};
                    int result = JOptionPane.showConfirmDialog(null,
                                                     ob,
                                                     "FTP login",
                                                     JOptionPane.OK_CANCEL_OPTION);
                    // If the dialog is cancelled, passwd stays null and is passed to ftpConnect
                    // unchanged.
                    if (result == JOptionPane.OK_OPTION)
                    {
                        passwd=passwordField.getText();
                    }
                }

                ftp.ftpConnect(server,user,passwd);
                // Reached only if ftpConnect did not throw.
                connected=true;
            }
        }catch(Exception e)
        {
            // Any failure leaves connected false, so the next refresh tries again with a new password.
            passwd=null;
            getParent().fireErrorMessage("(FTP) Error while trying connect",e.getMessage());
            System.out.println(e);
        }
    }

    public TTLFS getParent()
    {
        return parent;
    }

}
