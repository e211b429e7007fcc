/*
 * Stand-in for the FTP client library the ftp back end was written against (not served by any
 * registry): a failure reported by the FTP server.
 */
package ftp;

public class FtpException extends Exception {

    public FtpException(String message) {
        super(message);
    }
}
