/*
 * Checks RequestImpl and its clones, which read priority from the headers, values by index and
 * string forms. Also checks RequestResponseFieldsImpl, an ordered store that may hold several
 * entries under one key.
 */
package org.dorvitor.request.impl;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Proxy;
import java.util.Arrays;

import org.dorvitor.request.IRequest;
import org.dorvitor.request.IRequestResponseFields;
import org.dorvitor.request.IRequestor;
import org.dorvitor.urii.impl.IdentifierImpl;
import org.junit.jupiter.api.Test;

class RequestTest
    {
    /**
     * Shared with the request, so header changes made after construction are seen through it and
     * its clones.
     */
    final RequestResponseFieldsImpl mHeaders = new RequestResponseFieldsImpl(1);
    final IRequestor mRequestor = aResponse -> {};
    final IRequest mParent = new RequestImpl(0, new IdentifierImpl("res:/parent"), null, null, null, null, null, null);
    /**
     * Verb 2 and representation class String appear in toString as "2 res:/a java.lang.String".
     */
    final RequestImpl mRequest = new RequestImpl(2, new IdentifierImpl("res:/a"), new RequestScopeLevelImpl(), String.class, mParent, mRequestor, mHeaders, new Object[] { "v0", "v1" });

    @Test
    void requestPriorityHeaderAndValuesByIndex()
        {
        // With no priority header the priority is 1; a header of 7 then takes over.
        assertEquals(1, mRequest.getPriority());
        mHeaders.put("priority", 7);
        assertEquals(7, mRequest.getPriority());
        assertEquals("v1", mRequest.getValue(1));
        assertNull(mRequest.getValue(2));
        // Indexes outside the values array, and a null values array on the parent, give null
        // instead of throwing.
        assertNull(mRequest.getValue(-1));
        assertNull(mParent.getValue(0));
        assertEquals("2 res:/a java.lang.String", mRequest.toString());
        assertEquals("2 res:/a", RequestFactory.toShortString(mRequest));
        }

    @Test
    void clonesKeepOrReplaceTheirFields()
        {
        RequestCloneImpl clone = new RequestCloneImpl(mRequest);
        // Set after cloning, yet the clone reports 3, so it reads the shared headers rather than a
        // snapshot.
        mHeaders.put("priority", 3);
        assertEquals(2, clone.getVerb());
        assertEquals(new IdentifierImpl("res:/a"), clone.getIdentifier());
        assertEquals(3, clone.getPriority());
        assertSame(mRequestor, clone.getRequestor());
        assertEquals(mRequest.toString(), clone.toString());

        IRequestor other = aResponse -> {};
        // Only the requestor changes; scope, parent, headers and values stay the same instances.
        IRequest copy = RequestFactory.cloneWithRequestor(clone, other);
        assertSame(other, copy.getRequestor());
        assertEquals(mRequest.toString(), copy.toString());
        assertSame(mRequest.getRequestScope(), copy.getRequestScope());
        assertSame(mParent, copy.getParent());
        assertSame(mHeaders, copy.getHeaders());
        assertSame(mRequest.getValues(), copy.getValues());
        }

    @Test
    void fieldsPutAddRemoveAndCopy()
        {
        RequestResponseFieldsImpl fields = new RequestResponseFieldsImpl(0);
        fields.put("a", 1);
        fields.put("b", 2);
        // A put on an existing single key replaces its value in place, while add appends a second
        // entry, giving a=3, b=2, b=4, c=5.
        fields.put("a", 3);
        fields.add("b", 4);
        fields.put("c", 5);
        assertEquals(4, fields.size());
        assertEquals(3, fields.getValue("a"));
        assertEquals(2, fields.getValue("b"));
        assertEquals(Arrays.asList(2, 4), fields.getValues("b"));

        // Remove returns the first b value and leaves the later b=4; an absent key gives null.
        assertEquals(2, fields.remove("b"));
        assertNull(fields.remove("z"));
        assertEquals(Arrays.asList("a", "b", "c"), Arrays.asList(fields.getKey(0), fields.getKey(1), fields.getKey(2)));
        assertEquals(4, fields.getValue(1));

        RequestResponseFieldsImpl copy = new RequestResponseFieldsImpl(fields);
        assertEquals(fields, copy);
        copy.put("d", 6);
        assertNotEquals(fields, copy);
        assertEquals(3, fields.size());

        // A proxy forwarding to fields, so the copy constructor sees only the interface.
        IRequestResponseFields foreign = (IRequestResponseFields)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { IRequestResponseFields.class }, (aProxy, aMethod, aArgs) -> aMethod.invoke(fields, aArgs));
        RequestResponseFieldsImpl foreignCopy = new RequestResponseFieldsImpl(foreign);
        foreignCopy.add("d", 6);
        assertEquals(4, foreignCopy.size());
        assertEquals(5, foreignCopy.getValue("c"));
        assertEquals(6, foreignCopy.getValue(3));

        RequestResponseFieldsImpl roomy = new RequestResponseFieldsImpl(5);
        roomy.put("a", 3);
        roomy.put("b", 4);
        roomy.put("c", 5);
        // Initial capacity does not take part in equality.
        assertEquals(fields, roomy);

        fields.add("a", 7);
        fields.put("a", 8);
        // With two a entries, put leaves one holding 8, placed after b and c, whereas the earlier
        // put on a single a kept it first.
        assertEquals(Arrays.asList(8), fields.getValues("a"));
        assertEquals(Arrays.asList("b", "c", "a"), Arrays.asList(fields.getKey(0), fields.getKey(1), fields.getKey(2)));
        }
    }
