/*
 * Unchecked wrapper carrying an endpoint's non-library throwable as its cause.
 */
package org.dorvitor.urii.impl;

/**
 * A kernel error: wraps what an endpoint threw that is not an IDorviTorException.
 */
public class DorviTorError extends Error
    {
    public DorviTorError(Throwable aCause)
        {
        super(aCause);
        }
    }
