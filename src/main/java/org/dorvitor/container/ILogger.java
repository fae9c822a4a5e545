/*
 * Logging by message id: format fills a message text with arguments, and log writes it at a level.
 */
package org.dorvitor.container;

/**
 * Formats and logs messages given by their id in the messages file.
 */
public interface ILogger
    {
    /**
     * @return the text of message aId with aArgs put in by java.text.MessageFormat
     */
    String format(String aId, Object... aArgs);
    void log(int aLevel, Object aSource, String aId, Object... aArgs);
    }
