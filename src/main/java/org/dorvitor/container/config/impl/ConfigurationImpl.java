/*
 * Reads integers from a Properties object; a missing key yields the default.
 */
package org.dorvitor.container.config.impl;

import java.util.Properties;

import org.dorvitor.container.config.IConfiguration;

/**
 * Configuration backed by properties. A missing key gives the default.
 */
public class ConfigurationImpl implements IConfiguration
    {
    private final Properties mProperties;

    public ConfigurationImpl(Properties aProperties)
        {
        mProperties = aProperties;
        }

    public int getInt(String aKey, int aDefault)
        {
        String value = mProperties.getProperty(aKey);
        // Surrounding blanks are trimmed before parsing, so " 42 " gives 42; text that is not an
        // integer throws NumberFormatException.
        return value == null ? aDefault : Integer.parseInt(value.trim());
        }
    }
