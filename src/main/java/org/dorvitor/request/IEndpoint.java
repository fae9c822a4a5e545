package org.dorvitor.request;

/**
 * Answers requests. Implemented by the library's callers.
 */
public interface IEndpoint
    {
    /**
     * @return false where the endpoint must run one request at a time
     */
    boolean isThreadSafe();

    /**
     * Answers, now or later, through aRequest.getRequestor().receiveResponse(...).
     */
    void onRequest(IRequest aRequest) throws Exception;
    }
