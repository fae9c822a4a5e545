/*
 * Finds the endpoint for a request within one scope.
 */
package org.dorvitor.request;

public interface IRequestScopeLevel
    {
    /**
     * @return the endpoint that answers aRequest, or null where nothing answers
     */
    IEndpoint resolve(IRequest aRequest);
    }
