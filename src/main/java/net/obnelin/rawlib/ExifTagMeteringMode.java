/*
 * Gives a metering-mode code held by ExifTagNumber a localized label: getSemanticValue parses the
 * decimal string from getValue to int, then codes 0 to 6 each select their own Messages key and
 * any other number selects the other label.
 */
package net.obnelin.rawlib;

/**
 * This Metadata object is supposed to hold the description of the camera's metering mode.
 */
public class ExifTagMeteringMode extends ExifTagNumber {

    public ExifTagMeteringMode(String name, long value, int tag) {
        super(name, value, tag);
    }

    public String getSemanticValue() {

        int value = 0;

        // A value too big for int, such as 4294967296, fails to parse and becomes 0, so it is
        // reported as unknown.
        try {
            value = Integer.parseInt(getValue());
        } catch (java.lang.NumberFormatException nfe) {
            value = 0;
        }

        String retval;

        switch (value) {

            case 0:
                retval = Messages.getString("ExifTagMeteringMode.unknown_1"); //$NON-NLS-1$
                break;

            case 1:
                retval = Messages.getString("ExifTagMeteringMode.Average_2"); //$NON-NLS-1$
                break;

            case 2:
                retval = Messages.getString("ExifTagMeteringMode.Center-weighted_average_3"); //$NON-NLS-1$
                break;

            case 3:
                retval = Messages.getString("ExifTagMeteringMode.Spot_4"); //$NON-NLS-1$
                break;

            case 4:
                retval = Messages.getString("ExifTagMeteringMode.Multi-spot_5"); //$NON-NLS-1$
                break;

            case 5:
                retval = Messages.getString("ExifTagMeteringMode.Pattern_6"); //$NON-NLS-1$
                break;

            case 6:
                retval = Messages.getString("ExifTagMeteringMode.Partial_7"); //$NON-NLS-1$
                break;

            // Covers negatives and every code above 6; code 0, not this branch, is the unknown
            // one.
            default:
                retval = Messages.getString("ExifTagMeteringMode.other_8"); //$NON-NLS-1$
        }

        return retval;
    }

}
