/*
 * Value object for one diary row: a date key, three text fields and an integer rating. Fields are
 * set one at a time or through setAll and compared field by field with hasEqualMapping. toString
 * renders a header plus one line per attribute, and clone duplicates the object.
 */
package net.obnelin.filesystem.db.datalayer;

import java.io.Serializable;
import java.sql.Date;

public class Diary implements Cloneable, Serializable {
    private Date date;    // PK
    private String desc;
    private String location;
    private String people;
    /**
     * Stays 0 until set, and no range is enforced.
     */
    private int rating;

    public Diary () {
    }

    public Diary (Date dateIn) {
        this.date = dateIn;
    } 

    public Date getDate() {
        return this.date;
    }
    public void setDate(Date date) {
        this.date = date;
    }

    public String getDesc() {
        return this.desc;
    }
    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getLocation() {
        return this.location;
    }
    public void setLocation(String location) {
        this.location = location;
    }

    public String getPeople() {
        return this.people;
    }
    public void setPeople(String people) {
        this.people = people;
    }

    public int getRating() {
        return this.rating;
    }
    public void setRating(int rating) {
        this.rating = rating;
    }

    /**
     * Overwrites all five fields in one call, nulls included.
     */
    public void setAll(Date date, String desc, String location, String people, int rating) {
        this.date = date;
        this.desc = desc;
        this.location = location;
        this.people = people;
        this.rating = rating;
    }



    /**
     * Compares every field, treating two nulls as equal, and returns false at the first
     * difference. A null argument throws NullPointerException. equals and hashCode are not
     * overridden, so collections still compare by identity.
     */
    public boolean hasEqualMapping(Diary valueObject) {
        if (this.date == null) {
            if (valueObject.getDate() != null) {
                return (false);
            }
        } else {
            if (!this.date.equals(valueObject.getDate())) {
                return (false);
            }
        }
        if (this.desc == null) {
            if (valueObject.getDesc() != null) {
                return (false);
            }
        } else {
            if (!this.desc.equals(valueObject.getDesc())) {
                return (false);
            }
        }
        if (this.location == null) {
            if (valueObject.getLocation() != null) {
                return (false);
            }
        } else {
            if (!this.location.equals(valueObject.getLocation())) {
                return (false);
            }
        }
        if (this.people == null) {
            if (valueObject.getPeople() != null) {
                return (false);
            }
        } else {
            if (!this.people.equals(valueObject.getPeople())) {
                return (false);
            }
        }
        // The rating is a primitive, so plain inequality is enough.
        if ( valueObject.getRating() != this.rating) {
            return (false);
        }
        return (true);
    }

    /**
     * Null fields print as the word null.
     */
    public String toString() {
        StringBuffer out = new StringBuffer(getDaogenVersion());
        out.append("\nclass Diary, mapping to table diary\n");
        out.append("Persistent attributes: \n"); 
        out.append("date = " + this.date + "\n"); 
        out.append("desc = " + this.desc + "\n"); 
        out.append("location = " + this.location + "\n"); 
        out.append("people = " + this.people + "\n"); 
        out.append("rating = " + this.rating + "\n"); 
        return out.toString();
    }


    /**
     * Builds the copy with the no-argument constructor rather than super.clone. The date is
     * cloned, so changing the copy's date in place leaves this object's date alone.
     */
    public Object clone() {
        Diary cloned = new Diary();
        cloned.setDate(date == null ? null : (Date)date.clone());
        cloned.setDesc(desc == null ? null : new String(desc));
        cloned.setLocation(location == null ? null : new String(location));
        cloned.setPeople(people == null ? null : new String(people));
        cloned.setRating(rating);
        return (cloned);
    }

    public String getDaogenVersion() {
        return "DaoGen version " + "2.2.2";
    }


}
