/*
 * Holds a named Exif value as a long with an optional unit; toString joins the name and
 * getSemanticValue, so subclasses that override getSemanticValue change toString too.
 */
package net.obnelin.rawlib;

public class ExifTagNumber extends ExifTag implements Metadata {

    private String name;

    long value;

    String unit = "";

    public ExifTagNumber(String name, long value, int tag) {
        this.setId(tag);
        this.name = name;
        this.value = value;
    }

    public ExifTagNumber(String name, long value, String unit, int tag) {
        this.setId(tag);
        this.name = name;
        this.value = value;
        // A space is put in front, so unit mm with value 100 gives 100 mm; the three-argument
        // constructor leaves the unit empty.
        this.unit = new StringBuffer(" ").append(unit).toString(); //$NON-NLS-1$
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return new StringBuffer().append(value).toString();
    }

    public int getNumericalValue() {
        // The cast keeps only the low 32 bits, so 4294967296 returns 0.
        return (int) value;
    }

    public String toString() {
        return new StringBuffer(String.valueOf(getName())).append(" : ").append(getSemanticValue()).toString(); //$NON-NLS-1$
    }

    public String getSemanticValue() {
        return new StringBuffer(String.valueOf(this.getValue())).append(unit).toString();
    }
}
