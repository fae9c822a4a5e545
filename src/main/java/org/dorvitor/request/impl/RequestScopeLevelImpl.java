/*
 * Maps identifiers to endpoints: register stores an endpoint, and resolve looks one up by the
 * request's identifier, giving null when nothing matches.
 */
package org.dorvitor.request.impl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.dorvitor.request.IEndpoint;
import org.dorvitor.request.IRequest;
import org.dorvitor.request.IRequestScopeLevel;
import org.dorvitor.urii.IIdentifier;

/**
 * Resolves a request to the endpoint registered for its identifier.
 */
public class RequestScopeLevelImpl implements IRequestScopeLevel
    {
    /**
     * A concurrent map lets workers resolve while endpoints are registered; registering an
     * identifier again replaces its endpoint.
     */
    private final Map<IIdentifier, IEndpoint> mEndpoints = new ConcurrentHashMap<IIdentifier, IEndpoint>();

    public void register(IIdentifier aIdentifier, IEndpoint aEndpoint)
        {
        mEndpoints.put(aIdentifier, aEndpoint);
        }

    public IEndpoint resolve(IRequest aRequest)
        {
        return mEndpoints.get(aRequest.getIdentifier());
        }
    }
