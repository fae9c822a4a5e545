/*
 * Answers whether a response has expired at a given time.
 */
package org.dorvitor.request;

/**
 * Tells whether a response is out of date.
 */
public interface IExpiry
    {
    boolean isExpired(long aNow);
    }
