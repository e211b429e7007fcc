/*
 * Shows a fraction from ExifTagRational as a decimal with an optional unit: whole quotients print
 * without a fraction part, others are rounded to two places.
 */
package net.obnelin.rawlib;

/**
 * This Metadata object gets a number stored as a fraction and can return a human readable decimal number string.
 */
public class ExifTagRationalToDecimal extends ExifTagRational {

    String unit = ""; //$NON-NLS-1$

    public ExifTagRationalToDecimal(String name, long numerator, long denominator, int tag) {
        super(name, numerator, denominator, tag);
    }

    public ExifTagRationalToDecimal(String name, long numerator, long denominator, String unit, int tag) {
        super(name, numerator, denominator, tag);
        this.unit = new StringBuffer(" ").append(unit).toString(); //$NON-NLS-1$
    }

    public String getSemanticValue() {
        // Multiplying by 1.00 makes the division floating point, so 1/3 gives 0.333... instead of
        // 0.
        double quotient = 1.00 * this.numerator / this.denominator;
        Double boxed = new Double(quotient);

        // 100/1 gives 100.0, equal to its int part, and prints as 100; a zero numerator leaves
        // 0/0, whose NaN quotient fails this test.
        if (boxed.equals(new Double(boxed.intValue()))) //Integer.
            return new StringBuffer(String.valueOf(new Integer(boxed.intValue()).toString()))
                    .append(unit).toString();

        return new StringBuffer(String.valueOf(new Double(round(quotient, 2)).toString())).append(this.unit).toString();
    }

    private static double round(final double val, final int places) {

        // With places 2 the factor is 100: 0.125 becomes 12.5, Math.round gives 13, and 13 / 100
        // returns 0.13.
        final long factor = (long) Math.pow(10, places);
        final double vali = val * factor;

        final long tmp = Math.round(vali);

        return (double) tmp / factor;
    }

}
