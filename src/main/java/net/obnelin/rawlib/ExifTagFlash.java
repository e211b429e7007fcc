/*
 * Maps a numeric flash code held by ExifTagNumber to a localized description when getSemanticValue
 * is called. The code is read back as the decimal string from getValue, parsed to an int and
 * matched against a sparse set of known codes, each tied to its own Messages key; codes outside
 * that set get the unknown label. Construction only forwards name, value and tag id to the parent,
 * so toString, inherited from ExifTagNumber, shows the name followed by this label.
 */
package net.obnelin.rawlib;

/**
 * This Metadata object contains the description of the camera's flash mode.
 * By default the value is stored as a number.
 */
public class ExifTagFlash extends ExifTagNumber {

    /**
     * No unit is passed, so the parent keeps an empty unit, which this class's getSemanticValue
     * does not append.
     */
    public ExifTagFlash(String name, long value, int tag) {
        super(name, value, tag);
    }

    public String getSemanticValue() {

        int value = 0;

        // getValue renders the long in decimal, so parsing only fails when the code lies outside
        // the int range; 4294967296, for example, becomes 0 and is reported with the code-0 label
        // rather than unknown.
        try {

            value = Integer.parseInt(getValue());
        } catch (java.lang.NumberFormatException nfe) {
            value = 0;
        }

        String retval;

        // The listed codes are not contiguous: gaps such as 2, 3, 4 and 6, and any negative
        // number, drop to the default branch. Supporting another code means adding a case with a
        // key that Messages can resolve.
        switch (value) {

            // 0 is both a real code and the fallback for unparsable input, so the two cannot be
            // told apart from the returned label.
            case 0:
                retval = Messages.getString("ExifTagFlash.Flash_did_not_fire_1"); //$NON-NLS-1$
                break;

            case 1:
                retval = Messages.getString("ExifTagFlash.Flash_fired_2"); //$NON-NLS-1$
                break;

            case 5:
                retval = Messages.getString("ExifTagFlash.Strobe_return_light_not_detected_3"); //$NON-NLS-1$
                break;

            case 7:
                retval = Messages.getString("ExifTagFlash.Strobe_return_light_detected_4"); //$NON-NLS-1$
                break;

            case 9:
                retval = Messages.getString("ExifTagFlash.Flash_fired,_compulsory_flash_mode_5"); //$NON-NLS-1$
                break;

            case 13:
                retval = Messages.getString("ExifTagFlash.Flash_fired,_compulsory_flash_mode,_return_light_not_detected_6"); //$NON-NLS-1$
                break;

            case 15:
                retval = Messages.getString("ExifTagFlash.Flash_fired,_compulsory_flash_mode,_return_light_detected_7"); //$NON-NLS-1$
                break;

            case 16:
                retval = Messages.getString("ExifTagFlash.Flash_did_not_fire,_compulsory_flash_mode_8"); //$NON-NLS-1$
                break;

            case 24:
                retval = Messages.getString("ExifTagFlash.Flash_did_not_fire,_auto_mode_9"); //$NON-NLS-1$
                break;

            case 25:
                retval = Messages.getString("ExifTagFlash.Flash_fired,_auto_mode_10"); //$NON-NLS-1$
                break;

            case 29:
                retval = Messages.getString("ExifTagFlash.Flash_fired,_auto_mode,_return_light_not_detected_11"); //$NON-NLS-1$
                break;

            case 31:
                retval = Messages.getString("ExifTagFlash.Flash_fired,_auto_mode,_return_light_detected_12"); //$NON-NLS-1$
                break;

            case 32:
                retval = Messages.getString("ExifTagFlash.No_flash_function_13"); //$NON-NLS-1$
                break;

            case 65:
                retval = Messages.getString("ExifTagFlash.Flash_fired,_red-eye_reduction_mode_14"); //$NON-NLS-1$
                break;

            case 69:
                retval = Messages.getString("ExifTagFlash.Flash_fired,_red-eye_reduction_mode,_return_light_not_detected_15"); //$NON-NLS-1$
                break;

            case 71:
                retval = Messages.getString("ExifTagFlash.Flash_fired,_red-eye_reduction_mode,_return_light_detected_16"); //$NON-NLS-1$
                break;

            case 73:
                retval = Messages.getString("ExifTagFlash.Flash_fired,_compulsory_flash_mode,_red-eye_reduction_mode_17"); //$NON-NLS-1$
                break;

            case 77:
                retval = Messages.getString("ExifTagFlash.Flash_fired,_compulsory_flash_mode,_red-eye_reduction_mode,_return_light_not_detected_18"); //$NON-NLS-1$
                break;

            case 79:
                retval = Messages.getString("ExifTagFlash.Flash_fired,_compulsory_flash_mode,_red-eye_reduction_mode,_return_light_detected_19"); //$NON-NLS-1$
                break;

            case 89:
                retval = Messages.getString("ExifTagFlash.Flash_fired,_auto_mode,_red-eye_reduction_mode_20"); //$NON-NLS-1$
                break;

            case 93:
                retval = Messages.getString("ExifTagFlash.Flash_fired,_auto_mode,_return_light_not_detected,_red-eye_reduction_mode_21"); //$NON-NLS-1$
                break;

            case 95:
                retval = Messages.getString("ExifTagFlash.Flash_fired,_auto_mode,_return_light_detected,_red-eye_reduction_mode_22"); //$NON-NLS-1$
                break;

            // Every code missing from the cases, such as 2, 8 or 100, lands here.
            default:
                retval = Messages.getString("ExifTagFlash.unknown_23"); //$NON-NLS-1$
        }

        return retval;
    }
}
