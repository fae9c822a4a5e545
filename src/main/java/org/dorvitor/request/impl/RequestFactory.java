/*
 * Static helpers over IRequest that copy a request with a new requestor or render it as text.
 */
package org.dorvitor.request.impl;

import org.dorvitor.request.IRequest;
import org.dorvitor.request.IRequestor;

/**
 * Builds requests from others and formats them.
 */
public class RequestFactory
    {
    /**
     * @return a request with every field of aRequest but its requestor, which is aRequestor
     */
    public static IRequest cloneWithRequestor(IRequest aRequest, IRequestor aRequestor)
        {
        // RequestState passes itself as aRequestor, so the endpoint's answer reaches the state
        // rather than the original requestor.
        return new RequestImpl(aRequest.getVerb(), aRequest.getIdentifier(), aRequest.getRequestScope(), aRequest.getRepresentationClass(), aRequest.getParent(), aRequestor, aRequest.getHeaders(), aRequest.getValues());
        }

    public static String toString(IRequest aRequest)
        {
        Class representationClass = aRequest.getRepresentationClass();
        // A null representation class prints as "null"; the example's requests render as "1
        // res:/upper java.lang.String".
        return toShortString(aRequest) + " " + (representationClass == null ? null : representationClass.getName());
        }

    public static String toShortString(IRequest aRequest)
        {
        return aRequest.getVerb() + " " + aRequest.getIdentifier();
        }
    }
