/*
 * Contract for a named test whose perform call returns a TestResult.
 */
package ply.bouncycastle.util.test;

public interface Test
{
    String getName();

    TestResult perform();
}
