/*
 * One-shot mailbox: receiveResponse stores the response and wakes waiters, getResponse polls for
 * it, and waitForResponse blocks until it is set.
 */
package org.dorvitor.util;

import org.dorvitor.request.IRequestor;
import org.dorvitor.request.IResponse;

/**
 * Holds the one response of a synchronous request for the thread that waits on it.
 */
public class SynchronousRequestee implements IRequestor
    {
    private IResponse mResponse;

    public synchronized void receiveResponse(IResponse aResponse)
        {
        mResponse = aResponse;
        notifyAll();
        }

    /**
     * @return the response, or null until it comes
     */
    public synchronized IResponse getResponse()
        {
        return mResponse;
        }

    public synchronized IResponse waitForResponse() throws InterruptedException
        {
        // The loop guards against spurious wakeups; a response that arrived before the call
        // returns at once.
        while (mResponse == null)
            {
            wait();
            }
        return mResponse;
        }
    }
