/*
 * Reports a subject distance fraction as text, with special labels for infinity and unknown,
 * otherwise the reduced n/d from ExifTagRational.
 */
package net.obnelin.rawlib;

/**
 * This Metadata object contains the subject distance information.
 */

public class ExifTagSubjectDistance extends ExifTagRational {

    public ExifTagSubjectDistance(String name, long numerator, long denominator, int tag) {
        super(name, numerator, denominator, tag);
    }

    public String getSemanticValue() {

        if (this.numerator == 0xFFFFFFFF) // -1 marks infinity
            return Messages.getString("ExifTagSubjectDistance.infinity_1"); //$NON-NLS-1$
        else if (this.numerator == 0)
            return Messages.getString("ExifTagSubjectDistance.unknown_2"); //$NON-NLS-1$

        // A zero numerator takes the unknown branch above; other values print reduced, so 10/1000
        // shows 1/100.
        return this.getValue();
    }

}
