/*
 * Static helpers that build formatted library exceptions and render expiry durations.
 */
package org.dorvitor.util;

import org.dorvitor.container.ILogger;
import org.dorvitor.urii.impl.DorviTorException;

public class Utils
    {
    /**
     * @return an exception whose id is the text of message aExId and whose message is aMsgId with aArgs
     */
    public static DorviTorException createFormattedException(String aExId, String aMsgId, ILogger aLogger, Object... aArgs)
        {
        // Both ids go through the logger, so the exception's id is a message text rather than
        // aExId itself.
        return new DorviTorException(aLogger.format(aExId), aLogger.format(aMsgId, aArgs));
        }

    public static String expiryToString(long aMillis)
        {
        return aMillis + "ms";
        }
    }
