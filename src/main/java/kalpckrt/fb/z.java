/*
 * Declares one method with no arguments or result, so lambdas fit.
 */
package kalpckrt.fb;

/**
 * A task that CUtil.runOnHandler() runs on a handler's thread.
 */
public interface z {
    void a();
}
