/*
 * Callback through which a request's answer is handed back.
 */
package org.dorvitor.request;

/**
 * Receives the response to a request.
 */
public interface IRequestor
    {
    void receiveResponse(IResponse aResponse);
    }
