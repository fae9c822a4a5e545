/*
 * Stores request or response fields as string keys paired with values in one flat array, in
 * insertion order, so every lookup is a linear scan. put replaces a key's value, add keeps
 * duplicates, and remove drops the first match; each grows or shifts the array in place. The copy
 * constructor builds a new array, but the value objects are shared with the source.
 */
package org.dorvitor.request.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.dorvitor.request.IRequestResponseFields;

/**
 * Map implementation for meta data instances.
 */
public class RequestResponseFieldsImpl implements IRequestResponseFields
    {
    /**
     * Keys sit at even slots, each followed by its value; mIndex counts used slots, twice the
     * entry count, and is the next free slot.
     */
    private Object[] mData;
    private int mIndex;
    /**
     * Has capacity zero, so its first add or put grows it to four slots.
     */
    public static final RequestResponseFieldsImpl EMPTY = new RequestResponseFieldsImpl(0);
    private static final int LEN = 2;
    
    public RequestResponseFieldsImpl(int aInitialSize)
        {
        mData = new Object[aInitialSize * LEN];
        }
    
    public RequestResponseFieldsImpl(IRequestResponseFields aOther)
        {
        if(aOther instanceof RequestResponseFieldsImpl)
            {
            RequestResponseFieldsImpl other = (RequestResponseFieldsImpl)aOther;
            mIndex = other.mIndex;
            mData = new Object[other.mData.length];
            // Only the used slots are copied, and the new array keeps the source's capacity.
            System.arraycopy(other.mData,0,mData,0,mIndex);
            }
        else
            {
            final int size = aOther.size();
            mIndex = size * LEN;
            // Leaves room for two more entries: 3 entries give mIndex 6 and a length of 10.
            mData = new Object[mIndex+4];
            int j = 0;
            for(int i=0;i<size;i++)
                {
                mData[j++] = aOther.getKey(i);
                mData[j++] = aOther.getValue(i);
                }
            }
        }
    
    public boolean isSticky(int aIndex)
        {
        return false;
        }
    
    public boolean isSticky(String aKey)
        {
        return false;
        }
    
    /**
     * A key held once has its value replaced in place, and a new key is appended. A key held more
     * than once becomes one entry at the end. Stored keys must be non-null, because they are
     * compared with equals.
     */
    public void put(String aKey, Object aRepresentation)
        {
        int putIndex = mIndex;
        for(int i=0;i<mIndex;i+=LEN)
            {
            if(mData[i].equals(aKey))
                {
                if(putIndex != mIndex)
                    {
                    // A key held more than once (from add) loses every copy, then is appended once.
                    for(int n=getValues(aKey).size();n>0;n--)
                        {
                        remove(aKey);
                        }
                    putIndex = mIndex;
                    break;
                    }
                else
                    {
                    putIndex = i;
                    }
                }
            }
        
        if(putIndex == mIndex)
            {
            // mIndex and the length are always even, so if the array is not full there is room for
            // a whole pair; from empty it grows to 4 slots, otherwise it doubles.
            if(mIndex == mData.length)
                {
                final int newSize = mIndex == 0 ? 4 : mIndex * 2;
                final Object[] newData = new Object[newSize];
                System.arraycopy(mData, 0, newData, 0, mIndex);
                mData = newData;
                }
            mIndex+=LEN;
            }
            
        mData[putIndex++] = aKey;
        mData[putIndex  ] = aRepresentation;
        }
    
    public void add(String aKey, Object aRepresentation)
        {
        if(mIndex == mData.length)
            {
            final int newSize = mIndex == 0 ? 4 : mIndex * 2;
            final Object[] newData = new Object[newSize];
            System.arraycopy(mData, 0, newData, 0, mIndex);
            mData = newData;
            }
        
        mData[mIndex++] = aKey;
        mData[mIndex++] = aRepresentation;
        }

    
    /**
     * Only the first entry for aKey is removed; null comes back both when the key is absent and
     * when its value was null.
     */
    public Object remove(String aKey)
        {
        Object removed = null;

        for(int i=0;i<mIndex;i+=LEN)
            {
            if(mData[i].equals(aKey))
                {
                removed = mData[i+1];
                // Shifts later entries down one pair: removing b from a,b,c (mIndex 6, b at slot
                // 2) copies slots 4 and 5 to 2 and 3, then mIndex becomes 4 and slots 4 and 5 are
                // cleared.
                System.arraycopy(mData,i+LEN,mData,i,mIndex-i-LEN);
                mIndex -= LEN;
                mData[mIndex] = mData[mIndex+1] = null;
                break;
                }
            }
        
        return removed;
        }
    
    /**
     * aIndex counts entries, not slots, so entry 2 reads its key from slot 4, and getValue(2)
     * reads its value from slot 5.
     */
    public String getKey(int aIndex)
        {
        return (String) mData[aIndex*LEN];
        }

    public Object getValue(int aIndex)
        {
        return mData[aIndex*LEN+1];
        }
    
    public Object getValue(String aKey)
        {
        Object result = null;
        for(int i=0;i<mIndex;i+=LEN)
            {
            if(mData[i].equals(aKey))
                {
                result = mData[i+1];
                break;
                }
            }
        return result;
        }

    /**
     * Holds every value for aKey in insertion order, or is an empty list when the key is absent.
     */
    public List getValues(String aKey)
        {
        List result = new ArrayList();
        for(int i=0;i<mIndex;i+=LEN)
            {
            if(mData[i].equals(aKey))
                {
                result.add(mData[i+1]);
                }
            }
        return result;
        }
    
    public int size()
        {
        return mIndex / LEN;
        }
    
    public boolean equals(Object aOther)
        {
        // False for null and for other implementations, even when they hold the same entries.
        boolean equal = aOther instanceof RequestResponseFieldsImpl;
        if(equal)
            {
            RequestResponseFieldsImpl other = (RequestResponseFieldsImpl)aOther;
            // Only the used slots count, so capacity does not.
            equal = Arrays.equals(mData, 0, mIndex, other.mData, 0, other.mIndex);
            }
        return equal;
        }
    }
