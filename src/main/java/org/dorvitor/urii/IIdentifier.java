package org.dorvitor.urii;

/**
 * The identifier of a resource.
 */
public interface IIdentifier
    {
    }
