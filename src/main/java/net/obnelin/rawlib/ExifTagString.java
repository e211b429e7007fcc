/*
 * Holds a named Exif text value; each constructor builds the stored string from its input, and
 * getValue, getSemanticValue and toString read it unchanged, with subclasses replacing
 * getSemanticValue to add meaning.
 */
package net.obnelin.rawlib;

public class ExifTagString extends ExifTag implements Metadata {

    private String name;

    private String value;

    /**
     * @param name
     * @param value
     * @param nullTerminated whether the value is cut at its first null character
     * @param tag
     */
    public ExifTagString(String name, char[] value, boolean nullTerminated, int tag) {
        // When true, characters from the first null on are dropped, so A, B, null, x becomes AB;
        // when false the whole array is kept, nulls included.
        if (nullTerminated) {
            this.name = name;
            String temp = new String(value);
            if (temp.indexOf("\0") >= 0) {//$NON-NLS-1$
                this.value = new String(value, 0, new String(value).indexOf("\0"));//$NON-NLS-1$
            } else {
                this.value = temp;
            }
        } else {
            this.name = name;
            this.value = new String(value);
        }
        this.setId(tag);
    }

    /**
     * Cuts at the first null, if any, like the nullTerminated form.
     */
    public ExifTagString(String name, char[] value, int tag) {
        this.name = name;
        this.setId(tag);

        int pos = new String(value).indexOf("\0");//$NON-NLS-1$
        if (pos != -1) {
            this.value = new String(value, 0, pos);
        } else {
            this.value = new String(value);
        }
    }

    /**
     * No tag id is set here, unlike the other two constructors.
     */
    public ExifTagString(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public String toString() {
        return new StringBuffer(String.valueOf(name)).append(" : ").append(getSemanticValue()).toString(); //$NON-NLS-1$
    }

    public String getSemanticValue() {
        return value;
    }
}
