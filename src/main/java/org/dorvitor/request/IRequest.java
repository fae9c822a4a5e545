/*
 * Read-only view of a request: what is asked, the scope that resolves it, its priority and parent,
 * who receives the answer, its headers and its values.
 */
package org.dorvitor.request;

import org.dorvitor.urii.IIdentifier;

/**
 * A request for a resource, resolved through its scope.
 */
public interface IRequest
    {
    int getVerb();
    IIdentifier getIdentifier();
    IRequestScopeLevel getRequestScope();
    Class getRepresentationClass();
    int getPriority();
    IRequest getParent();
    IRequestor getRequestor();
    IRequestResponseFields getHeaders();
    Object getValue(int aType);
    Object[] getValues();
    }
