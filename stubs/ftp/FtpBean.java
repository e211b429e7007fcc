/*
 * Stand-in for the FTP client library the ftp back end was written against (not served by any
 * registry). One connection per account, shared by several threads, so no two calls interleave;
 * the work is handed to commons-net's FTPClient.
 */
package ftp;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

public class FtpBean {

    private final FTPClient client = new FTPClient();

    public synchronized void ftpConnect(String server, String user, String password) throws IOException, FtpException {
        if (client.isConnected()) {
            client.disconnect();
        }
        client.connect(server);
        if (!client.login(user, password)) {
            String reply = client.getReplyString();
            client.disconnect();
            throw new FtpException(reply);
        }
        client.enterLocalPassiveMode();
        client.setFileType(FTP.BINARY_FILE_TYPE);
    }

    public synchronized void setDirectory(String dir) throws IOException, FtpException {
        check(client.changeWorkingDirectory(dir));
    }

    public synchronized FtpListResult getDirectoryContent() throws IOException, FtpException {
        FTPFile[] listed = client.listFiles();
        check(FTPReply.isPositiveCompletion(client.getReplyCode()));
        List files = new ArrayList();
        for (int i = 0; i < listed.length; i++) {
            String name = listed[i].getName();
            if (!".".equals(name) && !"..".equals(name)) {
                files.add(listed[i]);
            }
        }
        return new FtpListResult((FTPFile[]) files.toArray(new FTPFile[files.size()]));
    }

    public synchronized void getBinaryFile(String ftpfile, String localfile) throws IOException, FtpException {
        getBinaryFile(ftpfile, localfile, null);
    }

    public synchronized void getBinaryFile(String ftpfile, String localfile, FtpObserver observer) throws IOException, FtpException {
        InputStream in = client.retrieveFileStream(ftpfile);
        check(in != null);
        OutputStream out = new FileOutputStream(localfile);
        try {
            byte[] buffer = new byte[16384];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
                if (observer != null) {
                    observer.byteRead(n);
                }
            }
        } finally {
            out.close();
            in.close();
        }
        check(client.completePendingCommand());
    }

    public synchronized void putBinaryFile(String localFile, String remoteFile) throws IOException, FtpException {
        InputStream in = new FileInputStream(localFile);
        try {
            check(client.storeFile(remoteFile, in));
        } finally {
            in.close();
        }
    }

    private void check(boolean ok) throws FtpException {
        if (!ok) {
            throw new FtpException(client.getReplyString());
        }
    }
}
