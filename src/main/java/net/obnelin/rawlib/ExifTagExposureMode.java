/*
 * Turns a stored numeric exposure-mode code into a localized label: getSemanticValue reads the
 * decimal string from the inherited getValue, parses it to int and picks a Messages key, while
 * name, value and tag id stay in ExifTagNumber.
 */
package net.obnelin.rawlib;

/**
 * This Metadata object is supposed to hold the description of the camera's exposure mode.
 */
public class ExifTagExposureMode extends ExifTagNumber {

    public ExifTagExposureMode(String name, long value, int tag) {
        super(name, value, tag);
    }

    public String getSemanticValue() {

        int value = 0;

        // A long too large for int, such as 4294967296, fails to parse and falls back to 0, which
        // yields the auto exposure label.
        try {
            value = Integer.parseInt(getValue());
        } catch (java.lang.NumberFormatException nfe) {
            value = 0;
        }

        String retval;

        switch (value) {

            case 0:
                retval = Messages.getString("ExifTagExposureMode.Auto_exposure_1"); //$NON-NLS-1$
                break;

            case 1:
                retval = Messages.getString("ExifTagExposureMode.Manual_exposure_2"); //$NON-NLS-1$
                break;

            case 2:
                retval = Messages.getString("ExifTagExposureMode.Auto_bracket_3"); //$NON-NLS-1$
                break;

            default:
                retval = Messages.getString("ExifTagExposureMode.unknown_4"); //$NON-NLS-1$
        }

        return retval;
    }

}
