package net.obnelin.filesystem.sftp;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import com.jcraft.jsch.UserInfo;

/**
 * Asks the user, in dialogs, whether to trust the server's host key and for the account's
 * password. Kept by the accessor for every reconnect; no key files, so no passphrase.
 */
public class MyUserInfo implements UserInfo
{
    /**
     * Null until the user confirms the password dialog. The instance is kept for every reconnect,
     * so the last confirmed password is reused.
     */
    private String passwd = null;

    public String getPassword()
    {
        return passwd;
    }

    public boolean promptPassword(String message)
    {
        JTextField passwordField = new JPasswordField(20);
        Object[] ob = {new JLabel(message), passwordField};
        // Cancelling or closing the dialog keeps any earlier password. Returning false tells JSch
        // that no password was given.
        int result = JOptionPane.showConfirmDialog(null, ob, "SFTP login", JOptionPane.OK_CANCEL_OPTION);
        if (result == JOptionPane.OK_OPTION)
        {
            passwd = passwordField.getText();
            return true;
        }
        return false;
    }

    public boolean promptYesNo(String message)
    {
        // Only Yes accepts the host key. No, or closing the dialog, rejects it.
        return JOptionPane.showConfirmDialog(null, message, "SFTP host key", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
    }

    public String getPassphrase()
    {
        return null;
    }

    public boolean promptPassphrase(String message)
    {
        return false;
    }

    public void showMessage(String message)
    {
        JOptionPane.showMessageDialog(null, message);
    }
}
