/*
 * Base of the checked library exceptions; subclasses supply the id reported alongside the message.
 */
package org.dorvitor.urii;

/**
 * An exception that a request can be answered with, known by its id.
 */
public abstract class IDorviTorException extends Exception
    {
    protected IDorviTorException(String aMessage)
        {
        super(aMessage);
        }

    public abstract String getId();
    }
