/*
 * Mutable holder through which a call returns a double array.
 */
package kalpckrt.fb;

/**
 * Out-parameter holding a double array.
 */
public class n {
    public double[] a;
}
