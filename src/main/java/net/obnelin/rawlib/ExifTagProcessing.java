package net.obnelin.rawlib;

/**
 * This Metadata object contains the description of the camera's image processing mode.
 * By default the value is stored as a number.
 */
public class ExifTagProcessing extends ExifTagNumber {

    public ExifTagProcessing(String name, long value, int tag) {
        super(name, value, tag);
    }

    /**
     * 0 normal, 1 low, 2 high, anything else unknown.
     */
    public String getSemanticValue() {

        int value = 0;

        try {
            // A value that fails to parse is treated as 0 and so reads as normal.
            value = Integer.parseInt(getValue());
        } catch (java.lang.NumberFormatException nfe) {
            value = 0;
        }

        String retval;

        switch (value) {

            case 0:
                retval = Messages.getString("ExifTagProcessing.Normal_1"); //$NON-NLS-1$
                break;

            case 1:
                retval = Messages.getString("ExifTagProcessing.Low_2"); //$NON-NLS-1$
                break;

            case 2:
                retval = Messages.getString("ExifTagProcessing.High_3"); //$NON-NLS-1$
                break;

            default:
                retval = Messages.getString("ExifTagProcessing.unknown_4"); //$NON-NLS-1$
        }

        return retval;
    }
}
