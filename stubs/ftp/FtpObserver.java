/*
 * Stand-in for the FTP client library the ftp back end was written against (not served by any
 * registry): told of the bytes each transfer chunk moves.
 */
package ftp;

public interface FtpObserver {

    void byteRead(int bytes);

    void byteWrite(int bytes);
}
