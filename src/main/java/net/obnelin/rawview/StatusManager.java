/*
 * Tracks whether the status bar should stay visible and what percentage it shows, fed by rawlib
 * progress callbacks, JSch SFTP transfer callbacks and FTP byte counts. All three sources write
 * the same percent and active fields, so the most recent call wins. Registered WorkProcess objects
 * keep it active on their own.
 */
package net.obnelin.rawview;

import com.jcraft.jsch.SftpProgressMonitor;

import ftp.FtpObserver;

import java.util.ArrayList;

import net.obnelin.rawlib.RawProgressListener;

/**
 * Basically this class exists so that the status bar doesn't disappear before all
 * downloads and conversions have been finished. Additionally, it acts as the updater
 * of FTP progress info.
 */
public class StatusManager implements RawProgressListener, SftpProgressMonitor, FtpObserver {

    private boolean active = false;
    private ArrayList clients = new ArrayList();
    private int percent = -1;
    /**
     * Placeholder total until an init call supplies the transfer size.
     */
    private long sftpMax = 6000000;
    private long sftpPos = 0;
    private long ftpMax = 0;
    private long ftpPos = 0;
    
    public boolean isActive() {
        // Stays true while any process is registered, even after the progress flag is cleared.
        if (active == true || clients.size() > 0) return true;
        return false;
    }

    public int getPercentage() {
        return percent;
    }

    public boolean gotPercentage() {
        // -1 means no figure, and 0 is treated as none too.
        if (percent > 0) return true;
        return false;
    }
    
    public void registerProcess(WorkProcess p) {
        clients.add(p);
    }

    public void removeProcess(WorkProcess p) {
        clients.remove(p);
    }

    public void notifyProgress(String subject, int percentage) {
        // Only 1 to 99 counts as running; 0, 100 or anything outside that range resets to no
        // percentage.
        if (percentage > 0 && percentage < 100) {
            active = true;
            percent = percentage;
        } else {
            active = false;
            percent = -1;
        }
    }

    public void init(int op, String src,String dst, long max) {
        sftpMax = max;
        sftpPos = 0;
        active = true;
        System.out.println(op+" "+src+" "+dst+" "+max);
    }

    /**
     * Adds the bytes just moved, so 3,000,000 of 6,000,000 gives 50; returning true tells JSch to
     * continue the transfer.
     */
    public boolean count(long count) {
        active = true;
        sftpPos += count;
        percent = (int) (100.0 * sftpPos/sftpMax);
        return true;
    }

    public void end() {
        percent = -1;
        active = false;
    }

    public void init(String ver, long filesize) {
        sftpMax = filesize;
        sftpPos = 0;
        active = true;
        System.out.println(ver+" "+filesize);        
    }

    public void startFtp(long max) {
        active = true;
        ftpMax = max;
        ftpPos = 0;
    }
    
    public void stopFtp() {
        active = false;
        ftpMax = -1;
        ftpPos = 0;
    }

    public void byteRead(int incr) {
        ftpPos += incr;
        // Same formula for FTP: 250 of 1,000 bytes read gives 25.
        percent = (int) (100.0 * ftpPos/ftpMax);        
    }

    public void byteWrite(int incr) {
        // not used 
    }
}
