/*
 * Holds the current configuration, a logger and a listener list, and serves as its own timer.
 * setConfiguration swaps the configuration and then calls each registered listener with it, while
 * getConfiguration reads the volatile field and so sees the new value at once. Relative time comes
 * from System.nanoTime, and absolute and approximate time both come from System.currentTimeMillis.
 */
package org.dorvitor.container.impl;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.dorvitor.container.IKernel;
import org.dorvitor.container.ILogger;
import org.dorvitor.container.ITimer;
import org.dorvitor.container.config.IConfiguration;
import org.dorvitor.container.config.IConfigurationListener;

/**
 * A kernel built from a configuration. It is its own timer.
 */
public class KernelImpl implements IKernel, ITimer
    {
    /**
     * A copy-on-write list lets listeners be added while setConfiguration iterates, without the
     * loop seeing a concurrent change.
     */
    private final List<IConfigurationListener> mListeners = new CopyOnWriteArrayList<IConfigurationListener>();
    private final ILogger mLogger = new LoggerImpl();
    private volatile IConfiguration mConfiguration;

    public KernelImpl(IConfiguration aConfiguration)
        {
        mConfiguration = aConfiguration;
        }

    public void addConfigurationListener(IConfigurationListener aListener)
        {
        mListeners.add(aListener);
        }

    public IConfiguration getConfiguration()
        {
        return mConfiguration;
        }

    /**
     * Replaces the configuration, then tells every listener.
     */
    public void setConfiguration(IConfiguration aConfiguration)
        {
        mConfiguration = aConfiguration;
        for (IConfigurationListener listener : mListeners)
            {
            listener.configurationChanged(aConfiguration);
            }
        }

    public ILogger getLogger()
        {
        return mLogger;
        }

    public ITimer getTimer()
        {
        return this;
        }

    public long getRelativeTime()
        {
        // Integer division by one million turns nanoseconds into whole milliseconds, e.g.
        // 2,500,000 ns gives 2.
        return System.nanoTime() / 1000000L;
        }

    public long getAbsoluteTime()
        {
        return System.currentTimeMillis();
        }

    public long getApproximateTime()
        {
        return System.currentTimeMillis();
        }
    }
