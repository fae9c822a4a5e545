package org.dorvitor.request.impl;

import org.dorvitor.request.IExpiry;
import org.dorvitor.util.Utils;
import org.dorvitor.util.XMLUtils;

/**
 * This class provides access to constants referencing sigleton IExpiury's and also access to
 * factory methods that construct specific type of IExpiry's
 * 
 * @see IExpiry
 */
public class ExpiryFactory
    {
    /**
     * These codes are what getType reports. No expiry built here returns EXPIRY_FUNCTION. Only the
     * static getType(IExpiry) returns it, for expiries of other classes.
     */
    public static final int EXPIRY_ALWAYS                    = 0; // always expired
    public static final int EXPIRY_CONSTANT                  = 1; // TimedExpiry 
    public static final int EXPIRY_NEVER                     = 2; // NeverExpired
    public static final int EXPIRY_DEPENDENT                 = 3; // DependentExpiry 
    public static final int EXPIRY_MIN_CONSTANT_DEPENDENT    = 4; // MinConstantDependentExpiry 
    public static final int EXPIRY_MAX_CONSTANT_DEPENDENT    = 5; // MaxConstantDependentExpiry
    public static final int EXPIRY_FUNCTION                  = 6; // User defined function
    public static final int EXPIRY_MIN_FUNCTION_DEPENDENT    = 7; // MinFunctionDependentExpiry
    public static final int EXPIRY_POLLED_DEPENDENT          = 8; // PolledDependentExpiry
    
    /**
     * This is a shared singleton. isExpired ignores the time it is given, so one instance serves
     * every caller.
     */
    private static final IExpiry sAlwaysExpired = 
        new IExpiryInternal()
        {
        public String toString() { return "AlwaysExpired"; }
        public int getType() { return EXPIRY_ALWAYS; }
        public boolean isExpired(long aNow) { return true; }
        };
        
    /**
     * This is a shared singleton and never expires, whatever time it is given.
     */
    private static final IExpiry sNeverExpired =
        new IExpiryInternal()
        {
        public boolean isExpired(long aNow) { return false; }
        public String toString() { return "NeverExpired"; }
        public int getType() { return EXPIRY_NEVER; }
        };
        
    /**
     * This dependent expiry has no determinants. isExpired must be overridden to false, because
     * the IExpiryInternal default reports expired.
     */
    private static final IExpiry sDependentExpiry =
        new IExpiryInternal()
        {
        public String toString() { return "DependentExpiry"; }
        public boolean tracksDependencies() { return true; }
        // Without this override the inherited default would return true.
        public boolean isExpired(long aNow) { return false; }
        public int getType() { return EXPIRY_DEPENDENT; }
        };
        
    /**
     * Get an expiry implementation that always evaluates to expired
     * 
     * @return the always expired constant
     */
    public static IExpiry getAlwaysExpired()
        {
        return sAlwaysExpired;
        }
        
    /**
     * Get an expiry implmentation that evaluates to not-expired.
     * 
     * @return the never expires constant.
     */
    public static IExpiry getNeverExpired()
        {
        return sNeverExpired;
        }
        
    /**
     * Get a dependent expiry implementation.  This expiry will always return false.
     * 
     * @return a dependent expiry 
     */
    public static IExpiry getDependentExpiry()
        {
        return sDependentExpiry;
        }

    /**
     * Get a time based expiry.  This expiry does not track dependencies.  Time expiries are also
     * effectively constant.
     * 
     * @param  aExpireTime an absolute time to expire
     * @return an expiry that returns true after the passed in time argument
     */
    public static IExpiry getTimedExpiry(final long aExpireTime)
        {
        // Expiry is strict: with an expire time of 1000, the expiry is expired from aNow 1001.
        return new IExpiryInternal()
            {
            public boolean isExpired(long aNow) { return aNow > aExpireTime; }
            // The remaining time is measured against the clock when toString is called, so the
            // text changes between calls. The difference goes negative once the expire time has
            // passed.
            public String toString() { return "TimedExpiry(" + Utils.expiryToString(aExpireTime - System.currentTimeMillis()) + ")"; }
            public int getType() { return EXPIRY_CONSTANT; }
            public long getTime() { return aExpireTime; }
            };
        }

    /**
     * Get a polled dependent expiry without determinants that carries the given poll period.
     * 
     * @param  aPollPeriod the time period at which the dependent expiry is checked in milliseconds
     * @return the polled dependent expiry
     */
    public static IExpiry getPolledDependentExpiry(final long aPollPeriod)
        {
        // The determinant-less variants in this and the next three methods only carry a type plus
        // a time or function. They do not override isExpired, so they inherit the IExpiryInternal
        // default of true.
        return new IExpiryInternal()
            {
            public String toString() { return "PolledDependentExpiry(" + Utils.expiryToString(aPollPeriod) + ")"; }
            public boolean tracksDependencies() { return true; }
            public int getType() { return EXPIRY_POLLED_DEPENDENT; }
            public long getTime() { return aPollPeriod; }
            };
        }

    /**
     * Get an implementation of a minimum-constant-dependent-expiry without determinants
     * that carries the given expire time.
     * 
     * @param  aExpireTime the absolute time for self expiry
     * @return a minimum constant dependent expiry
     */
    public static IExpiry getMinConstantDependentExpiry(final long aExpireTime)
        {
        return new IExpiryInternal()
            {
            public String toString() { return "MinConstantDependentExpiry(" + Utils.expiryToString(aExpireTime - System.currentTimeMillis()) + ")"; }
            public boolean tracksDependencies() { return true; }
            public int getType() { return EXPIRY_MIN_CONSTANT_DEPENDENT; }
            public long getTime() { return aExpireTime; }
            };
        }

    /**
     * Get an implementation of a maximum-constant-dependent-expiry without determinants
     * that carries the given expire time.
     * 
     * @param  aExpireTime the maximum time to self expire expiry
     * @return a maximum constant dependent expiry
     */
    public static IExpiry getMaxConstantDependentExpiry(final long aExpireTime)
        {
        return new IExpiryInternal()
            {
            public String toString() { return "MaxConstantDependentExpiry(" + Utils.expiryToString(aExpireTime - System.currentTimeMillis()) + ")"; }
            public boolean tracksDependencies() { return true; }
            public int getType() { return EXPIRY_MAX_CONSTANT_DEPENDENT; }
            public long getTime() { return aExpireTime; }
            };
        }

    /**
     * Get an implementation of a minimum-function-dependent-expiry without determinants
     * that carries the passed in function expiry.
     * 
     * @param  aFunction expiry to trigger expiry if it returns true
     * @return a minimum function dependent expiry
     */
    public static IExpiry getMinFunctionDependentExpiry(final IExpiry aFunction)
        {
        return new IExpiryInternal()
            {
            // aFunction must be non-null, because toString dereferences it.
            public String toString() { return "MinFunctionDependentExpiry(" + aFunction.toString() + ")"; }
            public boolean tracksDependencies() { return true; }
            public int getType() { return EXPIRY_MIN_FUNCTION_DEPENDENT; }
            public IExpiry getFunction() { return aFunction; }
            };
        }
        
    /**
     * Get a dependent expiry and track the Expiry Determinants for this group
     * of IExpiry's.  If any one of of these IExpiry's return true the dependent returns true.
     * 
     * @param  aDeterminants an array of expiry objects acting as determinants
     * @return a dependent expiry that evaluates the passed in determinants
     */
    public static IExpiry getDependentExpiry(final IExpiry[] aDeterminants)
        {
        return new IExpiryInternal()
            {
            public boolean tracksDependencies() { return true; }
            public String toString() { return "DependentExpiry"; }
            public int getType() { return EXPIRY_DEPENDENT; }
            public boolean isExpired(long aNow)
                {
                boolean expired = false;
                // Determinants are scanned from last to first and the scan stops at the first one
                // that is expired. An empty array gives not expired.
                for(int i=aDeterminants.length-1;i>=0 && expired == false;i--)
                    {
                    expired = aDeterminants[i].isExpired(aNow);
                    }
                return expired;
                }
            public IExpiry[] getExpiryDeterminants() { return aDeterminants; }
            };
        }
        
    /**
     * Get a minimum-constant-dependent-expiry and track the Expiry Determinants for this group
     * of IExpiry's.  This expiry expires
     * when the time is greater than aTime or any of the determinants return true.
     * 
     * @param  aTime minimum time at which to expire
     * @param  aDeterminants expires when any of these return true
     * @return a minimum-constant-dependent-expiry
     */
    public static IExpiry getMinConstantDependentExpiry(final long aTime, final IExpiry[] aDeterminants)
        {
        return new IExpiryInternal()
            {
            public boolean tracksDependencies() { return true; }
            public String toString() { return "MinConstantDependentExpiry(" + Utils.expiryToString(aTime - System.currentTimeMillis()) + ")"; }
            public int getType() { return EXPIRY_MIN_CONSTANT_DEPENDENT; }
            public boolean isExpired(long aNow)
                {
                // The test is strictly greater, so at aNow equal to aTime this expiry is not yet
                // expired, as with getTimedExpiry.
                boolean expired = aNow > aTime;
                if(!expired)
                    {
                    // The determinants are consulted only while the time limit has not yet been
                    // passed.
                    for(int i=aDeterminants.length-1;i>=0 && expired == false;i--)
                        {
                        expired = aDeterminants[i].isExpired(aNow);
                        }
                    }
                return expired;
                }
            public IExpiry[] getExpiryDeterminants() { return aDeterminants; }
            };
        }

    /**
     * Get a maximum-constant-dependent-expiry and track the Expiry Determinants for this group
     * of IExpiry's.
     * This expiry expires when the current time is greater than aTime AND a determinant
     * expiry.isExpired is true.
     * 
     * @param aTime maximum time at which to expire if any determinant is true
     * @param aDeterminants expires when time is greater than passed in millis and any dependencies return true
     * @return a maximum-constant-dependent-expiry
     */
    public static IExpiry getMaxConstantDependentExpiry(final long aTime, final IExpiry[] aDeterminants)
        {
        return new IExpiryInternal()
            {
            public boolean tracksDependencies() { return true; }
            public String toString() { return "MaxConstantDependentExpiry(" + Utils.expiryToString(aTime - System.currentTimeMillis()) + ")"; }
            public int getType() { return EXPIRY_MAX_CONSTANT_DEPENDENT; }
            public boolean isExpired(long aNow)
                {
                // Both conditions are required. Before aTime the result is false whatever the
                // determinants say. After aTime it is true only if some determinant is expired, so
                // an empty array never expires.
                boolean expired = aNow > aTime;
                if(expired)
                    {
                    expired = false;
                    for(int i=aDeterminants.length-1;i>=0 && expired == false;i--)
                        {
                        // The loop only runs while expired is false, so |= acts as a plain
                        // assignment here.
                        expired |= aDeterminants[i].isExpired(aNow);
                        }
                    }
                return expired;
                }
            public IExpiry[] getExpiryDeterminants() { return aDeterminants; }
            };
        }

    /**
     * Get a minimum-function-dependent-expiry and track the Expiry Determinants for this group
     * of IExpiry's.  This expiry expires when aFunction or any member of the expiry group expires.
     * The aFunction expiry is evaluated first; the determinants are only evaluated if it
     * does not return true.
     * 
     * @param  aFunction expiry evaluated before the determinants
     * @param  aDeterminants expires when any of the passed in expiries return true combined with aFunction
     * @return a minimum-function-dependent-expiry
     */
    public static IExpiry getMinFunctionDependentExpiry(final IExpiry aFunction, final IExpiry[] aDeterminants)
        {
        return new IExpiryInternal()
            {
            public boolean tracksDependencies() { return true; }
            public String toString() { return "MinFunctionDependentExpiry(" + aFunction.toString() + ")"; }
            public int getType() { return EXPIRY_MIN_FUNCTION_DEPENDENT; }
            public boolean isExpired(long aNow)
                {
                // aFunction is evaluated first. The determinants are evaluated only when it is not
                // expired.
                boolean expired = aFunction.isExpired(aNow);
                if(!expired)
                    {
                    for(int i=aDeterminants.length-1;i>=0 && expired == false;i--)
                        {
                        expired = aDeterminants[i].isExpired(aNow);
                        }
                    }
                return expired;
                }
            public IExpiry[] getExpiryDeterminants() { return aDeterminants; }
            public IExpiry getFunction() { return aFunction; }
            };
        }

    /**
     * Get a polled-dependent-expiry and track the Expiry Determinants for this group
     * of IExpiry's.  This expiry expires
     * when any member of the expiry group expires. These members are checked no more often
     * than the provide millisecond poll period. The first check only schedules the next poll.
     * Once expired the expiry stays expired. If there are no expiry dependencies then the
     * expiry will never expire.
     * 
     * @param  aPollPeriod minimum time period between evaluation of member expiries
     * @param  aDeterminants expires when any of the passed in expiries return true
     * @return a polled-dependent-expiry
     */
    public static IExpiry getPolledDependentExpiry(final long aPollPeriod, final IExpiry[] aDeterminants)
        {
        // Each call builds a new instance because it holds its own poll state in mNextCheck.
        return new IExpiryInternal()
            {
            // 1 = not yet polled, 0 = expired, otherwise the time of the next poll
            private long mNextCheck = 1;
            public boolean tracksDependencies() { return true; }
            public String toString() { return "PolledDependentExpiry(" + Utils.expiryToString(aPollPeriod) + ")"; }
            public int getType() { return EXPIRY_POLLED_DEPENDENT; }
            public long getTime() { return aPollPeriod; }
            public boolean isExpired(long aNow)
                {
                boolean result;
                // When aNow is at least 1, the sentinels 0 and 1 never satisfy this test, so they
                // fall through to their own branches.
                if(aNow < mNextCheck)
                    {
                    result = false;
                    }
                else if(mNextCheck == 0)
                    {
                    result = true;
                    }
                else if(mNextCheck == 1)
                    {
                    // The first call only schedules the next poll. For example, a period of 5000
                    // at aNow 10000 sets the next check to 15000 and reports not expired without
                    // consulting the determinants.
                    mNextCheck = aNow + aPollPeriod;
                    result = false;
                    }
                else
                    {
                    result = false;
                    for(int i=aDeterminants.length-1;i>=0 && result == false;i--)
                        {
                        result = aDeterminants[i].isExpired(aNow);
                        }
                    // Latching to 0 makes every later call return true without evaluating the
                    // determinants again.
                    if(result) mNextCheck = 0;
                    else
                        {
                        mNextCheck = aNow + aPollPeriod;
                        }
                    }
                
                return result;
                }
            public IExpiry[] getExpiryDeterminants() { return aDeterminants; }
            };
        }
    
    /**
     * This is the base for every expiry built here. By default an expiry does not track
     * dependencies, has time 0, has no determinants, has no function, and reports expired. Each
     * subclass overrides only what differs.
     */
    public static abstract class IExpiryInternal implements IExpiry
        {
        /**
         * A shared empty array lets callers iterate the determinants without a null check.
         */
        private static final IExpiry[] NO_DETERMINANTS = new IExpiry[0];
        public boolean tracksDependencies() { return false; }
        public abstract int getType();
        public long getTime() { return 0; }
        public IExpiry[] getExpiryDeterminants() { return NO_DETERMINANTS; }
        public boolean isExpired(long aNow) { return true; }
        public IExpiry getFunction() { return null; }
        }

    public static boolean tracksDependencies(IExpiry aExpiry)
        {
        // An expiry of any other class is treated as not tracking dependencies.
        return ( aExpiry instanceof IExpiryInternal ) ? ((IExpiryInternal)aExpiry).tracksDependencies() : false;
        }

    public static int getType(IExpiry aExpiry)
        {
        // Any IExpiry not built by this factory is classified as a user-defined function.
        return ( aExpiry instanceof IExpiryInternal ) ? ((IExpiryInternal)aExpiry).getType() : EXPIRY_FUNCTION;
        }
    
    public static long getTime(IExpiry aExpiry)
        {
        // Precondition: aExpiry must come from this factory. Any other IExpiry raises
        // ClassCastException.
        return ((IExpiryInternal)aExpiry).getTime();
        }

    public static IExpiry getFunction(IExpiry aExpiry)
        {
        // A foreign expiry is its own function. Expiries built here return their function, or null
        // if they have none.
        return ( aExpiry instanceof IExpiryInternal ) ? ((IExpiryInternal)aExpiry).getFunction() : aExpiry;
        }

    public static IExpiry[] getExpiryDeterminants(IExpiry aExpiry)
        {
        // Precondition: aExpiry must come from this factory. Any other IExpiry raises
        // ClassCastException.
        return ((IExpiryInternal)aExpiry).getExpiryDeterminants();
        }

    /**
     * Return expiry including determinant trace in xml format suitable for debugging
     * 
     * @param aExpiry the root
     * @return an xml like string suitable for debugging
     */
    public static String toString(IExpiry aExpiry)
        {
        StringBuilder sb = new StringBuilder(128);
        recurseToString(aExpiry, sb);
        return sb.toString();
        }

    private static void recurseToString(IExpiry aExpiry, StringBuilder aSB)
        {
        aSB.append("<e msg=\"");
        // The text is escaped before it goes inside the quoted attribute value.
        aSB.append(XMLUtils.escape(aExpiry.toString()));
        aSB.append("\">");
        // Only expiries from this factory expose determinants, so foreign expiries become leaf
        // elements. The nesting follows the determinant tree.
        if(aExpiry instanceof IExpiryInternal)
            {
            for(IExpiry expiry : ((IExpiryInternal)aExpiry).getExpiryDeterminants())
                {
                recurseToString(expiry, aSB);
                }
        }
        aSB.append("</e>");
        }
    }
