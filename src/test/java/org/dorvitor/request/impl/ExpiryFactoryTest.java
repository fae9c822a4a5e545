/*
 * Checks the expiries built by ExpiryFactory: the constant and timed ones, and the dependent ones
 * that consult other expiries. The tests use foreign expiries that append their name to a shared
 * log each time they are evaluated. This lets each test assert both the result and which
 * determinants were consulted, and in what order. Tests that reuse the log clear it between cases.
 */
package org.dorvitor.request.impl;

import static org.dorvitor.request.impl.ExpiryFactory.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.dorvitor.request.IExpiry;
import org.junit.jupiter.api.Test;

class ExpiryFactoryTest
    {
    /**
     * Filled only by expiries from recorded, in evaluation order, so an empty log proves no
     * determinant or function was consulted.
     */
    final List<String> mLog = new ArrayList<String>();

    /** A foreign expiry that records each time it is evaluated */
    IExpiry recorded(String aName, boolean aExpired)
        {
        // An anonymous class rather than a lambda, so the name also serves as toString for the
        // nested XML output checked below.
        return new IExpiry()
            {
            public boolean isExpired(long aNow)
                {
                mLog.add(aName);
                return aExpired;
                }
            public String toString() { return aName; }
            };
        }

    /**
     * Names determinants by index, so determinants(true, false) gives an expired d0 and an
     * unexpired d1.
     */
    IExpiry[] determinants(boolean... aExpired)
        {
        IExpiry[] result = new IExpiry[aExpired.length];
        for (int i = 0; i < aExpired.length; i++)
            {
            result[i] = recorded("d" + i, aExpired[i]);
            }
        return result;
        }

    @Test
    void constantAndTimedExpiries()
        {
        assertTrue(MetaImpl.EXPIRED.getExpiry().isExpired(0));
        assertFalse(MetaImpl.NEVER_EXPIRED.getExpiry().isExpired(Long.MAX_VALUE));
        // The dependent-expiry meta is not expired on its own.
        assertFalse(MetaImpl.DEPENDENT_EXPIRY.getExpiry().isExpired(0));
        assertSame(RequestResponseFieldsImpl.EMPTY, MetaImpl.EXPIRED.getUserMetaData());
        IExpiry timed = getTimedExpiry(1000);
        // A timed expiry counts as expired only strictly after its time: 1000 is still live and
        // 1001 is expired.
        assertFalse(timed.isExpired(1000));
        assertTrue(timed.isExpired(1001));
        // The variants without determinants report expired
        for (IExpiry expiry : new IExpiry[] { getPolledDependentExpiry(5), getMinConstantDependentExpiry(5L), getMaxConstantDependentExpiry(5L), getMinFunctionDependentExpiry(getNeverExpired()) })
            {
            assertTrue(expiry.isExpired(0));
            // They still report tracking dependencies even though they have none.
            assertTrue(tracksDependencies(expiry));
            }
        }

    @Test
    void dependentExpiryScansFromTheLastDeterminantToTheFirstExpired()
        {
        // The scan starts at d2, finds it expired and stops, so d0 is never evaluated.
        assertTrue(getDependentExpiry(determinants(true, false, true)).isExpired(0));
        assertEquals(Arrays.asList("d2"), mLog);
        mLog.clear();
        // d1 is not expired, so the scan goes on to d0, giving the log order d1 then d0.
        assertTrue(getDependentExpiry(determinants(true, false)).isExpired(0));
        assertEquals(Arrays.asList("d1", "d0"), mLog);
        // An empty determinant array gives not expired, unlike the no-determinant variants above.
        assertFalse(getDependentExpiry(new IExpiry[0]).isExpired(0));
        }

    @Test
    void minAndMaxConstantDependentExpiriesAtTheirTime()
        {
        // Past its time the min variant is expired without consulting any determinant, as the
        // empty log shows.
        assertTrue(getMinConstantDependentExpiry(1000, determinants(false)).isExpired(1001));
        assertTrue(mLog.isEmpty());
        assertFalse(getMinConstantDependentExpiry(1000, determinants(false)).isExpired(1000));
        // Before its time, the expired d1 alone is enough to make it expired.
        assertTrue(getMinConstantDependentExpiry(1000, determinants(false, true)).isExpired(0));

        mLog.clear();
        // Up to its time the max variant is live, even with an expired determinant, which it
        // doesn't consult.
        assertFalse(getMaxConstantDependentExpiry(1000, determinants(true)).isExpired(1000));
        assertTrue(mLog.isEmpty());
        assertFalse(getMaxConstantDependentExpiry(1000, determinants(false)).isExpired(1001));
        assertTrue(getMaxConstantDependentExpiry(1000, determinants(true, false)).isExpired(1001));
        // With an empty array it never expires, whereas the overload without an array reports
        // expired.
        assertFalse(getMaxConstantDependentExpiry(1000, new IExpiry[0]).isExpired(Long.MAX_VALUE));
        }

    @Test
    void minFunctionDependentExpiryEvaluatesItsFunctionFirst()
        {
        IExpiry function = recorded("f", true);
        IExpiry expiry = getMinFunctionDependentExpiry(function, determinants(true));
        assertTrue(expiry.isExpired(0));
        // The expired function decides alone, so d0 is not logged.
        assertEquals(Arrays.asList("f"), mLog);
        assertTrue(getMinFunctionDependentExpiry(recorded("g", false), determinants(true)).isExpired(0));
        // An unexpired function g falls through to the determinant d0.
        assertEquals(Arrays.asList("f", "g", "d0"), mLog);
        assertFalse(getMinFunctionDependentExpiry(getNeverExpired(), determinants(false)).isExpired(0));
        assertSame(function, getFunction(expiry));
        // Statics on a foreign expiry
        assertEquals(EXPIRY_FUNCTION, getType(function));
        assertSame(function, getFunction(function));
        assertFalse(tracksDependencies(function));
        }

    @Test
    void polledDependentExpirySchedulesPollsAndLatches()
        {
        // A one-element array, so the test can flip what the lambda returns after it was captured.
        boolean[] expired = { false };
        IExpiry determinant = aNow ->
            {
            mLog.add("d");
            return expired[0];
            };
        IExpiry polled = getPolledDependentExpiry(5000, new IExpiry[] { determinant });
        // The first evaluation at 10000 does not poll; the first poll is expected 5000 later, at
        // 15000.
        assertFalse(polled.isExpired(10000));
        assertFalse(polled.isExpired(14999));
        assertTrue(mLog.isEmpty());
        assertFalse(polled.isExpired(15000));
        assertEquals(1, mLog.size());
        expired[0] = true;
        // Although the determinant now reports expired, the next poll is not due until 20000.
        assertFalse(polled.isExpired(19999));
        assertTrue(polled.isExpired(20000));
        expired[0] = false;
        // Once a poll found it expired the result latches: it stays true without another poll, and
        // the log stays at two entries.
        assertTrue(polled.isExpired(20001));
        assertEquals(2, mLog.size());
        }

    @Test
    void toStringNestsTheDeterminantsAsEscapedXml() throws Exception
        {
        IExpiry expiry = getDependentExpiry(new IExpiry[] { getAlwaysExpired(), getDependentExpiry(new IExpiry[] { recorded("a<b & \"c\" 'd'>", false) }) });
        // Each expiry becomes an e element whose msg attribute holds its name, with its
        // determinants nested inside. The foreign name has its five XML special characters
        // escaped.
        assertEquals("<e msg=\"DependentExpiry\"><e msg=\"AlwaysExpired\"></e><e msg=\"DependentExpiry\">"
            + "<e msg=\"a&lt;b &amp; &quot;c&quot; &apos;d&apos;&gt;\"></e></e></e>", ExpiryFactory.toString(expiry));
        }

    @Test
    void maxConstantDependentExpiryShowsTheTimeLeftWhenPrinted() throws Exception
        {
        long time = System.currentTimeMillis() + 1000000;
        IExpiry expiry = getMaxConstantDependentExpiry(time, new IExpiry[0]);
        Thread.sleep(20);
        // Measured after the sleep but before printing, so the printed time left must not exceed
        // it.
        long leftAtMost = time - System.currentTimeMillis();
        String text = expiry.toString();
        // Drops every non-digit and parses the rest as the one number in the text.
        long left = Long.parseLong(text.replaceAll("[^0-9]", ""));
        assertTrue(left <= leftAtMost, text);
        }
    }
