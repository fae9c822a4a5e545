/*
 * Reads integer settings by key, with a default for each lookup.
 */
package org.dorvitor.container.config;

/**
 * Configuration values by key.
 */
public interface IConfiguration
    {
    int getInt(String aKey, int aDefault);
    }
