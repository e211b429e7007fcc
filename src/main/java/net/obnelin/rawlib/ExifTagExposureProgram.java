/*
 * Holds an exposure-program code as a decimal string and translates it into a localized label on
 * request. The constructor writes the int as its digits and passes them to the three-argument
 * ExifTagString constructor, which keeps everything before any null character. getSemanticValue
 * parses that string back and picks a Messages key by code, while getValue still returns the raw
 * digits.
 */
package net.obnelin.rawlib;

/**
 * This metadata object is supposed to contain the description of the exposure program used by the camera.
 */
class ExifTagExposureProgram extends ExifTagString {

    public ExifTagExposureProgram(String name, int value, int tag) {
        // For value 3 this stores the characters "3"; digits never contain a null, so the whole
        // string is kept.
        super(name, new Integer(value).toString().toCharArray(), tag);
    }

    public String getSemanticValue() {

        String value = getValue();

        try {
            Integer code = new Integer(value);

            // The Integer is unboxed for the switch; codes 0 to 8 each have their own label, and
            // every other number, including negatives, gets the Other label.
            switch (code) {

                case 0:
                    value = Messages.getString("ExifTagExposureProgram.Not_defined"); //$NON-NLS-1$
                    break;

                case 1:
                    value = Messages.getString("ExifTagExposureProgram.Manual"); //$NON-NLS-1$
                    break;

                case 2:
                    value = Messages.getString("ExifTagExposureProgram.Normal_Program"); //$NON-NLS-1$
                    break;

                case 3:
                    value = Messages.getString("ExifTagExposureProgram.Aperture_Priority"); //$NON-NLS-1$
                    break;

                case 4:
                    value = Messages.getString("ExifTagExposureProgram.Shutter_priority"); //$NON-NLS-1$
                    break;

                case 5:
                    value = Messages.getString("ExifTagExposureProgram.Creative_program_(DOF_bias)"); //$NON-NLS-1$
                    break;

                case 6:
                    value = Messages.getString("ExifTagExposureProgram.Action_program"); //$NON-NLS-1$
                    break;

                case 7:
                    value = Messages.getString("ExifTagExposureProgram.Portrait_mode"); //$NON-NLS-1$
                    break;

                case 8:
                    value = Messages.getString("ExifTagExposureProgram.Landscape_mode"); //$NON-NLS-1$
                    break;

                default:
                    value = Messages.getString("ExifTagExposureProgram.Other"); //$NON-NLS-1$
                    break;
            }

        } catch (NumberFormatException nfe) {
            // a non-numeric value is returned unchanged
        }

        return value;
    }
}
