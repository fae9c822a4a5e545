/*
 * Identifier compared by its text, so two instances made from the same string resolve to the same
 * registered endpoint.
 */
package org.dorvitor.urii.impl;

import org.dorvitor.urii.IIdentifier;

/**
 * An identifier given by its text.
 */
public class IdentifierImpl implements IIdentifier
    {
    private final String mIdentifier;

    public IdentifierImpl(String aIdentifier)
        {
        mIdentifier = aIdentifier;
        }

    public boolean equals(Object aOther)
        {
        // Only another IdentifierImpl with equal text compares equal.
        return aOther instanceof IdentifierImpl && mIdentifier.equals(((IdentifierImpl)aOther).mIdentifier);
        }

    public int hashCode()
        {
        return mIdentifier.hashCode();
        }

    public String toString()
        {
        return mIdentifier;
        }
    }
