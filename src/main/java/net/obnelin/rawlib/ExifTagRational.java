/*
 * Holds a named Exif fraction as numerator and denominator, printed as n/d by getValue and, unless
 * a subclass overrides it, by getSemanticValue and toString.
 */
package net.obnelin.rawlib;

public class ExifTagRational extends ExifTag implements Metadata {

    private String name;

    long numerator;

    long denominator;

    public ExifTagRational(String name, long numerator, long denominator, int tag) {
        this.setId(tag);
        this.name = name;
        this.numerator = numerator;
        this.denominator = denominator;

        // A zero numerator turns the fraction into 0/0; otherwise, when the denominator is a
        // multiple of the numerator, it becomes 1 over the quotient, so 10/1000 is kept as 1/100,
        // while 4/6 stays unchanged since 6 is not a multiple of 4.
        if (this.numerator == 0) {
            this.numerator = 0;
            this.denominator = 0;
        } else if (this.denominator % this.numerator == 0) {
            this.denominator = this.denominator / this.numerator;
            this.numerator = 1;
        }
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return new StringBuffer(String.valueOf(this.numerator)).append("/").append(this.denominator).toString(); //$NON-NLS-1$
    }

    public String toString() {
        return new StringBuffer(String.valueOf(name)).append(" : ").append(getSemanticValue()).toString(); //$NON-NLS-1$
    }

    public int getNumerator() {
        return (int) this.numerator;
    }

    public int getDenominator() {
        return (int) this.denominator;
    }

    public String getSemanticValue() {
        return this.getValue();
    }
}
