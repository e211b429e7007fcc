/*
 * Holds one adjustable setting of an ImageDescriptor: a bounded int, a bounded double, or a choice
 * among strings by index. The type field, fixed by whichever constructor runs, decides which
 * getters fit, and every setter reports to the parent through notifyChange.
 */
package net.obnelin.rawview;

public class Parameter {

    public final static int TYPE_INT = 1;
    public final static int TYPE_DOUBLE = 2;
    public final static int TYPE_STRING_ARRAY = 3;
    String name = null;
    /**
     * Boxed as Integer or Double by the constructor; the typed getters cast without checking, so
     * calling getIntMin on a double parameter throws ClassCastException.
     */
    Object min = null;
    Object max = null;
    Object value = null;
    String[] array = null;
    /**
     * Selected position in array; only the string-array constructor sets it.
     */
    int index = -1;
    int type = 0;
    ImageDescriptor parent = null;

    public Parameter(String n, ImageDescriptor id, int min, int max, int value) {
        type = TYPE_INT;
        this.name = n;
        this.min = new Integer(min);
        this.max = new Integer(max);
        this.value = new Integer(value);
        parent = id;
    }

    public Parameter(String n, ImageDescriptor id, double min, double max, double value) {
        type = TYPE_DOUBLE;
        this.name = n;
        this.min = new Double(min);
        this.max = new Double(max);
        this.value = new Double(value);
        parent = id;
    }

    public Parameter(String n, ImageDescriptor id, String[] s, int selected) {
        type = TYPE_STRING_ARRAY;
        this.name = n;
        array = s;
        parent = id;
        index = selected;
    }

    public int getType() {
        return type;
    }

    public String[] getStringValues() {
        return array;
    }

    public int getStringValue() {
        return index;
    }

    public void setStringValue(int index) {
        this.index = index;
        notifyChange();
    }

    public int getIntMin() {
        return ((Integer) min).intValue();
    }

    public int getIntMax() {
        return ((Integer) max).intValue();
    }

    /**
     * A double parameter is read as tenths, truncated: 2.57 gives 25. String-array parameters give
     * 0.
     */
    public int getIntValue() {
        if (type == TYPE_INT)
            return ((Integer) value).intValue();
        else if (type == TYPE_DOUBLE)
            return (int) (((Double) value).doubleValue() * 10);
        else
            return 0;
    }

    /**
     * Stores an Integer whatever the type, so callers should pick the overload matching getType,
     * since getDoubleValue casts to Double.
     */
    public void setValue(int v) {
        value = new Integer(v);
        notifyChange();
    }

    public double getDoubleMin() {
        return ((Double) min).doubleValue();
    }

    public double getDoubleMax() {
        return ((Double) max).doubleValue();
    }

    public double getDoubleValue() {
        return ((Double) value).doubleValue();
    }

    public void setValue(double v) {
        value = new Double(v);
        notifyChange();
    }

    /**
     * A parameter with no parent changes without telling anyone.
     */
    public void notifyChange() {
        if (parent != null)
            parent.parameterChanged();
    }
}
