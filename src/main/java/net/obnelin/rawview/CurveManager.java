package net.obnelin.rawview;

import java.io.File;
import java.util.ArrayList;

import net.obnelin.rawlib.Curve;
import net.obnelin.rawlib.CurveFactory;

/**
 *  Tool class that provide methods to abstract the storage location of tonal curves.
 */
public class CurveManager {
  /**
   * Relative to the working directory; the trailing separator lets a curve file name be appended
   * directly.
   */
  public static final String CURVE_DIR = new StringBuffer("curves").append(File.separator).toString();

  private String DEFAULT = "Default curve";

  ArrayList curves = new ArrayList();

  public CurveManager() {
      refresh();
  }

  public void refresh() {
      // The list is rebuilt in place, so a list obtained earlier from getList() changes with it.
      curves.clear();
      File dir = new File(CURVE_DIR);
      File[] files = dir.listFiles();
      // The default entry is always first, even when the curves directory is missing and
      // listFiles() returns null.
      curves.add(DEFAULT);
      if (files != null && files.length > 0) {
        for (int i = 0; i < files.length; i++) {
          File item = files[i];
          // Only plain files whose name ends in ".crv", in any letter case, are offered.
          if (item.isFile() && item.getName().toLowerCase().endsWith(".crv")) {
            curves.add(item.getName());
          }
        }
      }
  }

  /**
   *  Returns an ArrayList of the available curves.
   */
  public ArrayList getList() {
    return curves;
  }

  /**
   *  Returns the names of the available curves.
   */
  public String[] getCurves() {
    String[] str = new String[curves.size()];
    for (int i=0; i<curves.size(); i++) {
      str[i] = (String)curves.get(i);
    }
    return str;
  }

  /**
   *  Returns a curve object given a curve name.
   */
  public Curve getCurve(String name) {
    // The default name maps to null, and callers then fall back to the curve of the raw file.
    if (name.compareTo(DEFAULT) == 0) {
      return null;
    }
    return CurveFactory.loadCurve(new File(new StringBuffer(CURVE_DIR).append(name).toString()));
  }
}
