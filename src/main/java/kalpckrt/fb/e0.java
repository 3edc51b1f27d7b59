/*
 * Mutable holder through which a call returns a String array.
 */
package kalpckrt.fb;

/**
 * Out-parameter holding a String array.
 */
public class e0 {
    public String[] a;
}
