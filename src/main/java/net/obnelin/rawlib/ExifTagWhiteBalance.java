package net.obnelin.rawlib;

/**
 * This Metadata object contains the description of the camera's white balance mode.
 * By default the value is stored as a number.
 */
public class ExifTagWhiteBalance extends ExifTagNumber {

    public ExifTagWhiteBalance(String name, long value, int tag) {
        super(name, value, tag);
    }

    /**
     * 0 auto, 1 manual, anything else unknown.
     */
    public String getSemanticValue() {

        int value = 0;

        try {

            // A value beyond int range fails to parse and counts as 0, which reads as auto white
            // balance.
            value = Integer.parseInt(getValue());
        } catch (java.lang.NumberFormatException nfe) {
            value = 0;
        }

        String retval;

        switch (value) {

            case 0:
                retval = Messages.getString("ExifTagWhiteBalance.Auto_white_balance_1"); //$NON-NLS-1$
                break;

            case 1:
                retval = Messages.getString("ExifTagWhiteBalance.Manual_white_balance_2"); //$NON-NLS-1$
                break;

            default:
                retval = Messages.getString("ExifTagWhiteBalance.unknown_3"); //$NON-NLS-1$
        }

        return retval;
    }

}
