package net.obnelin.rawlib;

/**
 * The integer helpers of FastDefaultTransformStrategy: the same as Math2.
 */
public class Math3 extends Math2 {
}
