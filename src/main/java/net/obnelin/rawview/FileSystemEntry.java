/*
 * Holds one configured file system root: a type tag, address, username, password and an optional
 * display name. The two-argument constructor parses the key/value pair read from roots.properties,
 * and FileSystemTools.writeEntries writes entries back in the same form.
 */
package net.obnelin.rawview;

/**
 *  This class represent a configured file system.
 */
public class FileSystemEntry {
  public static final int TYPE_LOCAL = 0;
  public static final int TYPE_FTP   = 1;
  public static final int TYPE_SFTP  = 2;

  String  name       = null;
  String  address    = null;
  String  username   = null;
  String  password   = null;
  int     type       = -1;

  /**
   * Starts with empty strings and no name, so getName builds its label from type and address.
   */
  public FileSystemEntry(int type) {
    this.type = type;
    address = "";
    username = "";
    password = "";
  }

  /**
   * The key is matched case-insensitively; an unrecognised key leaves type at -1, which getType
   * reports as "unknown".
   */
  public FileSystemEntry(String key, String value) {
    address = "";
    username = "";
    password = "";

    if (key.toLowerCase().compareTo("local") == 0) {
      // Only userDir and allRoots get fixed labels; any other local value is labelled by getName
      // from its address.
      if (value.compareTo("userDir") == 0) {
        name = "Home directory / My documents";
      } else if (value.compareTo("allRoots") == 0) {
        name = "All local drives";
      }
      address = value;
      type = TYPE_LOCAL;
    } else if (key.toLowerCase().compareTo("ftp") == 0) {
      // Splits at the last '@': "bob@host" gives username "bob" and address "host", and "a@b@host"
      // gives "a@b" and "host". A value with no '@' makes substring(0, -1) throw
      // StringIndexOutOfBoundsException.
      username = value.substring(0, value.lastIndexOf('@'));
      address = value.substring(value.lastIndexOf('@')+1);
      type = TYPE_FTP;
    } else if (key.toLowerCase().compareTo("sftp") == 0) {
      username = value.substring(0, value.lastIndexOf('@'));
      address = value.substring(value.lastIndexOf('@')+1);
      type = TYPE_SFTP;
    }
  }

  public String getName() {
    // An FTP entry with address "host" and no name is labelled "ftp - host".
    return name == null ? new StringBuffer().append(getType()).append(" - ").append(getAddress()).toString() : name;
  }

  public String getUsername() {
    return username;
  }

  public String getPassword() {
    return password;
  }

  public String getAddress() {
    return address;
  }

  /**
   * Returns the same keywords that roots.properties keys use as prefixes.
   */
  public String getType() {
    switch (type) {
      case TYPE_LOCAL: return "local";
      case TYPE_FTP: return "ftp";
      case TYPE_SFTP: return "sftp";
      default: return "unknown";
    }
  }

  public int getTypeTag() {
    return type;
  }

  public void setUsername(String username) {
    this.username = username;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public void setAddress(String address) {
    this.address = address;
  }

  public void setType(int type) {
    this.type = type;
  }
}
