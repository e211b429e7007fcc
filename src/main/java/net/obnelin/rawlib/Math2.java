package net.obnelin.rawlib;

/**
 * Integer helpers used by the interpolation loops of the transform strategies.
 */
public class Math2 {

    public static int abs(int a) {
        // abs(Integer.MIN_VALUE) stays negative, as with Math.abs.
        return a < 0 ? -a : a;
    }

    public static int min(int a, int b) {
        return a < b ? a : b;
    }

    public static int max(int a, int b) {
        return a > b ? a : b;
    }
}
