package org.dorvitor.request.impl;

import org.dorvitor.request.IRequest;
import org.dorvitor.request.IRequestResponseFields;
import org.dorvitor.request.IRequestScopeLevel;
import org.dorvitor.request.IRequestor;
import org.dorvitor.urii.IIdentifier;

/**
 * This class packages the information that comprises a sub request.  The Request
 * object is a container for a Identifier, VERB, and a RequestScope.
 */
public class RequestImpl implements IRequest
    {
    private final int mVerb;
    private final IIdentifier mIdentifier;
    private final Class mRepresentationClass;
    private final IRequestScopeLevel mScope;
    private final IRequest mParent;
    private final IRequestor mRequestor;
    private final IRequestResponseFields mHeaders;
    /**
     * The values array is stored as passed and may be null. getValue and getValues tolerate that.
     */
    private final Object[] mValues;
    
    /**
     * Request Constructor.
     * 
     * @param aVerb        the accessorial verb to be performed on the resource
     * @param aIdentifier  the identifier of the resource that this request is target at.
     * @param aScope       the scope in which to resolve this request.
     */
    public RequestImpl(int aVerb, IIdentifier aIdentifier, IRequestScopeLevel aScope, Class aRepresentationClass, IRequest aParent, IRequestor aRequestor, IRequestResponseFields aHeaders, Object[] aValues)
        {
        mVerb = aVerb;
        mIdentifier = aIdentifier;
        mScope = aScope;
        mRepresentationClass = aRepresentationClass;
        mParent = aParent;
        mRequestor = aRequestor;
        mHeaders = aHeaders;
        mValues = aValues;
        }
    
    public Class getRepresentationClass()
        {
        return mRepresentationClass;
        }
    
    public IRequestScopeLevel getRequestScope()
        {
        return mScope;
        }
    
    public int getPriority()
        {
        // The headers must be non-null. A "priority" header must hold an Integer or the cast
        // fails. When the header is absent, the priority defaults to 1.
        Integer priority = (Integer)getHeaders().getValue("priority");
        return priority == null ? 1 : priority;
        }
    
    public IIdentifier getIdentifier()
        {
        return mIdentifier;
        }

    public int getVerb()
        {
        return mVerb;
        }
    
    public String toString()
        {
        return RequestFactory.toString(this);
        }

    public IRequest getParent()
        {
        return mParent;
        }

    public IRequestor getRequestor()
        {
        return mRequestor;
        }

    public IRequestResponseFields getHeaders()
        {
        return mHeaders;
        }

	@Override
	public Object getValue(int aType) {
		Object result = null;
		// A null array, a negative type or a type past the end gives null instead of throwing.
		if(mValues != null && aType >= 0 && aType < mValues.length) {
			result = mValues[aType];
		}
		return result;
	}

	@Override
	public Object[] getValues() {
		// The stored array itself is returned and may be null.
		return mValues;
	}

    }
