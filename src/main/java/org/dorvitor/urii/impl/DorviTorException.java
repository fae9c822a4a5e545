/*
 * Library exception with an explicit id; the one-argument constructor reuses the id as the
 * message, as kill does.
 */
package org.dorvitor.urii.impl;

import org.dorvitor.urii.IDorviTorException;

public class DorviTorException extends IDorviTorException
    {
    private final String mId;

    public DorviTorException(String aId)
        {
        this(aId, aId);
        }

    public DorviTorException(String aId, String aMessage)
        {
        super(aMessage);
        mId = aId;
        }

    public String getId()
        {
        return mId;
        }
    }
