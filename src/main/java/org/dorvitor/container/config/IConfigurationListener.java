/*
 * Callback run with the new configuration each time it is replaced.
 */
package org.dorvitor.container.config;

/**
 * Told when the kernel's configuration changes.
 */
public interface IConfigurationListener
    {
    void configurationChanged(IConfiguration aConfiguration);
    }
