/*
 * Mutable int holder that a call sets, seeded by the constructor.
 */
package kalpckrt.fb;

/**
 * Out-parameter holding an int.
 */
public class s {
    public int a;

    public s(int a) {
        this.a = a;
    }
}
