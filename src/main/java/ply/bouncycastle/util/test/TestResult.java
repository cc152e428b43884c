/*
 * Outcome of a test: a success flag, an exception accessor and a text form.
 */
package ply.bouncycastle.util.test;

public interface TestResult
{
    boolean isSuccessful();

    Throwable getException();

    @Override
    String toString();
}
