/*
 * Value object for one row of a file table: an integer id key, a path, a file name, creation and
 * modification dates and a rating. Its name hides java.io.File inside this package, so code here
 * that needs the standard class must use its full name. Fields are set one at a time or with
 * setAll, compared with hasEqualMapping, printed by toString and copied by clone.
 */
package net.obnelin.filesystem.db.datalayer;

import java.io.Serializable;
import java.sql.Date;

public class File implements Cloneable, Serializable {
    /**
     * A primitive, so an id that was never set reads as 0.
     */
    private int id;    // PK
    private String path;
    private String filename;
    private Date createDate;
    private Date modifyDate;
    private int rating;

    /**
     * Leaves every field at its default value, 0 or null.
     */
    public File () {
    }

    public File (int idIn) {
        this.id = idIn;
    } 

    public int getId() {
        return this.id;
    }
    public void setId(int id) {
        this.id = id;
    }

    public String getPath() {
        return this.path;
    }
    public void setPath(String path) {
        this.path = path;
    }

    public String getFilename() {
        return this.filename;
    }
    public void setFilename(String filename) {
        this.filename = filename;
    }

    public Date getCreateDate() {
        return this.createDate;
    }
    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public Date getModifyDate() {
        return this.modifyDate;
    }
    public void setModifyDate(Date modifyDate) {
        this.modifyDate = modifyDate;
    }

    public int getRating() {
        return this.rating;
    }
    public void setRating(int rating) {
        this.rating = rating;
    }

    /**
     * Replaces all six fields at once. The dates are stored by reference, so later changes to a
     * caller's Date object show up here.
     */
    public void setAll(int id, String path, String filename, Date createDate, Date modifyDate, int rating) {
        this.id = id;
        this.path = path;
        this.filename = filename;
        this.createDate = createDate;
        this.modifyDate = modifyDate;
        this.rating = rating;
    }



    /**
     * Checks the id first, then each nullable field with null-safe comparison, then the rating,
     * and stops at the first mismatch. Passing null throws NullPointerException. equals is not
     * overridden, so two objects with equal mappings are still different keys in a HashMap.
     */
    public boolean hasEqualMapping(File valueObject) {
        if ( valueObject.getId() != this.id) {
            return (false);
        }
        if (this.path == null) {
            if (valueObject.getPath() != null) {
                return (false);
            }
        } else {
            if (!this.path.equals(valueObject.getPath())) {
                return (false);
            }
        }
        if (this.filename == null) {
            if (valueObject.getFilename() != null) {
                return (false);
            }
        } else {
            if (!this.filename.equals(valueObject.getFilename())) {
                return (false);
            }
        }
        if (this.createDate == null) {
            if (valueObject.getCreateDate() != null) {
                return (false);
            }
        } else {
            if (!this.createDate.equals(valueObject.getCreateDate())) {
                return (false);
            }
        }
        if (this.modifyDate == null) {
            if (valueObject.getModifyDate() != null) {
                return (false);
            }
        } else {
            if (!this.modifyDate.equals(valueObject.getModifyDate())) {
                return (false);
            }
        }
        if ( valueObject.getRating() != this.rating) {
            return (false);
        }
        return (true);
    }

    public String toString() {
        StringBuffer out = new StringBuffer(getDaogenVersion());
        out.append("\nclass File, mapping to table file\n");
        out.append("Persistent attributes: \n"); 
        out.append("id = " + this.id + "\n"); 
        out.append("path = " + this.path + "\n"); 
        out.append("filename = " + this.filename + "\n"); 
        // Dates print through java.sql.Date.toString, which gives the yyyy-mm-dd form.
        out.append("createDate = " + this.createDate + "\n"); 
        out.append("modifyDate = " + this.modifyDate + "\n"); 
        out.append("rating = " + this.rating + "\n"); 
        return out.toString();
    }


    /**
     * Dates are cloned so the copy shares no mutable state with this object, while id and rating
     * are copied by value. The no-argument constructor is used instead of super.clone, so a
     * subclass instance would come back as a plain File.
     */
    public Object clone() {
        File cloned = new File();
        cloned.setId(id);
        cloned.setPath(path == null ? null : new String(path));
        cloned.setFilename(filename == null ? null : new String(filename));
        cloned.setCreateDate(createDate == null ? null : (Date)createDate.clone());
        cloned.setModifyDate(modifyDate == null ? null : (Date)modifyDate.clone());
        cloned.setRating(rating);
        return (cloned);
    }

    public String getDaogenVersion() {
        return "DaoGen version " + "2.2.2";
    }


}
