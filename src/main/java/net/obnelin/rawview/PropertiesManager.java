package net.obnelin.rawview;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 *  PropertiesManager keeps the user's preferences and the program's own settings
 *  (window geometry, export choices) in FSData/rawview.properties.
 *  The preferences are rows: a topic header, then named values
 *  (row 1 account name, row 2 sender address, row 3 SMTP host).
 */
public class PropertiesManager {
  /**
   * A relative path, so it resolves against the working directory.
   */
  private static final String propertiesFile = "FSData" + File.separator + "rawview.properties";

  /**
   *   Row names; '_' stands for a space. Topics are marked in topics.
   */
  private static final String[] names = {"E-Mail_settings", "Account_name", "Sender_address", "SMTP_host"};
  /**
   * Must match names in length and order, since both are indexed by the same row.
   */
  private static final boolean[] topics = {true, false, false, false};

  private Properties properties = new Properties();

  public PropertiesManager() {
    try {
      // A missing or unreadable file leaves the properties empty, so every row reads as "".
      FileInputStream fis = new FileInputStream(propertiesFile);
      properties.load(fis);
      fis.close();
    } catch (IOException e) {
      // first start: no preferences yet
    }
  }

  public String getProperty(String key) {
    return properties.getProperty(key);
  }

  public void setProperty(String key, String value) {
    properties.setProperty(key, value);
  }

  /**
   *   Stores the properties; called on exit.
   */
  public void cleanup() {
    try {
      // Changes live only in memory until this runs. If the file cannot be written, they are lost
      // after the trace is printed.
      FileOutputStream fos = new FileOutputStream(propertiesFile);
      properties.store(fos, "RawView preferences");
      fos.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  public int getParameterCount() {
    return names.length;
  }

  public String getName(int row) {
    // row must be 0..getParameterCount()-1, or an ArrayIndexOutOfBoundsException is thrown.
    return names[row];
  }

  public String getValue(int row) {
    // Unset rows read as "", never null.
    return properties.getProperty(names[row], "");
  }

  public void setValue(int row, String value) {
    properties.setProperty(names[row], value);
  }

  public boolean isTopic(int row) {
    return topics[row];
  }
}
