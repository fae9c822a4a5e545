/*
 * Fields that are read either by key or by index up to size, where one key can yield a list of
 * values through getValues.
 */
package org.dorvitor.request;

import java.util.List;

/**
 * Named fields of a request or response: headers and user meta data.
 */
public interface IRequestResponseFields
    {
    boolean isSticky(int aIndex);
    boolean isSticky(String aKey);
    void put(String aKey, Object aRepresentation);
    void add(String aKey, Object aRepresentation);
    Object remove(String aKey);
    String getKey(int aIndex);
    Object getValue(int aIndex);
    Object getValue(String aKey);
    List getValues(String aKey);
    int size();
    }
