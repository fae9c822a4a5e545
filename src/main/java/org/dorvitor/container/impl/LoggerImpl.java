/*
 * Loads message texts once from a properties resource next to the class, formats them with
 * MessageFormat and prints log lines to standard error.
 */
package org.dorvitor.container.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.text.MessageFormat;
import java.util.Properties;

import org.dorvitor.container.ILogger;

/**
 * Takes message texts from Messages.properties beside this class and logs to System.err.
 */
public class LoggerImpl implements ILogger
    {
    private final Properties mMessages = new Properties();

    public LoggerImpl()
        {
        try (InputStream in = LoggerImpl.class.getResourceAsStream("Messages.properties"))
            {
            // Any IOException while reading is rethrown unchecked, so the constructor fails rather
            // than leaving a half-loaded logger.
            mMessages.load(in);
            }
        catch (IOException e)
            {
            throw new UncheckedIOException(e);
            }
        }

    public String format(String aId, Object... aArgs)
        {
        return MessageFormat.format(mMessages.getProperty(aId), aArgs);
        }

    public void log(int aLevel, Object aSource, String aId, Object... aArgs)
        {
        // Each line is the level, the source's class name and the formatted message, separated by
        // spaces.
        System.err.println(aLevel + " " + aSource.getClass().getName() + " " + format(aId, aArgs));
        }
    }
