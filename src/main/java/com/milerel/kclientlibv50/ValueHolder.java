/*
 * Mutable box that lets a lambda or another thread hand back one object.
 */
package com.milerel.kclientlibv50;

/**
 * Carries one value out of a task or listener to the thread that waits for it.
 */
public class ValueHolder {
    public Object value;

    public ValueHolder(Object value) {
        this.value = value;
    }
}
