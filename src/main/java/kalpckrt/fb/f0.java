/*
 * Mutable holder through which a call returns one String.
 */
package kalpckrt.fb;

/**
 * Out-parameter holding a String.
 */
public class f0 {
    public String a;
}
