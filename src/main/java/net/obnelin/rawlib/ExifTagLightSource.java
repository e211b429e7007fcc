/*
 * Turns a light-source code stored by ExifTagNumber into a localized label. getSemanticValue reads
 * the decimal string from getValue, parses it to int and picks a Messages key by code. The table
 * is sparse, with gaps at 5 to 8 and at 16, and any number not listed, including those gaps and
 * negatives, gets the other-light-source label. Name, value and tag id are kept by the parent,
 * whose toString shows the name and this label.
 */
package net.obnelin.rawlib;

/**
 * This Metadata object contains the description of the camera's light source.
 * By default the value is stored as a number.
 */
public class ExifTagLightSource extends ExifTagNumber {

    /**
     * Only the code is passed; no unit is set.
     */
    public ExifTagLightSource(String name, long value, int tag) {
        super(name, value, tag);
    }

    public String getSemanticValue() {

        int value = 0;

        // Only a value outside the int range fails here, e.g. 4294967296; it falls back to 0,
        // which maps to the unknown label, so overflowing input and code 0 read alike.
        try {
            value = Integer.parseInt(getValue());
        } catch (java.lang.NumberFormatException nfe) {
            value = 0;
        }

        String retval;

        // The switch is on the int copy, not the stored long, so the cases only see values that
        // survived parsing.
        switch (value) {

            // Code 0 is the unknown case, unlike the default branch below, which names the source
            // as other.
            case 0:
                retval = Messages.getString("ExifTagLightSource.unknown_1"); //$NON-NLS-1$
                break;

            case 1:
                retval = Messages.getString("ExifTagLightSource.Daylight_2"); //$NON-NLS-1$
                break;

            case 2:
                retval = Messages.getString("ExifTagLightSource.Fluorescent_3"); //$NON-NLS-1$
                break;

            case 3:
                retval = Messages.getString("ExifTagLightSource.Tungsten_(incandescent)_4"); //$NON-NLS-1$
                break;

            case 4:
                retval = Messages.getString("ExifTagLightSource.Flash_5"); //$NON-NLS-1$
                break;

            case 9:
                retval = Messages.getString("ExifTagLightSource.Fine_weather_6"); //$NON-NLS-1$
                break;

            case 10:
                retval = Messages.getString("ExifTagLightSource.Cloudy_weather_7"); //$NON-NLS-1$
                break;

            case 11:
                retval = Messages.getString("ExifTagLightSource.Shade_8"); //$NON-NLS-1$
                break;

            case 12:
                retval = Messages.getString("ExifTagLightSource.Daylight_fluorescent_9"); //$NON-NLS-1$
                break;

            case 13:
                retval = Messages.getString("ExifTagLightSource.Day_white_fluorescent_10"); //$NON-NLS-1$
                break;

            case 14:
                retval = Messages.getString("ExifTagLightSource.Cool_white_fluorescent_11"); //$NON-NLS-1$
                break;

            case 15:
                retval = Messages.getString("ExifTagLightSource.White_fluorescent_12"); //$NON-NLS-1$
                break;

            case 17:
                retval = Messages.getString("ExifTagLightSource.Standard_light_A_13"); //$NON-NLS-1$
                break;

            case 18:
                retval = Messages.getString("ExifTagLightSource.Standard_light_B_14"); //$NON-NLS-1$
                break;

            case 19:
                retval = Messages.getString("ExifTagLightSource.Standard_light_C_15"); //$NON-NLS-1$
                break;

            case 20:
                retval = Messages.getString("ExifTagLightSource.D55_16"); //$NON-NLS-1$
                break;

            case 21:
                retval = Messages.getString("ExifTagLightSource.D65_17"); //$NON-NLS-1$
                break;

            case 22:
                retval = Messages.getString("ExifTagLightSource.D75_18"); //$NON-NLS-1$
                break;

            case 23:
                retval = Messages.getString("ExifTagLightSource.D50_19"); //$NON-NLS-1$
                break;

            case 24:
                retval = Messages.getString("ExifTagLightSource.ISO_Studio_tungsten_20"); //$NON-NLS-1$
                break;

            // Reached for 5 to 8, 16, anything above 24 and negative codes.
            default:
                retval = Messages.getString("ExifTagLightSource.Other_light_source_21"); //$NON-NLS-1$
        }

        return retval;
    }
}
