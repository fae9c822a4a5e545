/*
 * Gives the scheduler its configuration, logger and timer, and lets listeners subscribe to
 * configuration changes.
 */
package org.dorvitor.container;

import org.dorvitor.container.config.IConfiguration;
import org.dorvitor.container.config.IConfigurationListener;

/**
 * The kernel that hosts the scheduler: its configuration, logger and timer.
 */
public interface IKernel
    {
    void addConfigurationListener(IConfigurationListener aListener);
    IConfiguration getConfiguration();
    ILogger getLogger();
    ITimer getTimer();
    }
