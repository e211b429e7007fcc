/*
 * Stand-in for the FTP client library the ftp back end was written against (not served by any
 * registry): a cursor over one directory listing, before its first row at the start.
 */
package ftp;

import org.apache.commons.net.ftp.FTPFile;

public class FtpListResult {

    private final FTPFile[] files;
    private int row = -1;

    FtpListResult(FTPFile[] files) {
        this.files = files;
    }

    public boolean next() {
        return ++row < files.length;
    }

    /**
     * @return 1 for a directory, 2 for a plain file, 0 for anything else
     */
    public int getType() {
        return files[row].isDirectory() ? 1 : files[row].isFile() ? 2 : 0;
    }

    public String getName() {
        return files[row].getName();
    }

    public long getSize() {
        return files[row].getSize();
    }
}
