/*
 * Loads and saves the list of configured file system roots in FSData/roots.properties, relative to
 * the working directory. entries strips the numeric suffix from each key to get the type and
 * builds a FileSystemEntry from it. writeEntries numbers the entries from 1 and overwrites the
 * file. Because Properties is hash-based, entries are returned in no particular order. Any failure
 * becomes an IllegalStateException carrying only the original message.
 */
package net.obnelin.rawview;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 *  FileSystemTools encapsulates custom tasks to manipulate file systems.
 */
public class FileSystemTools {
  private static final String dataDir = "FSData";
  private static final String rootsFile = "roots.properties";

  /**
   *   Enumerates the by the user configured file systems.
   */
  public static ArrayList entries() {
    ArrayList list = new ArrayList();
    Properties roots = new Properties();

    try {
      File props = new File(dataDir+"/"+rootsFile);

      FileInputStream fis = new FileInputStream(props);

      //read properties into structure
      try { roots.load(fis); } finally { fis.close(); }
      Collection rootCol = roots.entrySet();
      Iterator i = rootCol.iterator();
      while (i.hasNext()) {
        Map.Entry entry = (Map.Entry)i.next();
        String accessorKey  = (String)entry.getKey();
        String initString   = (String)entry.getValue();
        // The key "ftp_3" yields "ftp"; a key without '_' makes substring throw, which ends up as
        // the IllegalStateException below.
        String accessorType = accessorKey.substring(0,accessorKey.lastIndexOf('_'));


        FileSystemEntry nodeEntry = new FileSystemEntry(accessorType, initString);

        list.add(nodeEntry);
      }
      return list;
    } catch (Exception e) {
      // Only the message of the original exception is kept; it is not attached as the cause.
      throw new IllegalStateException(new StringBuffer().append("Could not initialize file system: ").append(e.getMessage()).toString());
    }
  }

  /**
   *  Writes list of file system entries to roots.properties
   */
  public static void writeEntries(ArrayList entries) {
    // id grows for every entry, including ones of unknown type that write nothing, so [local,
    // unknown, ftp] produces local_1 and ftp_3.
    int id = 1;
    try {
      Properties roots = new Properties();

      for (int i = 0; i < entries.size(); i++) {
        FileSystemEntry entry = (FileSystemEntry)entries.get(i);

        switch (entry.getTypeTag()) {
          case FileSystemEntry.TYPE_LOCAL: {
            roots.put(new StringBuffer().append(entry.getType()).append("_").append(id).toString(), entry.getAddress());
            break;
          }
          case FileSystemEntry.TYPE_FTP: {
            // Only username and address are written for FTP and SFTP; the password field is not
            // stored.
            roots.put(new StringBuffer().append(entry.getType()).append("_").append(id).toString(), new StringBuffer().append(entry.getUsername()).append("@").append(entry.getAddress()).toString());
            break;
          }
          case FileSystemEntry.TYPE_SFTP: {
            roots.put(new StringBuffer().append(entry.getType()).append("_").append(id).toString(), new StringBuffer().append(entry.getUsername()).append("@").append(entry.getAddress()).toString());
            break;
          }
        }
        id++;
      }
      // Replaces the whole file; the FSData directory must already exist or the stream cannot be
      // opened.
      FileOutputStream fos = new FileOutputStream(new File(dataDir + "/" + rootsFile));
      try { roots.store(fos, null); } finally { fos.close(); }
    } catch (Exception e) {
      throw new IllegalStateException(new StringBuffer().append("Could not update file system: ").append(e.getMessage()).toString());
    }
  }
}
