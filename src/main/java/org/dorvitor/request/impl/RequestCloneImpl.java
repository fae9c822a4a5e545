/*
 * Wraps an existing request, holding the verb and identifier it had when the wrapper was built.
 * Scope, representation class, priority, parent, requestor, headers and values are read from the
 * wrapped request on each call.
 */
package org.dorvitor.request.impl;

import org.dorvitor.request.IRequest;
import org.dorvitor.request.IRequestResponseFields;
import org.dorvitor.request.IRequestScopeLevel;
import org.dorvitor.request.IRequestor;
import org.dorvitor.urii.IIdentifier;

/**
 * A copy of another request that keeps its own verb and identifier and
 * delegates everything else to the original request.
 */
public class RequestCloneImpl implements IRequest
    {
    private final IRequest mOther;
    private final int mVerb;
    private final IIdentifier mIdentifier;
    
    /**
     * aOther must be non-null, since its verb and identifier are read here; everything else is
     * read from it later, on demand.
     */
    public RequestCloneImpl(IRequest aOther)
        {
        mOther = aOther;
        mVerb = aOther.getVerb();
        mIdentifier = aOther.getIdentifier();
        }
    
    /**
     * Final, so that subclasses cannot take the identifier or verb from anywhere but the values
     * held at construction.
     */
    public final IIdentifier getIdentifier()
        {
        return mIdentifier;
        }

    public final int getVerb()
        {
        return mVerb;
        }

    public IRequestScopeLevel getRequestScope()
        {
        return mOther.getRequestScope();
        }

    public Class getRepresentationClass()
        {
        return mOther.getRepresentationClass();
        }

    /**
     * Priority is not held, so it is whatever the wrapped request reports at the time of the call.
     */
    public int getPriority()
        {
        return mOther.getPriority();
        }

    public IRequest getParent()
        {
        return mOther.getParent();
        }

    public IRequestor getRequestor()
        {
        return mOther.getRequestor();
        }

    public IRequestResponseFields getHeaders()
        {
        return mOther.getHeaders();
        }
    
    public String toString()
        {
        return RequestFactory.toString(this);
        }

    public Object getValue(int aType)
        {
        return mOther.getValue(aType);
        }

    public Object[] getValues()
        {
        return mOther.getValues();
        }
    }
