/*
 * Pairs a response's expiry with a set of user meta-data fields and returns both through its
 * getters. The three shared instances cover the plain cases, each wrapping one of the factory's
 * singleton expiries with the empty field set.
 */
package org.dorvitor.request.impl;

import org.dorvitor.request.IExpiry;
import org.dorvitor.request.IRequestResponseFields;
import org.dorvitor.request.IResponseMeta;

/**
 * Implementation of Response meta-data and convenience singletons
 * for common case expiries.
 *
 */
public class MetaImpl implements IResponseMeta
    {
    public static final MetaImpl EXPIRED = new MetaImpl(ExpiryFactory.getAlwaysExpired());
    public static final MetaImpl NEVER_EXPIRED = new MetaImpl(ExpiryFactory.getNeverExpired());
    public static final MetaImpl DEPENDENT_EXPIRY = new MetaImpl(ExpiryFactory.getDependentExpiry());
    
    private final IExpiry mExpiry;
    private final IRequestResponseFields mUserMetaData;
    
    public MetaImpl(IExpiry aExpiry, IRequestResponseFields aMetaData)
        {
        mExpiry = aExpiry;
        mUserMetaData = aMetaData;
        }
    
    /**
     * Callers with no meta-data get the shared RequestResponseFieldsImpl.EMPTY instance, not a new
     * field set.
     */
    public MetaImpl(IExpiry aExpiry)
        {
        this(aExpiry, RequestResponseFieldsImpl.EMPTY);
        }
        
    public IExpiry getExpiry()
        {
        return mExpiry;
        }

    public IRequestResponseFields getUserMetaData()
        {
        return mUserMetaData;
        }
    }
