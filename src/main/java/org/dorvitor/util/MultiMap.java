/*
 * Maps each key to a list of values, keeping keys in first-put order and values in put order;
 * LockedEndpointTable fills one when it dumps.
 */
package org.dorvitor.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keys to lists of values, in the order they were put.
 */
public class MultiMap
    {
    private final Map<Object, List<Object>> mMap = new LinkedHashMap<Object, List<Object>>();

    public void put(Object aKey, Object aValue)
        {
        mMap.computeIfAbsent(aKey, k -> new ArrayList<Object>()).add(aValue);
        }

    /**
     * A key that was never put gives null.
     */
    public List<Object> get(Object aKey)
        {
        return mMap.get(aKey);
        }

    public Set<Object> keySet()
        {
        return mMap.keySet();
        }
    }
